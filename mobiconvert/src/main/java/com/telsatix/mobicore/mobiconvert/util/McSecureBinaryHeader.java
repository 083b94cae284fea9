package com.telsatix.mobicore.mobiconvert.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.bouncycastle.util.encoders.Hex;

public class McSecureBinaryHeader{
	
	/**
	 * Stays 0 until setMclfVersion runs, directly or through read, so getBytes needs a version set
	 * first.
	 */
	private int mHeaderSize;		/**<  Header size, differs from version 0x00030003 on */

	// Values for the header
	public static final String MAGIC_STR = "MCLF"; 	/**< MCLF Magic String */
	public static final int MAGIC_LENGTH = 4;		/**< MCLF Magic length */	

	public static final int UUID_LENGTH = 16;	/**< UUID length */

	public static final int SUID_LENGTH = 16;	/**< SUID length */

	public static final int MC_HEADER_SIZE_MAX = 128;	/**< Header size from version 0x00030003 on */

	public static final int MC_HEADER_SIZE = 76;	/**< Header size up to version 0x00030002 */

	public static final int MAX_NUMBER_OF_THREADS = 8;	/**< Maximum number of threads allowed per Trustlet */

	public static final int MAX_NUMBER_OF_INSTANCES = 16;	/**< Maximum number of instances allowed per Trustlet */

	public static final int MAX_TRUSTLET_SIZE = 1024*1024;	/**< Maximum Trustlet code+data size for it's binary */

	// ServiceType
	public static final int SERVICE_TYPE_ILLEGAL = 0;			/**< Illegal service type */
	public static final int SERVICE_TYPE_DRIVER = 1;			/**< Driver Trustlet */
	public static final int SERVICE_TYPE_SP_TRUSTLET = 2;		/**< Service provider Trustlet */
	public static final int SERVICE_TYPE_SYSTEM_TRUSTLET = 3;	/**< System Trustlet */

	/// Service flags
	public static final int MC_SERVICE_HEADER_FLAGS_NO_FLAG = 0x0000;					/**< No flag set */
	public static final int MC_SERVICE_HEADER_FLAGS_PERMANENT = 0x0001;					/**< Trustlet is not closed after it exits */
	public static final int MC_SERVICE_HEADER_FLAGS_NO_CONTROL_INTERFACE = 0x0002;		/**< Trustlets has no control interface */
	public static final int MC_SERVICE_HEADER_FLAGS_DEBUGGABLE = 0x0004;				/**< Trustlets is debuggable */
	public static final int MC_SERVICE_HEADER_FLAGS_MAX = ( MC_SERVICE_HEADER_FLAGS_PERMANENT |
	                                                        MC_SERVICE_HEADER_FLAGS_NO_CONTROL_INTERFACE |
	                                                        MC_SERVICE_HEADER_FLAGS_DEBUGGABLE );

	// Where we can load the trustlet
	public static final int MCLF_MEM_TYPE_INTERNAL_PREFERRED = 0;				/**< Trustlets should automatically be allocated in internal memory, if that fails external memory is used. */
	public static final int MCLF_MEM_TYPE_INTERNAL = 1;							/**< Trustlets should NOT be loaded into external memory.*/
	public static final int MCLF_MEM_TYPE_EXTERNAL = 2;							/**< Trustlets should NOT be loaded into internal memory.*/


