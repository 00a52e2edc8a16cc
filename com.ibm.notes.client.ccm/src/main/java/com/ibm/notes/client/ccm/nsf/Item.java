/*
 * Represents one named item of a note, which can be stored as several instances with the same
 * name. Each instance is kept as an ItemInfo holding its item and value block IDs, type and
 * length. create asks the native API for the item's info and builds a RichTextItem when the value
 * type is 1, a plain Item otherwise. The constructor records the first instance, then calls
 * NSFItemInfoNext until it throws, adding one ItemInfo for each further instance. dispose frees
 * the block IDs held by every ItemInfo.
 */
package com.ibm.notes.client.ccm.nsf;

import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.NsfNote;
import com.ibm.domino.napi.c.struct.BLOCKID;
import com.ibm.notes.client.ccm.CCMLogger;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Item {

	private static final String CLASS_NAME = Item.class.getName();
	private static final Logger logger = CCMLogger.getLogger();

	private Document document;
	private String name;
	private int valueType;

	private ArrayList<ItemInfo> itemInfos;

	static Item create(Document document, String itemName) throws NException {
		long hDoc = document.getHandle();
		// Block IDs are allocated here and filled by NSFItemInfo through their pointers; on
		// success they end up in the new Item's first ItemInfo.
		BLOCKID itemBID = new BLOCKID();
		if (logger.isLoggable(Level.INFO)) {
			logger.logp(Level.INFO, CLASS_NAME, "create", "new BLOCKID():  itemBID=" + itemBID.toString()); //$NON-NLS-1$
		}
		// One-element arrays serve as out-parameters for the native call.
		int valueType[] = new int[1];
		BLOCKID valueBID = new BLOCKID();
		if (logger.isLoggable(Level.INFO)) {
			logger.logp(Level.INFO, CLASS_NAME, "create", "new BLOCKID():  valueBID=" + valueBID.toString()); //$NON-NLS-1$
		}
		long valueLen[] = new long[1];

		try {
			// Retrieve the item info
			NsfNote.NSFItemInfo(hDoc, itemName, itemBID.pointer, valueType, valueBID.pointer, valueLen);
			Item item = null;
			if (valueType[0] == 1) {
				item = new RichTextItem(document, itemName, itemBID, valueType[0], valueBID, valueLen[0]);
			} else {
				item = new Item(document, itemName, itemBID, valueType[0], valueBID, valueLen[0]);
			}
			return item;
		} catch (NException e) {
			// A lookup failure, such as no item of that name, propagates; Document's scan callback
			// turns it into a status code.
			throw e;
		}
	}

	Item(Document document, String name, BLOCKID itemBID, int valueType, BLOCKID valueBID, long valueLen) {
		long hDoc = document.getHandle();
		itemInfos = new ArrayList<ItemInfo>();
		this.document = document;
		this.name = name;
		// Null block IDs, as Document.createRichTextItem passes, trigger a lookup by name; if the
		// note has no such item, type 1 and length 0 are kept and ItemInfo stores the length as 2.
		if (itemBID == null || valueBID == null) {
			itemBID = new BLOCKID();
			if (logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, CLASS_NAME, "create", "new BLOCKID():  itemBID=" + itemBID.toString()); //$NON-NLS-1$
			}

			int foundValueType[] = new int[1];
			valueBID = new BLOCKID();
			if (logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, CLASS_NAME, "create", "new BLOCKID():  valueBID=" + valueBID.toString()); //$NON-NLS-1$
			}
			long foundValueLen[] = new long[1];

			try {
				// Retrieve the item info
				NsfNote.NSFItemInfo(hDoc, name, itemBID.pointer, foundValueType, valueBID.pointer, foundValueLen);
				valueType = foundValueType[0];
				valueLen = foundValueLen[0];
			} catch (NException e) {
				// item not found, keep the given values
			}
		}
		this.valueType = valueType;
		ItemInfo info = new ItemInfo(itemBID, valueType, valueBID, valueLen);
		itemInfos.add(info);

		// prevBID is a separate BLOCKID on the same pointer, moved to each found instance so the
		// next lookup continues after it.
		BLOCKID prevBID = new BLOCKID(itemBID.pointer);
		BLOCKID nextItemBID;
		BLOCKID nextValueBID;
		for (;;) {
			nextItemBID = new BLOCKID();
			if (logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, CLASS_NAME, "Item", "new BLOCKID():  nextItemBID=" + nextItemBID.toString()); //$NON-NLS-1$
			}

			int nextValueType[] = new int[1];
			nextValueBID = new BLOCKID();
			if (logger.isLoggable(Level.INFO)) {
				logger.logp(Level.INFO, CLASS_NAME, "Item", "new BLOCKID():  nextValueBID=" + nextValueBID.toString()); //$NON-NLS-1$
			}
			long nextValueLen[] = new long[1];

			try {
				// Retrieve the item info for subsequent items with the same name
				NsfNote.NSFItemInfoNext(hDoc, prevBID.pointer, name, nextItemBID.pointer, nextValueType, nextValueBID.pointer,
						nextValueLen);
			} catch (NException e2) {
				break;
				// searched until no subsequent items were found
			}

			// Each found instance keeps the block IDs allocated in this pass, which is why a new
			// pair is allocated every time round the loop.
			info = new ItemInfo(nextItemBID, nextValueType[0], nextValueBID, nextValueLen[0]);
			itemInfos.add(info);
			prevBID.pointer = nextItemBID.pointer;
		}
		// Only the pair from the lookup that failed is freed here; every earlier pair belongs to
		// an ItemInfo.
		nextItemBID.free();
		nextValueBID.free();
	}

	/**
	 * Frees each ItemInfo's block IDs and empties the list, so getItemInfos afterwards returns an
	 * empty array.
	 */
	public void dispose() {
		for (; itemInfos.size() != 0;) {
			itemInfos.get(0).dispose();
			itemInfos.remove(0);
		}
	}

	/**
	 * @return the item infos
	 */
	ItemInfo[] getItemInfos() {
		return itemInfos.toArray(new ItemInfo[0]);
	}

	/**
	 * @return the document
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the valueType
	 */
	public int getType() {
		return valueType;
	}
}
