/*
 * Lists the file attachments of a Notes document and later extracts one of them to disk. create
 * opens the document in a short-lived session. It collects attachments first from each rich text
 * item and then from the document's own embedded objects, and records for each one the document
 * data, item name, internal name and source name. saveFile reopens the document in a new session
 * and finds the attachment again by item name and internal name, so instances hold no live Notes
 * objects between calls.
 */
package com.ibm.notes.client.ccm.selection;

import com.ibm.notes.client.ccm.CCMLogger;
import com.ibm.notes.java.api.data.NotesDocumentData;
import com.ibm.notes.java.ui.views.NotesUIDocumentEntry;
import com.ibm.workplace.noteswc.selection.api.INotesAttachment;
import com.ibm.workplace.noteswc.selection.api.INotesOpenDocument;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import lotus.domino.Document;
import lotus.domino.EmbeddedObject;
import lotus.domino.Item;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.RichTextItem;
import lotus.domino.Session;

public class NotesViewFileAttachment implements INotesAttachment {
	private final static String CLASS_NAME = NotesViewFileAttachment.class
			.getName();
	private final static Logger logger = CCMLogger.getLogger();

	/**
	 * Returns an empty array when the session or the document data is null. On a NotesException it
	 * logs and returns whatever was collected before the failure, and the session is recycled in
	 * finally in every case.
	 */
	public static NotesViewFileAttachment[] create(NotesUIDocumentEntry entry) {

		final ArrayList attachments = new ArrayList();
		Session session = null;
		try {

			NotesDocumentData documentData = entry.getDocumentData();
			session = NotesFactory.createSession();

			if (session != null && documentData != null) {
				Document document = documentData.open(session);

				// First try RichText items.
				Vector items = document.getItems();
				for (Iterator it = items.iterator(); it.hasNext();) {
					// Get an item
					Item item = (Item) it.next();

					// If this item is a RichText item, store each file
					// attachment it contains
					if (item instanceof RichTextItem) {
						RichTextItem rItem = (RichTextItem) item;
						Vector embeddedObjects = rItem.getEmbeddedObjects();
						// Loop thru the embedded objects to find the attachment object
						for (Iterator j = embeddedObjects.iterator(); j
								.hasNext();) {
							EmbeddedObject object = (EmbeddedObject) j.next();

							// Only attachment objects are kept; every other embedded object type
							// is skipped.
							if (object.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
								String internalName = object.getName();
								// getName gives the internal name stored in the note and getSource
								// the file name it came from; equals and hashCode later use both.
								String name = object.getSource();
								String itemName = item.getName();
								attachments
										.add(new NotesViewFileAttachment(
												documentData, itemName,
												internalName, name));
							}
						}
					}
				}


				 // In the second pass the item name comes from the object's parent item, because
				 // there is no enclosing item loop. An attachment outside any rich text item has no
				 // parent; its item is the $FILE item.
				 Vector embeddedObjects = document.getEmbeddedObjects();
				 for (Iterator j = embeddedObjects.iterator(); j.hasNext(); ) {
				 EmbeddedObject object = (EmbeddedObject)j.next();
				 
				 if (object.getType() == EmbeddedObject.EMBED_ATTACHMENT) {
				 RichTextItem parent = object.getParent();
				 String itemName = (parent != null) ? parent.getName() : "$FILE";
				 String internalName = object.getName();
				 String name = object.getSource( );
				 attachments.add(
				 new NotesViewFileAttachment(documentData, itemName,
				 internalName, name));
				 }
				 }
				 

			}
			} catch (NotesException e) {
			    logger.logp(Level.WARNING, CLASS_NAME, "create", e.getMessage(), e);
			}
			finally {
			      if(session!=null) {
			          try {
			            session.recycle();
			            session=null;
			          } catch (NotesException ex) {
			            logger.log(Level.SEVERE, "Exception in recycle session", ex);
			          }
			        }    	        
			}
		return (NotesViewFileAttachment[]) attachments
				.toArray(new NotesViewFileAttachment[0]);
	}

