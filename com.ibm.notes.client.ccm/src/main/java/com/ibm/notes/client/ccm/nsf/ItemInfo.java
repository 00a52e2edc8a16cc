/*
 * Holds the location and value description of one item instance: its item and value block IDs,
 * value type and value length. Item creates one per instance with the same name and releases them
 * through dispose, which frees each block ID once and resets the fields.
 */
package com.ibm.notes.client.ccm.nsf;

import com.ibm.domino.napi.c.struct.BLOCKID;

class ItemInfo {
	BLOCKID itemBlockID;
	int valueType;
	BLOCKID valueBlockID;
	long valueLen;

	public ItemInfo(BLOCKID itemBlockID, int valueType, BLOCKID valueBlockID, long valueLen) {
		this.itemBlockID = itemBlockID;
		this.valueType = valueType;
		this.valueBlockID = valueBlockID;
		this.valueLen = valueLen;
		// A zero length is stored as 2, so an item created with length 0, as a new rich text item
		// is, reports 2.
		if (this.valueLen == 0) {
			this.valueLen = 2;
		}
	}

	public void dispose() {
		if (itemBlockID != null) {
			itemBlockID.free();
			itemBlockID = null;
		}
		if (valueBlockID != null) {
			valueBlockID.free();
			valueBlockID = null;
		}
		valueType = 0;
		valueLen = 0;
	}

	/**
	 * @return the bID
	 */
	public BLOCKID getItemBlockID() {
		return itemBlockID;
	}

	/**
	 * @return the type
	 */
	public int getValueType() {
		return valueType;
	}

	/**
	 * @return the bID
	 */
	public BLOCKID getValueBlockID() {
		return valueBlockID;
	}

	/**
	 * @return the length
	 */
	public long getValueLen() {
		return valueLen;
	}
}
