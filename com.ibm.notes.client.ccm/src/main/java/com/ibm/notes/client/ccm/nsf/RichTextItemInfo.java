/*
 * Holds a rich-text item value as an ordered list of CD records and keeps its byte length in step
 * with them. Each add grows valueLen by the record length rounded up to even, on top of a two-byte
 * type prefix. getValueBlockID and getBytes both lay out the prefix and then the records at even
 * offsets, so they agree with that length. getValueBlockID fills a fresh memory block only when
 * the superclass holds none. dispose frees every record the list still holds.
 */
package com.ibm.notes.client.ccm.nsf;

import com.ibm.domino.napi.c.C;
import com.ibm.domino.napi.c.Os;
import com.ibm.domino.napi.c.struct.BLOCKID;
import com.ibm.domino.napi.c.struct.CD;
import com.ibm.notes.client.ccm.CCMLogger;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

class RichTextItemInfo extends ItemInfo{

	private final static String CLASS_NAME = RichTextItemInfo.class.getName();

    private final static Logger logger = CCMLogger.getLogger();
	
    private ArrayList<CD> cdList = new ArrayList<CD>();
    
	public RichTextItemInfo(CD[] cdRecords) {
		// Starts with no blocks, value type 1 and length 0; the first add turns the length into 2
		// plus that record.
		super(null, 1, null, 0);
		
		for(int i=0;i<cdRecords.length;i++) {
			add(cdRecords[i]);
		}
	}

	public RichTextItemInfo() {
		super(null, 1, null, 0);
	}

	public RichTextItemInfo(ItemInfo itemInfo) {
		super(itemInfo.getItemBlockID(), itemInfo.valueType, itemInfo.getValueBlockID(), itemInfo.valueLen);
	}

	public RichTextItemInfo(BLOCKID itemBlockID, int valueType,
			BLOCKID valueBlockID, long valueLen) {
		super(itemBlockID, valueType, valueBlockID, valueLen);
	}

	public void dispose() {
		
		super.dispose();
		
		// Each record is freed before its removal, so the list ends empty and no record is freed
		// twice.
		while (cdList.size() != 0) {
			cdList.get(0).free();
			cdList.remove(0);
		}
	}
	
	public void add(CD cdRecord) {
		// Example: adding a 5-byte record to an empty item gives 2 + 6 = 8, since odd lengths are
		// padded to even.
		if(valueLen == 0)
			valueLen = 2;
		cdList.add(cdRecord);
		int len = (int)cdRecord.getLength();
		if(len % 2 != 0) ++len;
		valueLen+=len;
	}
	
	public boolean contains(CD cdRecord) {
		return cdList.contains(cdRecord);
	}
	
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		
		if(!(obj instanceof RichTextItemInfo))
			return false;
		
		RichTextItemInfo rtItemInfo = (RichTextItemInfo)obj;
		if(this.getItemBlockID() == rtItemInfo.getItemBlockID() &&
				this.getValueBlockID() == rtItemInfo.valueBlockID &&
				this.valueLen == rtItemInfo.valueLen &&
				this.valueType == rtItemInfo.valueType &&
				this.cdList.size() == rtItemInfo.cdList.size()) {
			int numCDRecords = cdList.size();
			int i=0;
			// Records are compared by identity, not by CD.equals.
			for(; i<numCDRecords && cdList.get(i)==rtItemInfo.cdList.get(i);i++);
			if(i==numCDRecords){
				return true;
			}
		}
		// When the fields or records differ, the superclass decides.
		return super.equals(obj);
	}
	
	public byte[] getBytes() {
		// The new array is zeroed, so the second prefix byte and any padding bytes stay 0.
		byte[] data = new byte[(int)getValueLen()];
		// The two-byte type prefix and the records on even offsets, as getValueBlockID writes them.
		data[0] = 1;
		CD[] rawCDRecords = getCDRecords();
		int dataIdx = 2;
		for(int i=0;i<rawCDRecords.length;i++) {
			byte[] cdData = rawCDRecords[i].getBytes();
			System.arraycopy(cdData, 0, data, dataIdx, cdData.length);
			dataIdx += cdData.length;
			if(dataIdx % 2 != 0) ++dataIdx;
		}
		return data;
	}
	
	public CD[] getCDRecords() {
		return cdList.toArray(new CD[0]);
	}

	public BLOCKID getValueBlockID(){

		try {
			valueBlockID = super.getValueBlockID();
			// Later calls reuse the block, so records added after the first call are not written
			// into it.
			if(valueBlockID==null){
				//Get the memory pool for CD record
				int dataSize = (int)getValueLen();
				long memPool = Os.OSMemAlloc((short)0,	dataSize);
				if(memPool!=0){

					BLOCKID cdBlockID = new BLOCKID();
					if(logger.isLoggable(Level.INFO)){
						logger.logp(Level.INFO, CLASS_NAME, "getValueBlockID", "new BLOCKID():  blockID="+cdBlockID.toString());
					}

					cdBlockID.setPool(memPool);
					cdBlockID.setBlock((short)0);

					//Get pointer to CD record
					long ptr = Os.OSLockBlock(cdBlockID.pointer);

					if(ptr!=0){
						//Write the two-byte type prefix
						C.memset((int)ptr, 0, (byte)1, 1);
						ptr++;
						C.memset((int)ptr, 0, (byte)0, 1);
						ptr++;
						
						//Populate CD record
						for(int i=0;i<cdList.size();i++) {
							CD c = cdList.get(i);
							int len = c.write(ptr);
							
							if(logger.isLoggable(Level.INFO)){
								logger.logp(Level.INFO, CLASS_NAME, "getValueBlockID", (new Integer(i)).toString() + ": " + c.toString());
							}
							if(len % 2 != 0) ++len;
							ptr += len;
						}
					}
					// The block is unlocked even when locking gave a null pointer.
					Os.OSUnlockBlock(cdBlockID.pointer);

					valueBlockID = cdBlockID;
				}
			}


		} catch(Exception e){
			// On an exception, the method returns whatever valueBlockID held at that point.
			logger.logp(Level.WARNING, CLASS_NAME, "getValueBlockID", e.getMessage(), e);
		}
		return valueBlockID;
	}

	public int indexOf(CD cdRecord) {
		return cdList.indexOf(cdRecord);
	}

	public long getValueLen() {
		long len = valueLen;
		// A zero length means no add has run, so the length is rebuilt from the prefix and the
		// padded records.
		if(len==0){
			len = 2;
			for(int i=0;i<cdList.size();i++) {
				int l = (int)cdList.get(i).getLength();
				if(l % 2 != 0) ++l;
				len+=l;
			}
			return len;
		}
		return len;
	}
}
