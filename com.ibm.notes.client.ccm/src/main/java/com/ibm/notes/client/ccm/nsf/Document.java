package com.ibm.notes.client.ccm.nsf;

import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.NsfNote;
import com.ibm.domino.napi.c.callback.NSFITEMSCANPROC;
import com.ibm.notes.client.ccm.CCMLogger;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Document {

	private static final String CLASS_NAME = Document.class.getName();
	private static final Logger logger = CCMLogger.getLogger();

	private Database database;
	private String noteId;
	private long hNote;
	private ArrayList<Item> items;
	private ArrayList<Item> appendedItems;
	private ArrayList<Item> deletedItems;

	/**
	 * noteId is hexadecimal text, so "8FA" opens note 2298. Non-hex text throws
	 * NumberFormatException and zero throws IllegalArgumentException, both before any note handle
	 * is held.
	 */
	Document(Database database, String noteId) throws NException {
		this.items = new ArrayList<Item>();
		this.appendedItems = new ArrayList<Item>();
		this.deletedItems = new ArrayList<Item>();
		this.database = database;
		this.noteId = noteId;
		// Open the specified note
		int iNoteId = 0;

		try {
			iNoteId = Integer.parseInt(noteId, 16);
		} catch (NumberFormatException e) {
			throw e;
		}

		if (iNoteId != 0) {
			hNote = NsfNote.NSFNoteOpenExt(database.getHandle(), iNoteId, 0);
		} else {
			throw new IllegalArgumentException();
		}
	}

	long getHandle() {
		return hNote;
	}

	public void dispose() throws NException {

		for (; items.size() != 0;) {
			items.get(0).dispose();
			items.remove(0);
		}
		for (; appendedItems.size() != 0;) {
			appendedItems.get(0).dispose();
			appendedItems.remove(0);
		}
		for (; deletedItems.size() != 0;) {
			deletedItems.get(0).dispose();
			deletedItems.remove(0);
		}
		// The handle is zeroed so a second dispose does not close it again.
		if (hNote != 0) {
			NsfNote.NSFNoteClose(hNote);
			hNote = 0;
		}
	}

	/**
	 * This function creates a RichTextItem, but does not actually include the item in the Note. It can subsequently
	 * be filled with data. Saving the document writes the data of dirty rich text items.
	 * 
	 * @param itemName
	 * @return the new item
	 */
	public RichTextItem createRichTextItem(String itemName) {
		// No block ids are passed, so Item looks the name up in the note itself.
		RichTextItem item = new RichTextItem(this, itemName, null, 1, null, 0);
		appendedItems.add(item);
		items.add(item);
		return item;
	}

	public Database getParentDatabase() {
		return database;
	}

	public String getNoteID() {
		return noteId;
	}

	public void save() throws NException {
		// save dirty rich text items before updating the note
		RichTextItem rti = null;
		// Dirty rich text items are written first so the note update includes their data.
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) instanceof RichTextItem) {
				rti = (RichTextItem) items.get(i);
				if (rti.isDirty()) {
					rti.save();
				}
			}
		}
		if (hNote != 0) {
			try {
				// An update failure goes to the caller. The items below stay held until dispose.
				NsfNote.NSFNoteUpdateExtended(hNote, 1);
			} catch (NException e) {
				logger.logp(Level.WARNING, CLASS_NAME, "save", e.getMessage(), e); //$NON-NLS-1$
				throw e;
			}
		}

		// After saving, every item wrapper is released and the lists are emptied, so a later
		// getItems scans the note again.
		for (; items.size() != 0;) {
			items.get(0).dispose();
			items.remove(0);
		}
		for (; appendedItems.size() != 0;) {
			appendedItems.get(0).dispose();
			appendedItems.remove(0);
		}
		for (; deletedItems.size() != 0;) {
			deletedItems.get(0).dispose();
			deletedItems.remove(0);
		}

	}

	public Item[] getItems() throws NException {

		// Once the note's items are held, the held list is returned and the note is not scanned
		// again. Items from createRichTextItem alone don't count.
		if (items.size() > appendedItems.size()) {
			return items.toArray(new Item[0]);
		} else {
			NSFITEMSCANPROC callback = new NSFITEMSCANPROC() {

				@Override
				public long callback(int itemFlags, int summaryValueCount, String itemName, long valueLen,
						long rtnCtx) {
					int status = 0;
					Item item;
					try {
						item = Item.create(Document.this, itemName);
						items.add(item);
					} catch (NException e) {
						// The error code from Item.create is returned to the scan instead of being
						// thrown.
						status = e.getErrorCode();
						return status;
					}
					return status;

				}
			};

			NsfNote.NSFItemScan(hNote, callback);
			return items.toArray(new Item[0]);
		}
	}
}
