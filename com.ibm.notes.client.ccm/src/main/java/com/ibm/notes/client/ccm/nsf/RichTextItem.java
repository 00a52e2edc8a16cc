package com.ibm.notes.client.ccm.nsf;

import com.ibm.domino.napi.NException;
import com.ibm.domino.napi.c.C;
import com.ibm.domino.napi.c.NotesUtil;
import com.ibm.domino.napi.c.NsfNote;
import com.ibm.domino.napi.c.Ods;
import com.ibm.domino.napi.c.Os;
import com.ibm.domino.napi.c.callback.ActionRoutinePtr;
import com.ibm.domino.napi.c.struct.BLOCKID;
import com.ibm.domino.napi.c.struct.CD;
import com.ibm.domino.napi.c.struct.CDBEGINRECORD;
import com.ibm.domino.napi.c.struct.CDCOLOR;
import com.ibm.domino.napi.c.struct.CDENDRECORD;
import com.ibm.domino.napi.c.struct.CDGRAPHIC;
import com.ibm.domino.napi.c.struct.CDHOTSPOTBEGIN;
import com.ibm.domino.napi.c.struct.CDHOTSPOTEND;
import com.ibm.domino.napi.c.struct.CDIMAGEHEADER;
import com.ibm.domino.napi.c.struct.CDIMAGESEGMENT;
import com.ibm.domino.napi.c.struct.CDPABDEFINITION;
import com.ibm.domino.napi.c.struct.CDPABREFERENCE;
import com.ibm.domino.napi.c.struct.CDPARAGRAPH;
import com.ibm.domino.napi.c.struct.CDRESOURCE;
import com.ibm.domino.napi.c.struct.CDTEXT;
import com.ibm.domino.napi.c.struct.COLOR_VALUE;
import com.ibm.domino.napi.c.struct.FILEOBJECT;
import com.ibm.domino.napi.c.struct.FONTID;
import com.ibm.notes.client.ccm.CCMLogger;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

public class RichTextItem extends Item {
    
    private static final String CLASS_NAME = RichTextItem.class.getName();

    private static final Logger logger = CCMLogger.getLogger();

    private Object insertionPoint;

    private boolean insertAfter;

    private ArrayList<CD> insertedCDs = new ArrayList<CD>();

    private ArrayList<CD> appendedCDs = new ArrayList<CD>();

    private ArrayList<CD> cdRecords;

    private ArrayList<RichTextItemInfo> itemInfos;

    private boolean isRemoved;

    private boolean isDirty;

    private EmbeddedObject[] embeddedObjects;

    private RichTextStyle style;

    RichTextItem(Document document, String itemName, BLOCKID itemBlockID, int valueType, BLOCKID valueBlockID, long valueLen) {
        super(document, itemName, itemBlockID, valueType, valueBlockID, valueLen);
        init(document, itemName, itemBlockID, valueType, valueBlockID, valueLen);
    }
    
