package com.ibm.notes.client.ccm.nsf;

import com.ibm.domino.napi.c.struct.FONTID;

/**
 * The font of the text appended to a RichTextItem. Only the fields that were set override the default
 * font (FONTID.DEFAULT_FONT_ID). A FONTID holds one byte each, from the low end: face, attributes (bit 0
 * bold), colour index and point size.
 */
public class RichTextStyle {
	private int bold = -1;
	private int color = -1;
	private int fontSize = -1;

	public static RichTextStyle create() {
		return new RichTextStyle();
	}

	public void setBold(int bold) {
		this.bold = bold;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public int createFONTID() {
		int fontId = (int) FONTID.DEFAULT_FONT_ID;
		if (bold >= 0)
			fontId = (fontId & ~0x100) | (bold != 0 ? 0x100 : 0);
		if (color >= 0)
			fontId = (fontId & ~0xFF0000) | ((color & 0xFF) << 16);
		if (fontSize > 0)
			fontId = (fontId & 0xFFFFFF) | ((fontSize & 0xFF) << 24);
		return fontId;
	}
}
