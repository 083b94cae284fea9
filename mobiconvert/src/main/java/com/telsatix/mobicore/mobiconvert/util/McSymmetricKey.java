package com.telsatix.mobicore.mobiconvert.util;

import java.io.File;
import java.io.IOException;

import org.bouncycastle.util.encoders.Hex;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Loads a 32-byte key given as 64 hex digits in the text of a root <Key> element.
 */
public class McSymmetricKey extends McKey {

    private byte[] mKey;

    public McSymmetricKey(String pKeyName){
        super(pKeyName);
    }

    /**
     * Parse the symmetric key in key file and store it in key byte array.
     * @throws IOException Signals that an I/O exception has occurred.
     * @see com.telsatix.mobicore.mobiconvert.util.McKey#load()
     */
    @Override
    public void load() throws IOException {
        // Parse Key file.
        SAXBuilder builder= new SAXBuilder();
        // Do not resolve external entities or DTDs of the key file
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        File xmlFile;
        if(null != getKeyname()){
            xmlFile=new File(getKeyname());
        }else{
            throw new IOException("Key file name missing.");
        }
        String tmpKey;
        try {
            Document document = builder.build(xmlFile);
            Element rootNode = document.getRootElement();
            if(!"Key".equals(rootNode.getName())){
                throw new IOException("ERROR: Key file does not contain a symmetric key");
            }

            tmpKey = rootNode.getTextTrim ();

            // Checked without the whitespace or line breaks around the digits.
            if (McSecureBinary.AES_KEY_SIZE*2 != tmpKey.length()){ // The length of the key is 32bytes
                throw new IOException("ERROR: Key in key file :<" + getKeyname() + "> is not 32 bytes length");
            }
            mKey =  Hex.decode (tmpKey);


        } catch (JDOMException jdomex) {
            // Only the message of the parse error is kept.
            throw new IOException(jdomex.getMessage());
        }

    }



    /**
     * Sets the key.
     * @param pKey the new key
     */
    protected void setKey(byte[] pKey) {
        mKey = pKey;
    }



    /**
     * Gets the key.
     * @return the key
     */
    public byte[] getKey() {
        return mKey;
    }



}
