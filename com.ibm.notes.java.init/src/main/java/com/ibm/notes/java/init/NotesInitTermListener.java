package com.ibm.notes.java.init;

/**
 * Interface for NotesInit/Term
 * 
 */
public interface NotesInitTermListener
{
    /**
     * handle the nfl dispatcher event.
     * 
     * @param event
     */
    public void handleEvent(NotesInitTermEvent event);
}
