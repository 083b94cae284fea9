package com.telsatix.mobicore.mobiconvert;

import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.openssl.PEMWriter;

/**
 * Writes the ELF and key files the tests convert, and runs MobiConvert's main in a child JVM,
 * since it ends with System.exit.
 */
public class TestFiles {

    public static final int CODE_ADDR = 0x1000;
    public static final int DATA_ADDR = 0x20000;
    public static final int MCLF_HEADER_SIZE = 76;

    /**
     * Exit code and output of one run.
     */
    public static class Result {
        public int mExit;
        public String mOut;
        public String mErr;
    }

    public static Result run(File pDir, String... pArgs) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(MobiConvert.class.getName());
        cmd.addAll(Arrays.asList(pArgs));
        File out = new File(pDir, "stdout.txt");
        File err = new File(pDir, "stderr.txt");
        Process p = new ProcessBuilder(cmd).directory(pDir).redirectOutput(out).redirectError(err).start();
        Result r = new Result();
        r.mExit = p.waitFor();
        r.mOut = new String(Files.readAllBytes(out.toPath()), Charset.defaultCharset());
        r.mErr = new String(Files.readAllBytes(err.toPath()), Charset.defaultCharset());
        return r;
    }

    /**
     * Code of .text: the MCLF header of the given version, then 180 bytes of instructions.
     */
    public static byte[] code(int pMclfVersion) {
        ByteBuffer bb = ByteBuffer.allocate(MCLF_HEADER_SIZE + 180).order(ByteOrder.LITTLE_ENDIAN);
        bb.put("MCLF".getBytes()).putInt(pMclfVersion).putInt(0).putInt(2).putInt(2).putInt(1);
        bb.position(bb.position() + 16);
        bb.putInt(0).putInt(1);
        bb.position(MCLF_HEADER_SIZE);
        for (int i = 0; bb.hasRemaining(); ++i) {
            bb.put((byte)(i * 7));
        }
        return bb.array();
    }

    public static byte[] data() {
        byte[] data = new byte[64];
        Arrays.fill(data, (byte)'D');
        return data;
    }

    /**
     * ELF32 little endian in the layout a linker writes: header, one program header, .text,
     * .data, .shstrtab, and the section headers at the end (null, .text AX, .data WA, .bss WA
     * NOBITS of 128 bytes, .shstrtab).
     */
    public static File elf(File pFile, int pMclfVersion) throws Exception {
        return elf(pFile, pMclfVersion, CODE_ADDR);
    }

    public static File elf(File pFile, int pMclfVersion, int pCodeAddr) throws Exception {
        byte[] code = code(pMclfVersion);
        byte[] data = data();
        byte[] shstr = "\0.text\0.data\0.bss\0.shstrtab\0".getBytes();
        int textOfs = 0x80;
        int dataOfs = textOfs + code.length;
        int strOfs = dataOfs + data.length;
        int shOfs = (strOfs + shstr.length + 3) & ~3;
        ByteBuffer bb = ByteBuffer.allocate(shOfs + 5 * 40).order(ByteOrder.LITTLE_ENDIAN);
        bb.put(new byte[] { 0x7f, 'E', 'L', 'F', 1, 1, 1 }).position(16);
        bb.putShort((short)2).putShort((short)40).putInt(1).putInt(pCodeAddr + MCLF_HEADER_SIZE).putInt(52).putInt(shOfs);
        bb.putInt(0x5000000).putShort((short)52).putShort((short)32).putShort((short)1).putShort((short)40).putShort((short)5).putShort((short)4);
        bb.putInt(1).putInt(textOfs).putInt(pCodeAddr).putInt(pCodeAddr).putInt(code.length).putInt(code.length).putInt(5).putInt(4);
        bb.position(textOfs);
        bb.put(code).put(data).put(shstr).position(shOfs + 40);
        section(bb, 1, 1, 6, pCodeAddr, textOfs, code.length);
        section(bb, 7, 1, 3, DATA_ADDR, dataOfs, data.length);
        section(bb, 13, 8, 3, DATA_ADDR + data.length, strOfs, 128);
        section(bb, 18, 3, 0, 0, strOfs, shstr.length);
        Files.write(pFile.toPath(), bb.array());
        return pFile;
    }

    private static void section(ByteBuffer pBuffer, int pName, int pType, int pFlags, int pAddr, int pOffset, int pSize) {
        pBuffer.putInt(pName).putInt(pType).putInt(pFlags).putInt(pAddr).putInt(pOffset).putInt(pSize);
        pBuffer.putInt(0).putInt(0).putInt(4).putInt(0);
    }

    /**
     * The hex digits stand between pSpace and pSpace.
     */
    public static File aesKeyFile(File pFile, byte[] pKey, String pSpace) throws Exception {
        StringBuilder sb = new StringBuilder("<Key>").append(pSpace);
        for (byte b : pKey) {
            sb.append(String.format("%02x", b));
        }
        Files.write(pFile.toPath(), sb.append(pSpace).append("</Key>").toString().getBytes());
        return pFile;
    }

    /**
     * A key pair is written as "RSA PRIVATE KEY".
     */
    public static File pem(File pFile, Object pKey) throws Exception {
        PEMWriter w = new PEMWriter(new FileWriter(pFile));
        w.writeObject(pKey);
        w.close();
        return pFile;
    }
}
