/*
 * Stand-in for the mail client's view-framework key of a document.
 */
package com.ibm.csi.keys;

public interface IDocumentKey {
    /** The document's id in its store (for the mail store: the hex note id). */
    String getUniqueId();
}
