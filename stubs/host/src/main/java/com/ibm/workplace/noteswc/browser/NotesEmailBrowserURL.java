/*
 * Stand-in for the mail client's address of a mail part shown in an e-mail browser: the part's path (its
 * file name tells its format) and the control's settings.
 */
package com.ibm.workplace.noteswc.browser;

public class NotesEmailBrowserURL {
    private final String url;
    private final boolean tabMove, rightDoubleClickEnabled;

    /**
     * @param tabMove whether Tab moves the focus out of the (read-only) document
     * @param rightDoubleClickEnabled whether a right double-click closes the document
     */
    public NotesEmailBrowserURL(String url, boolean tabMove, boolean rightDoubleClickEnabled) {
        this.url = url;
        this.tabMove = tabMove;
        this.rightDoubleClickEnabled = rightDoubleClickEnabled;
    }

    public String getUrl() {
        return url;
    }

    public boolean isTabMove() {
        return tabMove;
    }

    public boolean isRightDoubleClickEnabled() {
        return rightDoubleClickEnabled;
    }
}
