package com.ibm.notes.java.init;

/**
 * This is NFL Dispatcher Event, carries the eventType, data and reference data.
 * 
 * 
 */
public class NotesInitTermEvent
{
    /**
     * Dispatcher Event data
     */
    public Object data;
    /**
     * Dispatcher Event type
     */
    public int type;
    /**
     * Request reference
     */
    public Object refData;

    /**
     * data and refData are appended via String.valueOf, so byte arrays print as type and hash, not
     * their content.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        return (sb.append("[EventType]: ").append(type).append("\n").append("[Data]:").append(data).append("\n").append("[Reply to]:")
                .append(refData).append("\n")).toString();
    }
}
