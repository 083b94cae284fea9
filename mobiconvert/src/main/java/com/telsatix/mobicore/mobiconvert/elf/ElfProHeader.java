/*
 * Decodes one 32-byte program header entry of a little-endian ELF file and prints it; ElfParser
 * reads the entries one after another from the program header offset.
 */
package com.telsatix.mobicore.mobiconvert.elf;

import java.io.DataInputStream;
import java.io.IOException;

public class ElfProHeader {

	static final int TYPE_LOAD = 1;

	public boolean read(DataInputStream pDataInputStream) throws IOException {
		mType = Integer.reverseBytes(pDataInputStream.readInt());
		mOffset = Integer.reverseBytes(pDataInputStream.readInt());
		mVAddr = Integer.reverseBytes(pDataInputStream.readInt());
		mPAddr = Integer.reverseBytes(pDataInputStream.readInt());
		mFileSize = Integer.reverseBytes(pDataInputStream.readInt());
		mMemSize = Integer.reverseBytes(pDataInputStream.readInt());
		// Flags take four bytes, and in little-endian order the low byte holding the R, W and E
		// bits comes first, so the three skipped bytes are the high ones.
		mFlags = pDataInputStream.readByte();
		pDataInputStream.skipBytes(3);
		mAlign = Integer.reverseBytes(pDataInputStream.readInt());

		return true;
	}

	public void show() {
		System.out.println("\n###### Program Header ######");
		System.out.println("Type\t\tOffset\t\tVirtAddr\tFileSize\tMemSize\t\tFlags\t\tAllign");

		String flags = "";
		// Bit 4 prints R, bit 2 prints W and bit 1 prints E, so flags 5 print "RE".
		if ((mFlags & 0x4) != 0)
			flags += "R";
		if ((mFlags & 0x2) != 0)
			flags += "W";
		if ((mFlags & 0x1) != 0)
			flags += "E";
		System.out.printf("%s\t\t0x%x\t\t0x%x\t\t%d\t\t%d\t\t%s\t\t%d\n",
				(mType == TYPE_LOAD ? "LOAD" : "UNKNOWN"),
				mOffset,
				mVAddr,
				mFileSize,
				mMemSize,
				flags, 
				mAlign);
	}

	private int mType;
	private int mOffset;
	private int mVAddr;
	private int mPAddr;
	private int mFileSize;
	private int mMemSize;
	private byte mFlags;
	private int mAlign;
}
