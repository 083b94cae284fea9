/*
 * Holds the settings parsed from the command line that shape a secure binary: the ELF, output and
 * key file names, header values such as flags, memory type, service type, instance and thread
 * counts and driver id, and relaxed-check switches. Every field is private, starts with a default
 * and changes only through its setter. getMinVersion and getMaxVersion return fixed bounds, and
 * getMaxTrustletSize derives its limit from the relaxedLen switch.
 */
package com.telsatix.mobicore.mobiconvert.util;

public class CommandOptions {

    public CommandOptions() {
    }

    /**
     * Inclusive lower bound for the MCLF version that elfToBinary accepts from an ELF file's
     * original header.
     */
    public int getMinVersion()
    {
        return 0x20001;
    }

    /**
     * Inclusive upper bound. With the lower bound, a header version of 0x20002 passes, while
     * 0x20000 and 0x20004 are rejected.
     */
    public int getMaxVersion()
    {
        return 0x20003;
    }

    public Boolean getRelaxedOut() {
        return relaxedOut;
    }

    public void setRelaxedOut(Boolean parsedRelaxedOut) {
        this.relaxedOut = parsedRelaxedOut;
    }

    /**
     * Returned boxed, so a null set here reaches getMaxTrustletSize and makes its unboxing throw
     * NullPointerException.
     */
    public Boolean getRelaxedLen() {
        return relaxedLen;
    }

    public void setRelaxedLen(Boolean relaxedLen) {
        this.relaxedLen = relaxedLen;
    }

    /**
     * Boolean switches default to false, so checks stay strict unless a caller sets them.
     */
    private Boolean relaxedOut = false;
    private Boolean relaxedLen = false;

    public Boolean getGenUuid() {
        return genUuid;
    }

    public void setGenUuid(Boolean parsedGenUuid) {
        this.genUuid = parsedGenUuid;
    }

    private Boolean genUuid       = false;
    /**
     * Name fields stay null until set, and nothing in this class checks them.
     */
    private String elfName = null;
    private boolean outputNosign = false;

    public boolean isOutputNosign()
    {
        return outputNosign;
    }

    public void setOutputNosign( boolean parsedOutputNosign)
    {
        this.outputNosign = parsedOutputNosign;
    }

    public String getElfName() {
        return elfName;
    }

    public void setElfName(String elfName) {
        this.elfName = elfName;
    }

    public String getSecureBinaryName() {
        return secureBinaryName;
    }

    public void setSecureBinaryName(String secureBinaryName) {
        this.secureBinaryName = secureBinaryName;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getInterfaceVersion() {
        return interfaceVersion;
    }

    public void setInterfaceVersion(String interfaceVersion) {
        this.interfaceVersion = interfaceVersion;
    }

    public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public Integer getMemType() {
        return memType;
    }

    public void setMemType(Integer memType) {
        this.memType = memType;
    }

    public Integer getServiceType() {
        return serviceType;
    }

    public void setServiceType(Integer serviceType) {
        this.serviceType = serviceType;
    }

    public Integer getNumberOfInstances() {
        return numberOfInstances;
    }

    public void setNumberOfInstances(Integer numberOfInstances) {
        this.numberOfInstances = numberOfInstances;
    }

    public Integer getNumberOfThreads() {
        return numberOfThreads;
    }

    public void setNumberOfThreads(Integer numberOfThreads) {
        this.numberOfThreads = numberOfThreads;
    }

    public Integer getDriverId() {
        return driverId;
    }

    public void setDriverId(Integer driverId) {
        this.driverId = driverId;
    }


    /**
     * Size limit for the unprotected trustlet. When relaxedLen is true the cap is
     * Integer.MAX_VALUE, which in effect means no limit; otherwise it is
     * McSecureBinaryHeader.MAX_TRUSTLET_SIZE.
     */
    public int getMaxTrustletSize()
    {
        if( getRelaxedLen() )
        {
            return Integer.MAX_VALUE;
        } else {
            return McSecureBinaryHeader.MAX_TRUSTLET_SIZE;
        }
    }

    private String secureBinaryName = null;
    private String keyName = null;
    private String header  = null;
    /**
     * Kept as a string; nothing here parses it.
     */
    private String interfaceVersion = "0.0";

    /**
     * Header defaults: no flags, external memory, an illegal service type, and one instance and
     * one thread.
     */
    private Integer flags = McSecureBinaryHeader.MC_SERVICE_HEADER_FLAGS_NO_FLAG;
    private Integer memType = McSecureBinaryHeader.MCLF_MEM_TYPE_EXTERNAL;
    private Integer serviceType = McSecureBinaryHeader.SERVICE_TYPE_ILLEGAL;
    private Integer numberOfInstances = 1;
    private Integer numberOfThreads = 1;
    private Integer driverId = 0x65;
}
