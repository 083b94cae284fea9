/*
 * Decodes the fixed 52-byte header at the start of a 32-bit ELF file and prints it. read() checks
 * the four magic bytes, then walks the header in file order. It keeps the class, data encoding,
 * version, type, entry address and the offsets, entry sizes and counts of the program and section
 * header tables, and skips the fields it does not keep. Every multi-byte field is read big-endian
 * by DataInputStream and then byte-reversed, so values come out little-endian. ElfParser calls
 * read() first, uses the getters to find the other tables, and calls show() to print the decoded
 * fields.
 */
package com.telsatix.mobicore.mobiconvert.elf;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class ElfHeader {
	/**
	 * Sizes in bytes of the 32-bit file header and of one program header entry.
	 */
	final static int ELF_HEADER_SIZE = 52;
	final static int ELF_PROGRAM_HEADER_SIZE = 32;
	
	final static int ELF_MAG_SIZE = 4;
	
	/**
	 * Byte offsets of single fields within the file header; for example the type at 16 sits right
	 * after the 16-byte identification block.
	 */
	final static int ELF_CLASS_INDEX = 4;
	final static int ELF_DATA_INDEX = 5;
	final static int ELF_TYPE_INDEX = 16;
	final static int ELF_PROGRAM_HEADER_OFFSET_INDEX = 28;
	final static int ELF_PROGRAM_HEADER_ENTRY_SIZE_INDEX = 42;
    final static int ELF_PROGRAM_HEADER_ENTRY_NUM_INDEX = 44;
    final static int ELF_HEADER_SIZE_INDEX = 40;
    final static int ELF_PROGRAM_HEADER_SIZE_INDEX = 42;
	
	final static byte ELF_CLASS_NONE = 0;
	final static byte ELF_CLASS_32 = 1;
	final static byte ELF_CLASS_64 = 2;
	final static byte ELF_CLASS_NUM = 3;
	
	final static byte ELF_DATA_NONE = 0;
	final static byte ELF_DATA2_LSB = 1;
	final static byte ELF_DATA2_MSB = 2;
	final static byte ELF_DATA_NUM = 3;
	
	final static byte ELF_VERSION_CURRENT = 1;
	
	final static byte ELF_TYPE_NONE = 0; // No file type
	final static byte ELF_TYPE_REL = 1; // Relocatable file
	final static byte ELF_TYPE_EXEC = 2; // Executable file
	final static byte ELF_TYPE_DYN = 3; // Shared object file
	final static byte ELF_TYPE_CORE = 4; // Corefile
	final static byte ELF_TYPE_NUM = 5; // Number of defined types
	
	private byte mClass;
	private byte mData;
	private byte mHeaderVersion;
	private short mType;
	private int mEntryAddr;
	private int mProHeaderOffset;
	private int mSecHeaderOffset;
	private short mProHeaderEntrySize;
	private short mSecHeaderEntrySize;
	private short mProHeaderNumber;
	private short mSecHeaderNumber;
	private short mSecHeaderStringIndex;

	public int getEntryAddr() {
		return mEntryAddr;
	}

	public int getProHeaderOffset() {
		return mProHeaderOffset;
	}

	public int getSecHeaderOffset() {
		return mSecHeaderOffset;
	}

	public short getProHeaderEntrySize() {
		return mProHeaderEntrySize;
	}
	
    public short getProHeaderNumber() {
        return mProHeaderNumber;
    }

	public short getSecHeaderNumber() {
		return mSecHeaderNumber;
	}

	public short getSecHeaderStringIndex() {
		return mSecHeaderStringIndex;
	}

	public void read(DataInputStream pDataInputStream) throws IOException {
		// mag
		pDataInputStream.readFully(mMag, 0, ELF_MAG_SIZE);
		// readFully above throws EOFException when fewer than four bytes exist. Those bytes must
		// equal the ELF magic, 0x7F followed by "ELF", or parsing stops with
		// ElfParser.UnregnizedType.
		String expIdent = "\u007fELF";
		
		if (!Arrays.equals(mMag, expIdent.getBytes()))
			throw new ElfParser.UnregnizedType();

		// file type
		mClass = pDataInputStream.readByte();
		mData = pDataInputStream.readByte();
		mHeaderVersion = pDataInputStream.readByte();
		// Skips the rest of the 16-byte identification block: 4 magic bytes plus the 3 just read
		// leave 9.
		pDataInputStream.skipBytes(9);

		// elf type
		mType = Short.reverseBytes(pDataInputStream.readShort());
		// Skips the two-byte machine and four-byte version fields, so the entry address is read
		// from offset 24.
		pDataInputStream.skipBytes(6);

		// entry point
		mEntryAddr = Integer.reverseBytes(pDataInputStream.readInt());
		mProHeaderOffset = Integer.reverseBytes(pDataInputStream.readInt());
		mSecHeaderOffset = Integer.reverseBytes(pDataInputStream.readInt());
		// Skips the four-byte flags and the two-byte header size, so the program header entry size
		// is read from offset 42.
		pDataInputStream.skipBytes(6);

		// program header
		mProHeaderEntrySize = Short.reverseBytes(pDataInputStream.readShort());
		mProHeaderNumber = Short.reverseBytes(pDataInputStream.readShort());

		// section header
		mSecHeaderEntrySize = Short.reverseBytes(pDataInputStream.readShort());
		mSecHeaderNumber = Short.reverseBytes(pDataInputStream.readShort());
		// The string table index at offset 50 is the last field, so exactly 52 bytes are consumed.
		mSecHeaderStringIndex = Short.reverseBytes(pDataInputStream
				.readShort());
	}

	/**
	 * Values outside the known codes fall to each default branch, so class 0 and class 7 both
	 * print ELFCLASSNONE, and a type of 6 prints ET_UNKNOWN (6 OS specific).
	 */
	public void show() {
		System.out.println("\n###### ELF Header ######");

		switch (mClass) {
		case ELF_CLASS_32:
			System.out.printf("%-32s = ELFCLASS32 (32-bit)\n",
					"Maschine Class");
			break;
		case ELF_CLASS_64:
			System.out.printf("%-32s = ELFCLASS64 (64-bit)\n",
					"Maschine Class");
			break;
		case ELF_CLASS_NUM:
			System.out.printf("%-32s = ELFCLASSNUM\n", "Maschine Class");
			break;
		default:
			System.out.printf("%-32s = ELFCLASSNONE\n", "Maschine Class");
			break;
		}
		switch (mData) {
		case ELF_DATA2_LSB:
			System.out.printf("%-32s = ELFDATA2LSB (Little endian)\n",
					"Maschine Data");
			break;
		case ELF_DATA2_MSB:
			System.out.printf("%-32s = ELFDATA2MSB (Big endian)\n",
					"Maschine Data");
			break;
		case ELF_DATA_NUM:
			System.out.printf("%-32s = ELFDATANUM\n", "Maschine Data");
			break;
		default:
			System.out.printf("%-32s = ELFDATANONE\n", "Maschine Data");
			break;
		}
		// Only a version byte of exactly 1 counts as current; every other value prints as unknown.
		if (ELF_VERSION_CURRENT == mHeaderVersion)
			System.out.printf("%-32s = EV_CURRENT (Current version)\n",
					"Header version");
		else
			System.out.printf("%-32s = EV_UNKNOWN (Unknown version)\n",
					"Header version");

		switch (mType) {
		case ELF_TYPE_NONE:
			System.out.printf("%-32s = ET_NONE (0)\n", "File Type");
			break;
		case ELF_TYPE_REL:
			System.out.printf("%-32s = ET_REL (1: Object file)\n", "File Type");
			break;
		case ELF_TYPE_EXEC:
			System.out.printf("%-32s = ET_EXEC (2: Executable)\n", "File Type");
			break;
		case ELF_TYPE_DYN:
			System.out.printf("%-32s = ET_DYN (3: Dyn. library)\n", "File Type");
			break;
		case ELF_TYPE_CORE:
			System.out.printf("%-32s = ET_CORE (4: Core dump)\n", "File Type");
			break;
		case ELF_TYPE_NUM:
			System.out.printf("%-32s = ET_NUM (5)\n", "File Type");
			break;
		default:
			System.out.printf("%-32s = ET_UNKNOWN (%d OS specific)\n", "File Type", mType);
			break;
		}
		
		System.out.printf("%-32s = 0x%x\n", "Entry Addr.", mEntryAddr);
		System.out.printf("%-32s = 0x%x\n", "Program header offset", mProHeaderOffset);
		System.out.printf("%-32s = %d\n", "Program header entry size", mProHeaderEntrySize);
		System.out.printf("%-32s = %d\n", "Program header number", mProHeaderNumber);
		System.out.printf("%-32s = 0x%x\n", "Section header offset", mSecHeaderOffset);
		System.out.printf("%-32s = %d\n", "Section header entry size", mSecHeaderEntrySize);
		System.out.printf("%-32s = %d\n", "Section header number", mSecHeaderNumber);
		System.out.printf("%-32s = %d\n", "Section header string index", mSecHeaderStringIndex);
	}
	
    /**
     * Allocated once per instance and overwritten by each read(); field initialisers run at
     * construction, so the buffer exists before read() can use it.
     */
    private byte[] mMag = new byte[ELF_MAG_SIZE];
}
