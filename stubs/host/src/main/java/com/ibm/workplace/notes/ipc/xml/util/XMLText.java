/*
 * Stand-in for the mail client's XML writer: a document of one root element; toString() gives it as
 * compact XML text, e.g. <request><NFLRequest SamlToken="..."/></request>.
 */
package com.ibm.workplace.notes.ipc.xml.util;

public class XMLText {
    private final XMLElement root;

    public XMLText(String rootName) {
        root = new XMLElement(rootName);
    }

    public XMLElement addChild(String name) {
        return root.addChild(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        root.write(sb);
        return sb.toString();
    }
}