	/**
	 * Set once by the constructor; saveFile uses it to reopen the document in its own session.
	 */
	private NotesDocumentData documentData;

	private String itemName;

	private String internalName;

	private String name;

	private NotesViewFileAttachment(NotesDocumentData documentData,
			String itemName, String internalName, String name) {
		this.documentData = documentData;
		this.itemName = itemName;
		this.internalName = internalName;
		this.name = name;
	}

	public NotesDocumentData getDocumentData() {
		return documentData;
	}

	public String getItemName() {
		return itemName;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getInternalName() {
		return internalName;
	}

	@Override
	public File getTempFile() {
		final String prefix = "notesccm";
		final String suffix = null;
		File file = null;
		try {
			// With a null suffix File.createTempFile uses ".tmp", giving a name like
			// notesccm1234.tmp. The file is created empty and nothing is extracted into it, and
			// null is returned if creation fails.
			file = File.createTempFile(prefix, suffix);
		} catch (IOException e) {
		    logger.logp(Level.WARNING, CLASS_NAME, "getTempFile", e.getMessage(), e);
		}
		return file;
	}

	@Override
	public File saveFile(String pathname) {
		// Stays null, and so is returned as null, when no matching attachment is found or Notes
		// throws; it is set only after extractFile succeeds.
		File file = null;
		Session session=null;
		try {
			EmbeddedObject object = null;
			session = NotesFactory.createSession();
			Document document = documentData.open(session);

			// First try RichText items.
			Vector items = document.getItems();
			for (int i = 0, nItems = items.size(); i < nItems; i++) {
				Item item = (Item) items.get(i);
				if (item instanceof RichTextItem) {
					RichTextItem rItem = (RichTextItem) item;
					// The first rich text item named itemName decides. The loop breaks there even
					// when getEmbeddedObject finds nothing, leaving the fallback below to search.
					if (itemName.equals(rItem.getName()) == false) {
						continue;
					}
					object = rItem.getEmbeddedObject(internalName);
					break;
				}
			}

			// Now try other embedded objects.
			if (object == null) {
				// The fallback matches attachments by internal name alone, which covers the
				// "$FILE" entries that create records for attachments with no parent item.
				Vector embeddedObjects = document.getEmbeddedObjects();
				for (int i = 0, nEmbedded = embeddedObjects.size(); i < nEmbedded; i++) {
					EmbeddedObject embedded = (EmbeddedObject) embeddedObjects.get(i);
					if (EmbeddedObject.EMBED_ATTACHMENT != embedded.getType()) {
						continue;
					}
					if (internalName.equals(embedded.getName()) == false) {
						continue;
					}
					object = embedded;
					break;
				}
			}

			if (object != null) {
				object.extractFile(pathname);
				file = new File(pathname);
			}
		} catch (NotesException e) {
		    logger.logp(Level.WARNING, CLASS_NAME, "saveFile", e.getMessage(), e);
		}
		finally {
		      if(session!=null) {
		          try {
		            session.recycle();
		            session=null;
		          } catch (NotesException ex) {
		            logger.log(Level.SEVERE, "Exception in recycle session", ex);
		          }
		        }    	        
		}
		return file;
	}

	/**
	 * Reports no match for every target, name and value.
	 */
	public boolean testAttribute(Object target, String name, String value) {
	    return false;
	  }

	  /**
	   * No open document is associated with a view attachment.
	   */
	  public INotesOpenDocument getDocument() {
	    return null;
	  }

	@Override
	public boolean equals(Object obj) {
		// Identity is the pair of internal name and source name. The item name and the document
		// are ignored, so matching attachments from different documents compare equal, and other
		// object types fall back to Object identity.
		if (obj instanceof NotesViewFileAttachment) {
			NotesViewFileAttachment a = (NotesViewFileAttachment) obj;
			return internalName.equals(a.getInternalName())
					&& name.equals(a.getName());
		}

		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Hashes the same two fields as equals: internal name hash h1 and name hash h2 give 31*h1
		// + h2.
		return internalName.hashCode() * 31 + name.hashCode();
	}
}
