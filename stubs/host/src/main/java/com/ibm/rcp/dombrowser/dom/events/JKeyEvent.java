/*
 * Stand-in for the mail client's Java DOM of its embedded browser: a DOM event of a page (key, focus or
 * context-menu event; the key fields are 0/false for the others), delivered by CommonContainer's page
 * script. A listener that cancels it (preventDefault or stopPropagation) cancels the page's event too.
 */
package com.ibm.rcp.dombrowser.dom.events;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;

public class JKeyEvent implements Event {
    private String type;
    private final EventTarget target;
    private final int keyCode;
    private final boolean ctrl, shift, alt;
    private final long timeStamp = System.currentTimeMillis();
    private boolean cancelled;

    public JKeyEvent(String type, EventTarget target, int keyCode, boolean ctrl, boolean shift, boolean alt) {
        this.type = type;
        this.target = target;
        this.keyCode = keyCode;
        this.ctrl = ctrl;
        this.shift = shift;
        this.alt = alt;
    }

    public boolean getCtrlKey() {
        return ctrl;
    }

    public boolean getShiftKey() {
        return shift;
    }

    public boolean getAltKey() {
        return alt;
    }

    public int getKeyCode() {
        return keyCode;
    }

    /** Whether a listener cancelled the event. */
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public EventTarget getTarget() {
        return target;
    }

    @Override
    public EventTarget getCurrentTarget() {
        return target;
    }

    @Override
    public short getEventPhase() {
        return CAPTURING_PHASE;
    }

    @Override
    public boolean getBubbles() {
        return true;
    }

    @Override
    public boolean getCancelable() {
        return true;
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public void stopPropagation() {
        cancelled = true;
    }

    @Override
    public void preventDefault() {
        cancelled = true;
    }

    @Override
    public void initEvent(String eventType, boolean canBubble, boolean cancelable) {
        type = eventType;
    }
}
