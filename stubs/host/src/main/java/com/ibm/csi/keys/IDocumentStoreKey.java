/*
 * Stand-in for the mail client's view-framework key of a document store.
 */
package com.ibm.csi.keys;

public interface IDocumentStoreKey {
}
