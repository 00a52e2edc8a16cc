/*
 * Stand-in for the mail client's XML element of an XMLText document: a name, attributes in the order added
 * (values escaped) and child elements.
 */
package com.ibm.workplace.notes.ipc.xml.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XMLElement {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<XMLElement> children = new ArrayList<>();

    XMLElement(String name) {
        this.name = name;
    }

    public XMLElement addChild(String childName) {
        XMLElement child = new XMLElement(childName);
        children.add(child);
        return child;
    }

    public XMLElement addAttr(String attrName, String value) {
        attributes.put(attrName, value);
        return this;
    }

    void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
        }
        if (children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        for (XMLElement child : children) child.write(sb);
        sb.append("</").append(name).append('>');
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
