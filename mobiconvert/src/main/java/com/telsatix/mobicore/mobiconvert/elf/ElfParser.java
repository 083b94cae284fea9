/*
 * Loads a 32-bit little-endian ELF image into memory, parses its file, program and section
 * headers, and derives the code, data and bss layout used to build a secure binary header and
 * payload. readElfFile() must run first, because it fills the byte array, the header objects and
 * the section names that every later method reads. createHeader() validates the layout with
 * checkRange(), reads the header already stored at the start of the code section, and fills it
 * with the UUID and layout values. getUnprotectedTrustlet() then joins that header with the code
 * bytes after the stored header and with the data bytes. Code, data and bss are found by section
 * type and exact flag combinations.
 */
package com.telsatix.mobicore.mobiconvert.elf;

import com.telsatix.mobicore.mobiconvert.util.CommandOptions;
import com.telsatix.mobicore.mobiconvert.util.McSecureBinaryHeader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class ElfParser {
    /**
     * Thrown by ElfHeader.read() when the first four bytes are not the ELF magic; as an
     * IOException it leaves readElfFile() through its declared throws clause.
     */
    public static class UnregnizedType extends IOException {
        public UnregnizedType() {
           super("File does not have ELF header");
        }
    }
	
	public ElfParser(String pUUID) {
	    mUUID = pUUID;
	}

	public void readElfFile(String fileName) throws IOException {
		File inFile = new File(fileName);

		if (!inFile.isFile()) {
			throw new IOException("ERROR: file <" + inFile.getPath()
	                  + "> does not exist");
		}
		if (!inFile.canRead()) {
			throw new IOException("ERROR: file <" + inFile.getPath()
	                  + "> is not readable");
		}

		mElfByteArray = getBytesFromFile(inFile);

		// The headers are read from the bytes already in memory, so no file stays open when a read fails.
		InputStream inputStream = new ByteArrayInputStream(mElfByteArray);
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		mElfHeader.read(dataInputStream);
		dataInputStream.close();

		mElfHeader.show();

		// Counts are signed shorts, so a count above 32767 reads as negative (0x8000 gives
		// -32768). Rejecting it here keeps the array allocations below from throwing
		// NegativeArraySizeException.
		if (mElfHeader.getProHeaderNumber() < 0 || mElfHeader.getSecHeaderNumber() < 0) {
			throw new IOException("ERROR: file <" + inFile.getPath()
	                  + "> has an invalid header count");
		}

		// A fresh stream is needed because the previous one already consumed 52 bytes, and header
		// offsets count from the start of the file.
		inputStream = new ByteArrayInputStream(mElfByteArray);
		dataInputStream = new DataInputStream(inputStream);
		
		// On an in-memory stream skipBytes stops at the end of the array, so an offset past the
		// file makes the next entry read throw EOFException.
		dataInputStream.skipBytes(mElfHeader.getProHeaderOffset());
		mElfProHeader = new ElfProHeader[mElfHeader.getProHeaderNumber()];
		for (int proIndex = 0; proIndex < mElfHeader.getProHeaderNumber(); proIndex++) {
			mElfProHeader[proIndex] = new ElfProHeader();
			mElfProHeader[proIndex].read(dataInputStream);
			mElfProHeader[proIndex].show();
		}
		
		// The section headers lie at e_shoff, which a linker puts at the end of the file.
		dataInputStream.close();
		dataInputStream = new DataInputStream(new ByteArrayInputStream(mElfByteArray));
		dataInputStream.skipBytes(mElfHeader.getSecHeaderOffset());
		mElfSecHeader = new ElfSecHeader[mElfHeader.getSecHeaderNumber()];
		System.out.println("\n###### Section Header ######");
		System.out.println("Name\t\t\tType\tFlags\tAddr\t\tOffset\t\tSize\t\tLink\tInfo\tAlign\tEntry Size");

		// Section headers are read back to back at 40 bytes each. Their names can't be resolved
		// until the string table section, chosen by index, has been read.
		for (int i = 0; i < mElfHeader.getSecHeaderNumber(); ++i) {
			mElfSecHeader[i] = new ElfSecHeader();
			mElfSecHeader[i].read(dataInputStream);
		}

		int strIndex = mElfHeader.getSecHeaderStringIndex();
		// This also catches a file with no sections: any index fails against an empty array.
		if (strIndex < 0 || strIndex >= mElfSecHeader.length) {
			dataInputStream.close();
			throw new IOException("ERROR: section header string index " + strIndex + " is out of range");
		}
		readSecHeaderStringTab(mElfByteArray, mElfSecHeader[strIndex]);
		// Naming takes a second pass because the string table is itself one of the section headers
		// just read.
		for (int i = 0; i < mElfHeader.getSecHeaderNumber(); ++i) {
			mElfSecHeader[i].setSecName(mSecHeaderStringTab);
			mElfSecHeader[i].show();
		}
		dataInputStream.close();
	}
	
    public McSecureBinaryHeader getOriginalHeader(CommandOptions options) throws IOException {
        McSecureBinaryHeader hdr = new McSecureBinaryHeader();
        int codeOffset = getCodeOffset();
        // Only the start is checked. Arrays.copyOfRange pads with zeros when the range runs past
        // the array, so a code section near the file end yields a zero-filled tail.
        if (codeOffset < 0 || codeOffset > mElfByteArray.length) {
            throw new IOException("ERROR: code offset " + codeOffset + " is outside of file");
        }
        hdr.read(Arrays.copyOfRange(mElfByteArray, codeOffset, codeOffset + McSecureBinaryHeader.MC_HEADER_SIZE_MAX));
        return hdr;
    }
    
    private void checkRange(CommandOptions options) throws IOException {
        int codeStart = getCodeAddr();
        // Ends are inclusive: code at 0x1000 with length 0x200 ends at 0x11FF. bss is taken to
        // follow data directly, so bssEnd adds its length to dataEnd.
        int codeEnd = codeStart + getCodeLength() - 1;
        int dataStart = getDataAddr();
        int dataEnd = dataStart + getDataLength() - 1;
        int bssEnd = dataEnd + getBssLength();

        if (codeEnd > options.getMaxTrustletSize()) {
            throw new IOException(String.format("ERROR: Code is outside of %d MB", options.getMaxTrustletSize()));
        } 
        else if (bssEnd > options.getMaxTrustletSize()) {
            throw new IOException("ERROR: Bss is outside of " + options.getMaxTrustletSize() + "MB");
        }
        else if ((codeStart >= dataStart && codeStart <= bssEnd)
                || (codeEnd >= dataStart && codeEnd <= bssEnd)) {
            throw new IOException("ERROR: Code and data are overlapped");
        }
        else if (mElfHeader.getEntryAddr() < codeStart || mElfHeader.getEntryAddr() > codeEnd) {
            throw new IOException("ERROR: Entry address is out side of code");
        } 
    }
    
    public McSecureBinaryHeader createHeader(CommandOptions options) throws IOException {
        checkRange(options);
        McSecureBinaryHeader hdr = getOriginalHeader(options);
        hdr.setImageData(mUUID, getCodeAddr(), getCodeLength(), getDataAddr(), getDataLength(), getBssLength(), mElfHeader.getEntryAddr());
        return hdr;
    }

    /**
     * Payload is the header bytes, then the code without its first getHeaderSize() bytes, then the
     * data. For example, code size 0x2000 with header size 0x80 copies 0x1F80 bytes starting 0x80
     * past the code offset. bss has no file bytes and is not copied.
     */
    public byte[] getUnprotectedTrustlet(McSecureBinaryHeader hdr) {
        int codeOffset = getCodeOffset();
        int codeSize = getCodeLength();
        int dataOffset = getDataOffset();
        int dataSize = getDataLength();
        
        codeOffset += hdr.getHeaderSize();
        codeSize -= hdr.getHeaderSize();

        byte[] hdrData = hdr.getBytes();
        byte[] payLoad = new byte[hdrData.length + codeSize + dataSize];
        
        int indexOfPayload = 0;
        System.arraycopy(hdrData, 0, payLoad, indexOfPayload, hdrData.length);
        indexOfPayload += hdrData.length;
        System.arraycopy(mElfByteArray, codeOffset, payLoad, indexOfPayload, codeSize);
        indexOfPayload += codeSize;
        System.arraycopy(mElfByteArray, dataOffset, payLoad, indexOfPayload, dataSize);
        indexOfPayload += dataSize;
        return payLoad;
    }
	
	/**
	 * A section counts as code only with type PROGBITS and flags exactly ALLOC plus EXECINSTR (6);
	 * any extra flag bit excludes it. Address and offset come from the first match, or 0 when none
	 * matches, while the length sums every match.
	 */
	private int getCodeAddr() {
		for (int i = 0; i < mElfHeader.getSecHeaderNumber(); ++i) {
			ElfSecHeader tmpSecHeader = mElfSecHeader[i];
			if (ElfSecHeader.TYPE_PROGBITS == tmpSecHeader.getType() && ElfSecHeader.FLAGS_ALLOC + ElfSecHeader.FLAGS_EXECINSTR == tmpSecHeader.getFlags()) {
	            return tmpSecHeader.getAddr();
	        }
		}
		
	    return 0;
	}
	
	private int getCodeLength() {
		int codeLength = 0;
		for (int i = 0; i < mElfHeader.getSecHeaderNumber(); ++i) {
			ElfSecHeader tmpSecHeader = mElfSecHeader[i];
			if (ElfSecHeader.TYPE_PROGBITS == tmpSecHeader.getType() && ElfSecHeader.FLAGS_ALLOC + ElfSecHeader.FLAGS_EXECINSTR == tmpSecHeader.getFlags()) {
	            codeLength += tmpSecHeader.getSize();
	        }
		}
		return codeLength;
	}
	
	private int getCodeOffset() {
		for (int i = 0; i < mElfHeader.getSecHeaderNumber(); ++i) {
			ElfSecHeader tmpSecHeader = mElfSecHeader[i];
			if (ElfSecHeader.TYPE_PROGBITS == tmpSecHeader.getType() && ElfSecHeader.FLAGS_ALLOC + ElfSecHeader.FLAGS_EXECINSTR == tmpSecHeader.getFlags()) {
	            return tmpSecHeader.getOffset();
	        }
		}
		
	    return 0;
	}
	
	/**
	 * Data sections need type PROGBITS and flags exactly WRITE plus ALLOC (3); the first match's
	 * address is returned, or 0.
	 */
	private int getDataAddr() {
		for (int i = 0; i < mElfHeader.getSecHeaderNumber(); ++i) {
			ElfSecHeader tmpSecHeader = mElfSecHeader[i];
			if (ElfSecHeader.TYPE_PROGBITS == tmpSecHeader.getType() && ElfSecHeader.FLAGS_WRITE + ElfSecHeader.FLAGS_ALLOC == tmpSecHeader.getFlags()) {
	            return tmpSecHeader.getAddr();
	        }
		}
	    return 0;
	}
	
	private int getDataLength() {
		int dataLength = 0;
		for (int i = 0; i < mElfHeader.getSecHeaderNumber(); ++i) {
			ElfSecHeader tmpSecHeader = mElfSecHeader[i];
			if (ElfSecHeader.TYPE_PROGBITS == tmpSecHeader.getType() && ElfSecHeader.FLAGS_WRITE + ElfSecHeader.FLAGS_ALLOC == tmpSecHeader.getFlags()) {
				dataLength += tmpSecHeader.getSize();
			}
		}
		return dataLength;
	}
	

	
	private int getDataOffset() {
		for (int i = 0; i < mElfHeader.getSecHeaderNumber(); ++i) {
			ElfSecHeader tmpSecHeader = mElfSecHeader[i];
			if (ElfSecHeader.TYPE_PROGBITS == tmpSecHeader.getType() && ElfSecHeader.FLAGS_WRITE + ElfSecHeader.FLAGS_ALLOC == tmpSecHeader.getFlags()) {
	            return tmpSecHeader.getOffset();
	        }
		}
		
	    return 0;
	}

    /**
     * bss is the total size of NOBITS sections with flags exactly WRITE plus ALLOC, which take
     * memory but no file bytes.
     */
    private int getBssLength() {
        int bssLength = 0;
        for (int i = 0; i < mElfHeader.getSecHeaderNumber(); ++i) {
            ElfSecHeader tmpSecHeader = mElfSecHeader[i];
            if (ElfSecHeader.TYPE_NOBITS == tmpSecHeader.getType() && ElfSecHeader.FLAGS_WRITE + ElfSecHeader.FLAGS_ALLOC == tmpSecHeader.getFlags()) {
                bssLength += tmpSecHeader.getSize();
            }
        }
        return bssLength;
    }

	
	private boolean readSecHeaderStringTab(byte[] pElfByteArray, ElfSecHeader pElfSecHeader) throws IOException {
		int offset = pElfSecHeader.getOffset();
		int size = pElfSecHeader.getSize();
		// Written as offset > length - size so the test can't overflow: with offset 0x7FFFFFF0 and
		// size 0x20, offset + size would wrap negative and pass.
		if (offset < 0 || size < 0 || offset > pElfByteArray.length - size) {
			throw new IOException("ERROR: section header string table is outside of file");
		}
		mSecHeaderStringTab = Arrays.copyOfRange(pElfByteArray, offset, offset + size);
		return true;
	}

	private byte[] getBytesFromFile(File file) throws IOException {
       InputStream is = new FileInputStream(file);

       // Get the size of the file
       long length = file.length();

       byte[] bytes = new byte[(int)length];

       int offset = 0;
       int numRead = 0;
       // A single read may return fewer bytes than asked, so this loops until the buffer is full
       // or read returns -1. A truncated read then fails the check below.
       while (offset < bytes.length
            && (numRead = is.read(bytes, offset, bytes.length-offset)) >= 0) {
           offset += numRead;
       }

       // Ensure all the bytes have been read in
       if (offset < bytes.length) {
           throw new IOException("Could not completely read file "
               + file.getName());
       }

       // Close the input stream and return bytes
       is.close();
       return bytes;
   }

	private ElfHeader mElfHeader = new ElfHeader();
	private ElfProHeader[] mElfProHeader;
	/**
	 * Null until readElfFile() assigns it; every code, data and bss lookup indexes this array.
	 */
	private ElfSecHeader[] mElfSecHeader;
	private byte[] mElfByteArray;
	private byte[] mSecHeaderStringTab;
	private String mUUID;
}