	// Default permitted SUID value written into new headers
	public final byte[] permittAllSuid = {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,
										 		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
										 		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
										 		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	/**
	 * read overwrites these bytes as found in the image. show prints them, but nothing compares
	 * them with MAGIC_STR.
	 */
	private byte [] mMagic = MAGIC_STR.getBytes();	/** < must be "MCLF" */
	private int mVersion; 							/** < version of MCLF format */
	private int mFlags;								/** < flags and capabilities required for the trustlet */
	protected int mServiceType;						/** < one of our predefied service types (driver, trustlet, system trustlet) */
	private int mMemType;							/** < defines the storage type of the Trustlet */
	private int mNumberOfInstances;					/** < defines the number of applications instances loaded for the same MCLF image (up to 16) */
	private byte [] mUUID = new byte [UUID_LENGTH];	/** < UUID of the service */
	private int mNumberOfThreads;					/** < number of threads */
	private int mCodeAddr;							/** < static start addr, if ELF contains static info */
	protected int mCodeLength;						/** < code len in bytes, meaningles if ELF has static addr. */
	private int mDataAddr;							/** < static start addr, if ELF contains static info */
	protected int mDataLength;						/** < data len in bytes, meaningles if ELF has static addr */
	private int mBssLength;							/** < meaningless on executable! */
	private int mEntryAddr;							/** < entry address of the service */
	protected int mDriverId;						/** < Driver Id */
	protected int mInterfaceVersion;				/** < Interface version */
	private byte[] permittedSuid = permittAllSuid; 	/** < only applications with this SUID are allowed to connect to the Trustlet */


	/**
	 * Constructor.
	 */
	public McSecureBinaryHeader(){
		mHeaderSize=0;}

	
	/**
	 * Gets the size of the header.
	 * @return the header size
	 */
	public int getHeaderSize() {
		return mHeaderSize;
	}
	
	/**
	 * Gets MCLF version of the header.
	 * @return MCLF version
	 */
	public int getMclfVersion() {
		return mVersion;
	}



	/**
	 * Sets MCLF version of the header.
	 * @param pMclfVersion The MCLF version
	 */
	public void setMclfVersion(int pMclfVersion) {
		mVersion = pMclfVersion;

		if(mVersion > 0x00030002){
			mHeaderSize = MC_HEADER_SIZE_MAX ; // The size differs
		}else{// this size is only valid till 0x00030002
			mHeaderSize = MC_HEADER_SIZE;
		}
	}

	/**
	 * Gets Service type
	 * @return Service type
	 */
	public int getServiceType() {
		return mServiceType;
	}



	/**
	 * Fill some of the fields of this McSecureBinaryHeader object.
	 * @param pUUID
	 * @param pCodeAddr
	 * @param pCodeLength
	 * @param pDataAddr
	 * @param pDataLength
	 * @param pBssLength
	 * @param pEntryAddr
	 */
	public void setImageData(String pUUID,
								    	int pCodeAddr,
								    	int pCodeLength,
								    	int pDataAddr,
								    	int pDataLength,
								    	int pBssLength,
								    	int pEntryAddr) {

		mUUID = Hex.decode (pUUID);
		mCodeAddr = pCodeAddr;
		mCodeLength=pCodeLength;
		mDataAddr= pDataAddr;
		mDataLength=pDataLength;
		mBssLength=pBssLength;
		mEntryAddr=pEntryAddr;
	}

	/**
	 * Set attributes from command options.
	 * @param options Command Options
	 */
	public void setOptions(CommandOptions options){
		
		mNumberOfInstances= options.getNumberOfInstances();
		mNumberOfThreads=  options.getNumberOfThreads();	
		mMemType= options.getMemType();
		mFlags= options.getFlags();
		mServiceType = options.getServiceType();	
		if (mServiceType == SERVICE_TYPE_DRIVER) // Driver ID is only set for drivers
		{
			mDriverId=  options.getDriverId();
			String interVersion =  options.getInterfaceVersion();
			// Expects "major.minor". Without a dot, substring throws; non-digits throw
			// NumberFormatException.
			int interfaceVersionMajor = Integer.parseInt(interVersion.substring(0,interVersion.indexOf(".")));
			int interfaceVersionMinor = Integer.parseInt(interVersion.substring(interVersion.indexOf(".")+1,interVersion.length()));
			// Example: "2.1" gives (2<<16)|1 = 0x00020001. The minor number must fit in 16 bits or
			// it spills into the major half.
			mInterfaceVersion = (interfaceVersionMajor<<16)|interfaceVersionMinor;

		}
		// Discards any SUID taken from a parsed image.
		permittedSuid = permittAllSuid;
	}
	/**
	 * Read header data from byte array.
	 *
	 * @param data byte [] to read header from
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void read(byte[] data)  throws IOException{
		read (new DataInputStream (new ByteArrayInputStream (data)));
		
	}

	/**
	 * Read content from DataInputStream and store values in McSecureBinaryHeader.
	 * @param pDataInputStream the {@link DataInputStream} which reads from the MCLF image
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void read(DataInputStream pDataInputStream) throws IOException {

		//Read fields from mclf image
		pDataInputStream.read(mMagic, 0, MAGIC_LENGTH);

		//The header size depends on the MclfVersion
		setMclfVersion(Integer.reverseBytes(pDataInputStream.readInt()));

		mFlags=Integer.reverseBytes(pDataInputStream.readInt());

		mMemType=Integer.reverseBytes(pDataInputStream.readInt());   

		mServiceType=Integer.reverseBytes(pDataInputStream.readInt());

		mNumberOfInstances= Integer.reverseBytes(pDataInputStream.readInt());

		pDataInputStream.read(mUUID, 0, UUID_LENGTH);

		mDriverId=Integer.reverseBytes(pDataInputStream.readInt());

		mNumberOfThreads=Integer.reverseBytes(pDataInputStream.readInt());

		mCodeAddr=Integer.reverseBytes(pDataInputStream.readInt());

		mCodeLength=Integer.reverseBytes(pDataInputStream.readInt());

		mDataAddr=Integer.reverseBytes(pDataInputStream.readInt());

		mDataLength=Integer.reverseBytes(pDataInputStream.readInt());

		mBssLength=Integer.reverseBytes(pDataInputStream.readInt());

		mEntryAddr=Integer.reverseBytes(pDataInputStream.readInt());

		mInterfaceVersion=Integer.reverseBytes(pDataInputStream.readInt());

		// Only newer formats carry a SUID. Older ones leave it null, and show then prints "Not
		// set".
		if(mVersion>0x00030002){
			permittedSuid = new byte[SUID_LENGTH];
			pDataInputStream.read(permittedSuid , 0, SUID_LENGTH );
		}else{
			permittedSuid = null;
		}
	}

	/**
	 * Write McSecureBinaryHeader to OutputStream.
	 * @param pOutputStream output stream to write to
	 * @return everytime true
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public boolean write(OutputStream pOutputStream) throws IOException{
		byte[] header = getBytes();
		pOutputStream.write(header, 0, header.length);
		return true;
	}
	
	

	/**
	 * Byte-reverses the value, the inverse of read, and copies four bytes at pos. It always
	 * returns 4 so callers can advance their offset.
	 */
	private int copyReverseInt(int val, byte[] buf, int pos) {
		System.arraycopy(McKey.intToByteArray(Integer.reverseBytes(val)), 0, buf, pos, 4);
		return 4;
	}

	/**
	 * Builds the on-disk layout: six ints after the magic fill bytes 0-23, the UUID fills 24-39,
	 * and nine ints end at 76, exactly MC_HEADER_SIZE. Unwritten bytes stay zero because new
	 * arrays are zero-filled.
	 */
	public byte[] getBytes() {
		byte [] tmpHeader= new byte [mHeaderSize];
		int index = 0;

		System.arraycopy(MAGIC_STR.getBytes(),0, tmpHeader, index, MAGIC_LENGTH);
		index += MAGIC_LENGTH;

		index += copyReverseInt(mVersion, tmpHeader, index);

		index += copyReverseInt(mFlags, tmpHeader, index);

		index += copyReverseInt(mMemType, tmpHeader, index);
		index += copyReverseInt(mServiceType, tmpHeader, index);
		index += copyReverseInt(mNumberOfInstances, tmpHeader, index);

		System.arraycopy(mUUID,0, tmpHeader, index, mUUID.length);
		index += mUUID.length;

		index += copyReverseInt(mDriverId, tmpHeader, index);

		index += copyReverseInt(mNumberOfThreads, tmpHeader, index);

		index += copyReverseInt(mCodeAddr, tmpHeader, index);

		index += copyReverseInt(mCodeLength, tmpHeader, index);

		index += copyReverseInt(mDataAddr, tmpHeader, index);

		index += copyReverseInt(mDataLength, tmpHeader, index);

		index += copyReverseInt(mBssLength, tmpHeader, index);

		index += copyReverseInt(mEntryAddr, tmpHeader, index);

		index += copyReverseInt(mInterfaceVersion, tmpHeader, index);

		if(mVersion>0x00030002){
			//permitted suid
			System.arraycopy(permittedSuid,0, tmpHeader, index, SUID_LENGTH);
			index += SUID_LENGTH;
			index += 4;
		}
		return tmpHeader;

	}



	/**
	 * Shows the header in console.
	 */
	public void show(){

		if( mServiceType == SERVICE_TYPE_SP_TRUSTLET){
			show("Trustlet","Service Provider Trustlet");
		}else if( mServiceType == SERVICE_TYPE_SYSTEM_TRUSTLET){
			show("Trustlet","System Trustlet");
		}else if( mServiceType == SERVICE_TYPE_DRIVER){
			show("Driver","Driver");
		}
	}
	/**
	 * Shows the header in console.
	 */
	public void show(String pHeaderType, String pServiceType) {
		int interfaceVersionMajor=0;
		int interfaceVersionMinor=0;
		System.out.println("\n###### "+pHeaderType+" header: ######");
		System.out.printf("%-32s = %s\n", "Magic", new String (mMagic));

		// Example: 0x00030003 prints as "3.3".
		int versionMajor = mVersion>>16;
		int versionMinor = (mVersion&0xffff);

		
		System.out.printf("%-32s = %d.%d\n", "Version",versionMajor, versionMinor);

		
		// Each set known bit prints its own line. Bits outside MC_SERVICE_HEADER_FLAGS_MAX print
		// nothing, and only a value of exactly 0 prints "No specified flag".
		if ((mFlags&MC_SERVICE_HEADER_FLAGS_PERMANENT) != 0)
			System.out.printf("%-32s = %s\n", "Flags", "permanent") ;
		if ((mFlags&MC_SERVICE_HEADER_FLAGS_NO_CONTROL_INTERFACE ) != 0)
			System.out.printf("%-32s = %s\n", "Flags", "Service has no WSM control interface");
		if ((mFlags & MC_SERVICE_HEADER_FLAGS_DEBUGGABLE) != 0)
			System.out.printf("%-32s = %s\n", "Flags", "Debuggable");

		if (mFlags == 0)
			System.out.printf("%-32s = %s\n", "Flags", "No specified flag");
		switch (mMemType)
		{
			case MCLF_MEM_TYPE_INTERNAL_PREFERRED:
				System.out.printf("%-32s = %s\n", "MemType", "internal preferred");
				break;
			case MCLF_MEM_TYPE_INTERNAL:
				System.out.printf("%-32s = %s\n", "MemType", "internal");
				break;
			case MCLF_MEM_TYPE_EXTERNAL:
				System.out.printf("%-32s = %s\n", "MemType", "external");
				break;
			default :
				System.err.printf("%-32s = %d\n", "MemType is out of range (0-2)", mMemType);
				break;
		}
		System.out.printf("%-32s = %s\n", "Service type",pServiceType);

		switch (mServiceType)//order is not important
		{
			case SERVICE_TYPE_SP_TRUSTLET:
				System.out.printf("%-32s = Service Provider Trustlet\n", "Service Type");
				break;
			case SERVICE_TYPE_SYSTEM_TRUSTLET:
				System.out.printf("%-32s = System Trustlet\n", "Service Type");
				break;
			case SERVICE_TYPE_DRIVER:
				System.out.printf("%-32s = Driver\n", "Service Type");
				break;
			default:
				System.err.printf("%-32s = %s\n", "Service type is out of range (1-3)", mServiceType);
				break;
		}

		System.out.printf("%-32s = %d\n", "NumberOfInstances", mNumberOfInstances);
		System.out.printf("%-32s = %s\n", "UUID", new String(Hex.encode(mUUID)));
		System.out.printf("%-32s = %d\n", "DriverID", mDriverId);
		System.out.printf("%-32s = %d\n", "NumberOfThreads", mNumberOfThreads);
		System.out.printf("%-32s = 0x%X\n", "CodeAddr", mCodeAddr);
		System.out.printf("%-32s = %d\n", "CodeLength", mCodeLength);
		System.out.printf("%-32s = 0x%X\n", "DataAddr", mDataAddr);
		System.out.printf("%-32s = %d\n", "DataLength", mDataLength);
		System.out.printf("%-32s = %d\n", "BssLength", mBssLength);
		System.out.printf("%-32s = 0x%X\n", "Entry Addr.", mEntryAddr);

		interfaceVersionMajor = (mInterfaceVersion>>16)&0xffff;
		interfaceVersionMinor = (mInterfaceVersion)&0xffff;
		System.out.printf("%-32s = %d.%d\n", "Interface Version",interfaceVersionMajor,interfaceVersionMinor);
		if (permittedSuid!=null){
			System.out.printf("%-32s = %s\n", "permittedSuid", new String(Hex.encode(permittedSuid)));
		}else{	
			System.out.printf("%-32s = %s\n", "permittedSuid", "Not set");
		}

	}


}
