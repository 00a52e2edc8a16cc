/*
 * Stand-in for the mail client's IPC request that runs a client-core command in a window: its type, its
 * parameters and its target window, written as XML.
 */
package com.ibm.workplace.notes.ipc.common.requests;

import java.util.LinkedHashMap;
import java.util.Map;

public class ExecuteCommandRequest {
    private final int type;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private long target;
    private boolean focus;

    public ExecuteCommandRequest(int type) {
        this.type = type;
    }

    public void addParameter(String name, String value) {
        parameters.put(name, value);
    }

    public void setTargetHandle(long handle, boolean focus) {
        this.target = handle;
        this.focus = focus;
    }

    public String toXmlString() {
        StringBuilder xml = new StringBuilder("<request name=\"ExecuteCommand\" type=\"" + type + "\" target=\"" + target
                + "\" focus=\"" + focus + "\">");
        parameters.forEach((name, value) -> xml.append("<param name=\"").append(name).append("\" value=\"")
                .append(value).append("\"/>"));
        return xml.append("</request>").toString();
    }
}
