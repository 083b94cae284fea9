/*
 * Holds one 40-byte section header entry, read as ten little-endian ints, and resolves its name
 * from the section header string table. ElfParser reads every entry, calls setSecName() once the
 * table is loaded, and uses type, flags, address, offset and size to find code, data and bss.
 */
package com.telsatix.mobicore.mobiconvert.elf;

import java.io.DataInputStream;
import java.io.IOException;

public class ElfSecHeader {

	static final int TYPE_PROGBITS = 1;
	static final int TYPE_SYMTAB = 2;
	static final int TYPE_STRTAB = 3;
	static final int TYPE_NOBITS = 8;
	
	/**
	 * Single-bit flag values; ElfParser compares section flags with their sums, for example WRITE
	 * plus ALLOC is 3.
	 */
	static final int FLAGS_WRITE = 1;
	static final int FLAGS_ALLOC = 2;
	static final int FLAGS_EXECINSTR = 4;

	public int getType() {
		return mType;
	}

	public int getFlags() {
		return mFlags;
	}

	public int getAddr() {
		return mAddr;
	}

	public int getOffset() {
		return mOffset;
	}

	public int getSize() {
		return mSize;
	}

	public int getEntrySize() {
		return mEntrySize;
	}
	
	/**
	 * The name runs from the index to the first zero byte or the table end: with table bytes 0,
	 * ".text", 0, index 1 gives ".text". An index outside the table yields an empty name and
	 * false.
	 */
	public boolean setSecName(byte[] pSecHeaderStringTab) {
		if (mNameIndex < 0 || mNameIndex >= pSecHeaderStringTab.length) {
			mName = "";
			return false;
		}
		int end = mNameIndex;
		while (end < pSecHeaderStringTab.length && 0 != pSecHeaderStringTab[end]) {
			end++;
		}
		mName = new String(pSecHeaderStringTab, mNameIndex, end - mNameIndex);
		return true;
	}

	public boolean read(DataInputStream pDataInputStream) throws IOException {
		mNameIndex = Integer.reverseBytes(pDataInputStream.readInt());
		mType = Integer.reverseBytes(pDataInputStream.readInt());
		mFlags = Integer.reverseBytes(pDataInputStream.readInt());
		mAddr = Integer.reverseBytes(pDataInputStream.readInt());
		mOffset = Integer.reverseBytes(pDataInputStream.readInt());
		mSize = Integer.reverseBytes(pDataInputStream.readInt());
		mLink = Integer.reverseBytes(pDataInputStream.readInt());
		mInfo = Integer.reverseBytes(pDataInputStream.readInt());
		mAlign = Integer.reverseBytes(pDataInputStream.readInt());
		mEntrySize = Integer.reverseBytes(pDataInputStream.readInt());
		
		return true;
	}

	/**
	 * mName is null until setSecName() runs, and printf prints it as "null".
	 */
	public void show() {
		System.out.printf("%-16s\t%d\t%d\t0x%x\t\t0x%x\t\t%d\t\t%d\t%d\t%d\t%d\n",
				mName,
				mType,
				mFlags,
				mAddr,
				mOffset,
				mSize,
				mLink,
				mInfo,
				mAlign,
				mEntrySize);
	}
	
	private int mNameIndex;
	private String mName;
	private int mType;
	private int mFlags;
	private int mAddr;
	private int mOffset;
	private int mSize;
	private int mLink;
	private int mInfo;
	private int mAlign;
	private int mEntrySize;
}
