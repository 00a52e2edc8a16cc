/*
 * Represents an embedded object in a rich text item as the CD records that make it up, plus lists
 * of CD records to insert or append. Source, name and type are decoded on first access from the
 * first file attachment hotspot record among those records. remove only marks the object and flags
 * the parent item dirty, and isRemoved and the CD getters expose that state to the package.
 * dispose frees every held CD record.
 */
package com.ibm.notes.client.ccm.nsf;

import com.ibm.domino.napi.c.NotesUtil;
import com.ibm.domino.napi.c.struct.CD;
import com.ibm.domino.napi.c.struct.CDHOTSPOTBEGIN;

import java.util.ArrayList;

public class EmbeddedObject {

	public static final int EMBED_OBJECTLINK = 1452;
	public static final int EMBED_OBJECT = 1453;
	public static final int EMBED_ATTACHMENT = 1454;
	private String source;
	private int type;
	private String name;
	private RichTextItem parent;
	private CD[] cds = null;
	private boolean isRemoved = false;
	/**
	 * Package-visible lists of extra CD records; dispose frees each entry and empties both lists.
	 */
	ArrayList<CD> insertedCDs = new ArrayList<CD>();
	ArrayList<CD> appendedCDs = new ArrayList<CD>();

	EmbeddedObject(RichTextItem richTextField, CD[] cds) {
		this.parent = richTextField;
		this.cds = cds;
	}

	public void dispose() {
		parent = null;

		if (cds != null) {
			for (int i = 0; i < cds.length; i++) {
				cds[i].free();
			}

			cds = null;
		}
		for (; insertedCDs.size() != 0;) {
			insertedCDs.get(0).free();
			insertedCDs.remove(0);
		}
		for (; appendedCDs.size() != 0;) {
			appendedCDs.get(0).free();
			appendedCDs.remove(0);
		}
	}

	/**
	 * Lazily reads source, name and type from the first file hotspot record
	 */
	private void load() {
		// Only the first hotspot record of type 4 is used; if there is none, source and name stay
		// null and type stays 0, so each getter call scans again.
		for (int i = 0; i < cds.length; i++) {
			if (cds[i] instanceof CDHOTSPOTBEGIN) {
				CDHOTSPOTBEGIN cdhb = (CDHOTSPOTBEGIN) cds[i];
				// file attachment hotspot
				if (cdhb.getType() == 4) {
					// Empty defaults stop later getter calls from rescanning even when the data
					// holds no name.
					name = source = ""; //$NON-NLS-1$
					type = EMBED_ATTACHMENT;

					// The data holds the source bytes up to a zero byte, then the name bytes up to
					// the next zero byte or the end; e.g. "a.txt\0b.txt\0" gives source a.txt and
					// name b.txt.
					byte data[] = cdhb.getData();
					// search for delimiting null byte or end of buffer
					int fnlen = 0;
					for (; fnlen < data.length && data[fnlen] != 0; fnlen++) {
						;
					}
					source = NotesUtil.fromLMBCSLen(data, 0, fnlen);
					// check if null is not last byte and there is something after it
					if (fnlen < data.length - 1 && data[fnlen] == 0) {
						int start = fnlen + 1;
						// fnlen now counts the length of the name
						fnlen = 0;
						for (; start + fnlen < data.length && data[start + fnlen] != 0; fnlen++) {
							;
						}
						// An empty second segment leaves name as the empty string.
						if (fnlen > 0) {
							name = NotesUtil.fromLMBCSLen(data, start, fnlen);
						}
					}
					return;
				}
			}
		}
	}

	public String getSource() {
		if (source == null) {
			load();
		}

		return source;
	}

	public int getType() {
		// Type 0 marks a value not yet loaded, since all three EMBED constants are nonzero.
		if (type == 0) {
			load();
		}

		return type;
	}

	public String getName() {
		if (name == null) {
			load();
		}

		return name;
	}

	/**
	 * Marks only; the CD records stay held until dispose.
	 */
	public void remove() {
		isRemoved = true;
		parent.setDirty(true);
	}

	boolean isRemoved() {
		return isRemoved;
	}

	CD[] getCDRecords() {
		return cds;
	}

	CD[] getAppendedCDs() {
		return appendedCDs.toArray(new CD[0]);
	}

	CD[] getInsertedCDs() {
		return insertedCDs.toArray(new CD[0]);
	}
}
