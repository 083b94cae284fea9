/*
 * Decodes one 16-byte little-endian ELF symbol table entry and resolves its name from a string
 * table, the same way section names are resolved.
 */
package com.telsatix.mobicore.mobiconvert.elf;

import java.io.DataInputStream;
import java.io.IOException;

public class ElfSymbol {
	public String getName() {
		return mName;
	}

	public int getValue() {
		return mValue;
	}

	public boolean read(DataInputStream pDataInputStream) throws IOException {
		mNameIndex = Integer.reverseBytes(pDataInputStream.readInt());
		mValue = Integer.reverseBytes(pDataInputStream.readInt());
		mSize = Integer.reverseBytes(pDataInputStream.readInt());
		// Info and other are single bytes and the section index is two bytes, completing the
		// 16-byte entry.
		mInfo = pDataInputStream.readByte();
		mOther = pDataInputStream.readByte();
		mSecIndex = Short.reverseBytes(pDataInputStream.readShort());

		return true;
	}
	
	public boolean setSymbolName(byte[] pStringTab) {
		// An out-of-range index gives an empty name and false; otherwise the name ends at the
		// first zero byte or the table end.
		if (mNameIndex < 0 || mNameIndex >= pStringTab.length) {
			mName = "";
			return false;
		}
		int end = mNameIndex;
		while (end < pStringTab.length && 0 != pStringTab[end]) {
			end++;
		}
		mName = new String(pStringTab, mNameIndex, end - mNameIndex);
		return true;
	}
	public void show() {
		System.out.printf("0x%x\t\t%d\t\t%s\n",
				mValue,
				mSize,
				mName);
	}

	private int mNameIndex;
	private String mName;
	private int mValue;
	private int mSize;
	private byte mInfo;
	private byte mOther;
	private short mSecIndex;
}