    private void init(Document document, String itemName, BLOCKID itemBlockID, int valueType, BLOCKID valueBlockID, long valueLen) {
        long hDoc = document.getHandle();
        this.cdRecords = new ArrayList<CD>();
        this.itemInfos = new ArrayList<RichTextItemInfo>();
        if (itemBlockID == null || valueBlockID == null) {
            // find itemBlockID and valueBlockID by name
            itemBlockID = new BLOCKID();
    		if (logger.isLoggable(Level.INFO)) {
    		    logger.logp(Level.INFO, CLASS_NAME, "init", "new BLOCKID():  itemBlockId=" + itemBlockID.toString());
    		}
            int[] retDataType = new int[1];
            valueBlockID = new BLOCKID();
    		if (logger.isLoggable(Level.INFO)) {
    		    logger.logp(Level.INFO, CLASS_NAME, "init", "new BLOCKID():  valueBlockId=" + valueBlockID.toString());
    		}
            long[] retValueLength = new long[1];
            try {
                NsfNote.NSFItemInfo(hDoc, itemName, itemBlockID.pointer, retDataType, valueBlockID.pointer,
                        retValueLength);
                valueType = retDataType[0];
                valueLen = retValueLength[0];
            } catch (NException e) {
                // do nothing
            }
        }

        // read the first itemInfo
        BLOCKID firstItemID = itemBlockID;
        final RichTextItemInfo itemInfo = new RichTextItemInfo(itemBlockID, valueType, valueBlockID, valueLen);

        // collect every CD record of the first value
        ActionRoutinePtr actionRoutine = new ActionRoutinePtr() {
            public long callback(long itemRange, int dataType, long valueLength) {
                long status = 0;
                CD cd = CD.create(itemRange, dataType, valueLength);
                cdRecords.add(cd);
                itemInfo.add(cd);
                return status;
            }
        };
        Ods.EnumCompositeBuffer(itemInfo.getValueBlockID().pointer, valueLen, actionRoutine);
        itemInfos.add(itemInfo);
        BLOCKID prevItemBID = new BLOCKID(firstItemID.pointer);
        // walk the remaining items with the same name
        while (true) {
            BLOCKID nextItemBID = new BLOCKID();
    		if (logger.isLoggable(Level.INFO)) {
    		    logger.logp(Level.INFO, CLASS_NAME, "init", "new BLOCKID():  nextItemBID=" + nextItemBID.toString());
    		}
            int[] retDataType = new int[1];
            BLOCKID nextValueBID = new BLOCKID();
    		if (logger.isLoggable(Level.INFO)) {
    		    logger.logp(Level.INFO, CLASS_NAME, "init", "new BLOCKID():  nextValueBID=" + nextValueBID.toString());
    		}
            long[] retValueLength = new long[1];
            try {
                NsfNote.NSFItemInfoNext(hDoc, prevItemBID.pointer, itemName, nextItemBID.pointer, retDataType,
                        nextValueBID.pointer, retValueLength);
                RichTextItemInfo nextItemInfo = new RichTextItemInfo(nextItemBID, retDataType[0], nextValueBID,
                        retValueLength[0]);
                itemInfos.add(nextItemInfo);
                prevItemBID.pointer = nextItemBID.pointer;
            } catch (NException e) {
                nextItemBID.free();
                nextValueBID.free();
                break;
            }
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        while (this.insertedCDs.size() != 0) {
            this.insertedCDs.get(0).free();
            this.insertedCDs.remove(0);
        }
        while (this.appendedCDs.size() != 0) {
            this.appendedCDs.get(0).free();
            this.appendedCDs.remove(0);
        }
        while (this.cdRecords.size() != 0) {
            this.cdRecords.get(0).free();
            this.cdRecords.remove(0);
        }
        while (this.itemInfos.size() != 0) {
            this.itemInfos.get(0).dispose();
            this.itemInfos.remove(0);
        }
        if (embeddedObjects != null) {
            for (int i = 0; i < embeddedObjects.length; i++) {
                embeddedObjects[i].dispose();
            }
            embeddedObjects = null;
        }
    }

    private CD[] getCDRecords() {
        return cdRecords.toArray(new CD[0]);
    }

    @Override
    RichTextItemInfo[] getItemInfos() {
        return itemInfos.toArray(new RichTextItemInfo[0]);
    }

    public EmbeddedObject[] getEmbeddedObjects() {
        if (this.embeddedObjects != null) {
            return this.embeddedObjects;
        }
        ArrayList embeddedObjectList = new ArrayList();
        CD[] cds = getCDRecords();
        ArrayList records = new ArrayList();
        for (int i = 0; i < cds.length; i++) {
            CD cd = cds[i];
            if (cd instanceof CDBEGINRECORD) {
                int sig = ((CDBEGINRECORD) cd).getSignature();
                if (sig == -83 || sig == -130) {
                    records.clear();
                    for (; i < cds.length; i++) {
                        cd = cds[i];
                        records.add(cd);
                        if (cd instanceof CDENDRECORD) {
                            sig = ((CDENDRECORD) cd).getSignature();
                            if (sig == 174 || sig == 127) {
                                embeddedObjectList.add(new EmbeddedObject(this, (CD[])records.toArray(new CD[0])));
                                records.clear();
                                break;
                            }
                        }
                    }
                }
            } else if (cd instanceof CDHOTSPOTBEGIN) {
                records.clear();
                for (; i < cds.length; i++) {
                    cd = cds[i];
                    records.add(cd);
                    if (cd instanceof CDHOTSPOTEND) {
                        embeddedObjectList.add(new EmbeddedObject(this, (CD[])records.toArray(new CD[0])));
                        records.clear();
                        break;
                    }
                }
            }
        }
        this.embeddedObjects = (EmbeddedObject[]) embeddedObjectList.toArray(new EmbeddedObject[0]);
        return this.embeddedObjects;
    }

    public void beginInsert(Object insertionPoint, boolean insertAfter) {
        this.insertionPoint = insertionPoint;
        this.insertAfter = insertAfter;
    }

    public void beginInsert(Object insertionPoint) {
        beginInsert(insertionPoint, false);
    }

    public void endInsert() {
        this.insertionPoint = null;
        this.insertAfter = false;
    }

    public void appendImage(byte[] bytes) throws NException {
        int width;
        int height;

        ImageLoader loader = new ImageLoader();
        ImageData[] image = loader.load(new ByteArrayInputStream(bytes));
        if (image.length == 0) {
            return;
        }
        width = image[0].width;
        height = image[0].height;

        // convert SWT-ImageType to CDImageHeader-ImageType
        int type = 0;
        switch (image[0].type) {
        case SWT.IMAGE_BMP:
            type = 3;
            break;

        case SWT.IMAGE_GIF:
            type = 1;
            break;

        case SWT.IMAGE_JPEG:
            type = 2;
            break;

        case SWT.IMAGE_PNG:
            type = 4;
            break;

        default:
            // other image types are not supported
            return;
        }

        ArrayList cdRecordList;
        cdRecordList = this.insertAfter ? this.appendedCDs : this.insertedCDs;
        if (this.insertionPoint instanceof EmbeddedObject) {
            EmbeddedObject embeddedObject = (EmbeddedObject) this.insertionPoint;
            cdRecordList = this.insertAfter ? embeddedObject.appendedCDs : embeddedObject.insertedCDs;
        }

        // generate a set of CDGRAPHIC, CDIMAGEHEADER, and CDIMAGESEGMENT records
        cdRecordList.add(new CDGRAPHIC());

        int segmentCount = (bytes.length % 10240 == 0)
                ? (bytes.length / 10240)
                : (bytes.length / 10240) + 1;
        cdRecordList.add(new CDIMAGEHEADER(type, width, height, bytes.length, segmentCount, 0, 0));
        int bytesPerSegment = bytes.length / segmentCount;
        for (int i = 0; i < segmentCount; i++) {
            // the last segment takes the rest of the bytes
            byte[] buff = new byte[(i < (segmentCount - 1)) ? bytesPerSegment : bytes.length - (segmentCount - 1) * bytesPerSegment
            ];
            System.arraycopy(bytes, i * bytesPerSegment, buff, 0, buff.length);
            cdRecordList.add(new CDIMAGESEGMENT(buff));
        }

        this.isDirty = true;
    }

    public void appendUrlLink(String title, String url) throws NException {
        ArrayList cdRecordList;
        cdRecordList = this.insertAfter ? this.appendedCDs : this.insertedCDs;
        if (this.insertionPoint instanceof EmbeddedObject) {
            EmbeddedObject embeddedObject = (EmbeddedObject) this.insertionPoint;
            cdRecordList = this.insertAfter ? embeddedObject.appendedCDs : embeddedObject.insertedCDs;
        }
        // the URL is stored null-terminated in LMBCS
        byte[] urlLMBCS = NotesUtil.toLMBCSBytes(url + '\u0000');
        cdRecordList.add(new CDBEGINRECORD(0, 65453));
        cdRecordList.add(new CDHOTSPOTBEGIN(65406, 32, 8, null));
        cdRecordList.add(new CDRESOURCE(65526, 0, 1, 0, urlLMBCS.length, 0, 0, urlLMBCS));
        cdRecordList.add(new CDHOTSPOTBEGIN(65453, 11, 4104, urlLMBCS));
        cdRecordList.add(new CDBEGINRECORD(0, 65413));
        int fontID = (int) FONTID.DEFAULT_FONT_ID;
        if (this.style != null) {
            fontID = this.style.createFONTID();
        }
        CDTEXT cdText = new CDTEXT(fontID, title);
        cdRecordList.add(cdText);
        COLOR_VALUE val = new COLOR_VALUE(9, 0, 0, 0xFFFFFFFF, 0);
        cdRecordList.add(new CDCOLOR(val));
        cdRecordList.add(new CDENDRECORD(0, 65413));
        cdRecordList.add(new CDHOTSPOTEND(174));
        cdRecordList.add(new CDENDRECORD(0, 174));
        this.isDirty = true;
    }

    public void appendText(String text) throws NException {
        ArrayList cdRecordList;
        cdRecordList = this.insertAfter ? this.appendedCDs : this.insertedCDs;
        if (this.insertionPoint instanceof EmbeddedObject) {
            EmbeddedObject embeddedObject = (EmbeddedObject) this.insertionPoint;
            cdRecordList = this.insertAfter ? embeddedObject.appendedCDs : embeddedObject.insertedCDs;
        }
        
        int fontID = (int) FONTID.DEFAULT_FONT_ID;
        if (this.style != null) {
            fontID = this.style.createFONTID();
        }
        CDTEXT cdText = new CDTEXT(fontID, text);
        cdRecordList.add(cdText);
        this.isDirty = true;
    }

    public void appendNewLine() throws NException {
        ArrayList cdRecordList;
        cdRecordList = this.insertAfter ? this.appendedCDs : this.insertedCDs;
        if (this.insertionPoint instanceof EmbeddedObject) {
            EmbeddedObject embeddedObject = (EmbeddedObject) this.insertionPoint;
            cdRecordList = this.insertAfter ? embeddedObject.appendedCDs : embeddedObject.insertedCDs;
        }
        
        int fontID = (int) FONTID.DEFAULT_FONT_ID;
        if (this.style != null) {
            fontID = this.style.createFONTID();
        }

        int PABID = 1;

        // use the pabid of the first paragraph definition on this rich text item.
        CD[] cds = getCDRecords();
        for (int i = 0; i < cds.length; i++) {
            if (cds[i] instanceof CDPABDEFINITION) {
                PABID = ((CDPABDEFINITION) cds[i]).getPABID();
                break;
            }
        }

        cdRecordList.add(new CDPARAGRAPH());
        cdRecordList.add(new CDPABREFERENCE(PABID));
        cdRecordList.add(new CDTEXT(fontID, ""));
        this.isDirty = true;
    }

    public void appendStyle(RichTextStyle style) throws NException {
        this.style = style;
        this.isDirty = true;
    }

    CD[] getAppendedCDs() {
        return appendedCDs.toArray(new CD[0]);
    }

    CD[] getInsertedCDs() {
        return insertedCDs.toArray(new CD[0]);
    }

    /**
     * Returns a newly allocated array of the existing CDs, with the CDs
     * inserted into or appended to embedded objects placed around them, and
     * the CDs added without an embedded object as insertion point at the end.
     * 
     * CDs of removed embedded objects are left out.
     */
    CD[] getUpdatedCDs() {
        ArrayList list = new ArrayList();
        // add the existing CDs.
        CD[] cds = getCDRecords();
        for (int i = 0; i < cds.length; i++) {
            list.add(cds[i]);
        }
        list.addAll(insertedCDs);
        list.addAll(appendedCDs);
        // now deal with the insertion points and removals.
        EmbeddedObject[] embeddedObjects = getEmbeddedObjects();
        for (int i = 0; i < embeddedObjects.length; i++) {
            EmbeddedObject eo = embeddedObjects[i];
            CD[] eoCDs = eo.getCDRecords();
            if (eoCDs.length > 0) {
                // insertions into the embedded object
                CD[] insertions = eo.getInsertedCDs();
                int index = -1;
                CD insertionPoint = eoCDs.length > 0 ? eoCDs[0] : null;
                if (insertionPoint != null) {
                    index = list.indexOf(insertionPoint);
                }
                if (index >= 0) {
                    for (int j = 0; j < insertions.length; j++) {
                        list.add(index, insertions[j]);
                        index++;
                    }
                }

                // appends to the embedded object
                insertions = eo.getAppendedCDs();
                CD appendPoint = eoCDs.length > 0 ? eoCDs[eoCDs.length - 1] : null;
                if (appendPoint != null) {
                    index = list.indexOf(appendPoint);
                }
                if (index >= 0) {
                    index++;
                    for (int j = 0; j < insertions.length; j++) {
                        list.add(index, insertions[j]);
                        index++;
                    }
                }

                // handle removal.
                if (eo.isRemoved()) {
                    for (int j = 0; j < eoCDs.length; j++) {
                        list.remove(eoCDs[j]);
                    }
                }
            }
        }
        return (CD[]) list.toArray(new CD[0]);
    }
    
    private RichTextItemInfo[] createItemInfoList(CD[] cds) {
        ArrayList list = new ArrayList();
        if (cds.length > 0) {
            RichTextItemInfo ii = new RichTextItemInfo();
            list.add(ii);
            for (int i = 0; i < cds.length; i++) {
                CD cd = cds[i];
                long len = cd.getLength();
                // start a new item when the value would grow too large
                if (ii.getValueLen() + len >= 65406L) {
                    ii = new RichTextItemInfo();
                    list.add(ii);
                }
                ii.add(cd);
            }
        }
        return (RichTextItemInfo[])list.toArray(new RichTextItemInfo[0]);
    }

    void setDirty(boolean isDirty) {
        this.isDirty = isDirty;
    }

    boolean isDirty() {
        return isDirty;
    }

    public void remove() {
        this.isRemoved = true;
        this.isDirty = true;
    }
    
    void save() {
        if (!isDirty) {
            return;
        }
        
        long hDoc = getDocument().getHandle();
        
        //  Removal.
        RichTextItemInfo[] itemInfos = this.getItemInfos();
        for (int i = 0; i < itemInfos.length; i++) {
            BLOCKID bidItem = itemInfos[i].getItemBlockID();
            if (bidItem != null) {
                try {
                    NsfNote.NSFItemDeleteByBLOCKID(hDoc, bidItem.pointer);
                } catch (NException e) {
                    // do nothing
                }
            }
        }

        // Updates
        // if the rich text item is marked as removed, don't update it.
        // just removing is enough.
        if (!this.isRemoved) {
            String name = getName();
            CD[] cds = getUpdatedCDs();
            itemInfos = createItemInfoList(cds);
            for (int i = 0; i < itemInfos.length; i++) {
                ItemInfo itemInfo = itemInfos[i];
                BLOCKID valueBID = itemInfo.getValueBlockID();
                long valueLen = itemInfo.getValueLen();
                if (valueBID != null && valueLen > 0) {
                    try {
                        NsfNote.NSFItemAppendByBLOCKID(hDoc, 1, name,
                                valueBID.pointer, valueLen, 0L);
                    } catch (NException e) {
                        // do nothing
                    }
                }
            }
        }
        
        // now deal with embedded objects
        EmbeddedObject[] embeddedObjects = this.getEmbeddedObjects();
        for (int i = 0; i < embeddedObjects.length; i++) {
            EmbeddedObject eo = embeddedObjects[i];
            if (eo.isRemoved()) {
                BLOCKID bidFile = new BLOCKID();
        		if (logger.isLoggable(Level.INFO)) {
        		    logger.logp(Level.INFO, CLASS_NAME, "save", "new BLOCKID():  bidFile=" + bidFile.toString());
        		}
                BLOCKID vidFile = new BLOCKID();
        		if (logger.isLoggable(Level.INFO)) {
        		    logger.logp(Level.INFO, CLASS_NAME, "save", "new BLOCKID():  vidFile=" + vidFile.toString());
        		}
                int[] dataType = new int[1];
                long[] valLen = new long[1];
                long hBuf;
                try {
                    NsfNote.NSFItemInfo(hDoc, "$FILE", bidFile.pointer, dataType, vidFile.pointer, valLen);
                } catch (NException e) {
                    bidFile.free();
                    vidFile.free();
                    continue;
                }
                // look for the attachment whose file name matches the embedded object's source
                while (true) {
                    try {
                        hBuf = Os.OSLockBlock(vidFile.pointer);
                        byte[] file = new byte[(int) valLen[0]];
                        C.readByteArray(file, 0, hBuf, 0, file.length);
                        FILEOBJECT fileobject = new FILEOBJECT(hBuf + 2L);
                        String filename = fileobject.getFilename();
                        Os.OSUnlockBlock(vidFile.pointer);
                		if (logger.isLoggable(Level.INFO)) {
                		    logger.logp(Level.INFO, CLASS_NAME, "remove", "FILEOBJECT " + filename);
                		}
                        if (filename.equals(eo.getSource())) {
                            NsfNote.NSFNoteDetachFile(hDoc, bidFile.pointer);
                            break;
                        }
                        NsfNote.NSFItemInfoNext(hDoc, bidFile.pointer, "$FILE", bidFile.pointer, dataType,
                                vidFile.pointer, valLen);
                    } catch (NException e) {
                        if (logger.isLoggable(Level.INFO)) {
                            logger.logp(Level.INFO, CLASS_NAME, "remove", "exiting the loop.", e);
                        }
                        break;
                    }
                }
                bidFile.free();
                vidFile.free();
            }
        }

        this.isDirty = false;
    }
}
