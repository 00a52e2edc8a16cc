/*
 * Stand-in for the mail client's navigator view part: the address of the application it navigates, and
 * whether it shows a calendar.
 */
package com.ibm.rcp.csiviews.viewpart;

import org.eclipse.ui.part.ViewPart;

public abstract class CSINavViewPart extends ViewPart {
    public abstract String getDBUrl();

    public abstract boolean isCalendarView();
}
