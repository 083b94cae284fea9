/*
 * Loads an RSA key pair from the PEM file named by the key name and keeps its modulus and both
 * exponents as lowercase hex strings without leading zeros; the one exception is an odd-length
 * public exponent, which gains a single leading zero. load must run before the getters, which
 * return null until then. McSecureBinary reads the three strings to sign a payload. Each load
 * registers Bouncy Castle as a security provider.
 */
package com.telsatix.mobicore.mobiconvert.util;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyPair;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.util.encoders.Hex;

public class McAsymmetricKey  extends McKey {

    public McAsymmetricKey(String pKeyName) {
        super(pKeyName);
    }

    @Override
    public void load() throws IOException {

        // These checks run before any parsing, so a missing name, a non-regular file or an
        // unreadable file each fails with an IOException that names the path.
        if(null == getKeyname()) throw new IOException("Key file name missing.");


        File keyFile = new File(getKeyname());
        if(!keyFile.isFile()) throw new IOException("Key file = <"+keyFile+"> does not exist\n");
        if(!keyFile.canRead()) throw new IOException("ERROR: Key file = <"+keyFile+"> is not readable\n");

        try {
            // Needed by PEMReader. Security.addProvider ignores a provider already installed under
            // the same name, so repeated loads register it only once.
            Security.addProvider(new BouncyCastleProvider());

            FileReader fileReader = new FileReader(keyFile);
            PEMReader r = new PEMReader(fileReader);

            try {
                Object obj = r.readObject();
                // The cast assumes the PEM holds a key pair. Any other object, such as a lone
                // public key, raises ClassCastException, which becomes an IOException below. An
                // empty file yields null, and getPrivate then throws NullPointerException.
                KeyPair myKey = (KeyPair) obj;

                RSAPrivateKey myPriv = (RSAPrivateKey) myKey.getPrivate();
                setModulus(myPriv.getModulus().toString(16));
                setPrivateExponent(myPriv.getPrivateExponent().toString(16));
                RSAPublicKey myPub = (RSAPublicKey) myKey.getPublic();
                setPublicExponent(myPub.getPublicExponent().toString(16));


                //check hex-input regarding leading zeros added or not
                try {
                    // BigInteger.toString(16) drops leading zeros, so an exponent such as 65537
                    // becomes the five-digit 10001, which Hex.decode fails on. Prepending a zero
                    // gives 010001, three whole bytes.
                    Hex.decode(getPublicExponent());
                } catch (Exception e) {
                    setPublicExponent("0" + getPublicExponent());
                    try {
                        Hex.decode(getPublicExponent());
                    } catch (Exception e1) {
                        throw new IOException("ERROR: The key file could not be read as a pem file");
                    }
                }

                // Returns right after a good read, so the null and length checks below run only
                // after the NullPointerException path.
                return;


            } catch (NullPointerException s) {
                // no key pair read; the component checks below report the error
            } finally {
                // Closing the PEMReader also closes its FileReader, on every path out of the inner
                // try.
                r.close();
            }
        } catch (ClassCastException ex) {
            // Only the message survives; the original exception and its stack trace are dropped.
            throw new IOException(ex.getMessage());
        }

        if ((null == getModulus())||(null == getPublicExponent())||(null == getPrivateExponent())) {
            throw new IOException("Key missing modulus or public/private exponent");
        }
        if ((0 == getModulus().length())||(0 == getPublicExponent().length())||(0 == getPrivateExponent().length())) {
            throw new IOException("ERROR: wrong length of RSA key component");
        }
    }

    protected void setModulus(String mModulus) {
        this.mModulus = mModulus;
    }

    public String getModulus() {
        return mModulus;
    }

    protected void setPublicExponent(String mPublicExponent) {
        this.mPublicExponent = mPublicExponent;
    }

    public String getPublicExponent() {
        return mPublicExponent;
    }

    protected void setPrivateExponent(String mPrivateExponent) {
        this.mPrivateExponent = mPrivateExponent;
    }

    public String getPrivateExponent() {
        return mPrivateExponent;
    }

    static final int MAX_MODULUS_LENGTH = 256;

    /**
     * Filled only by load; each stays null until a successful load.
     */
    String mModulus = null;
    String mPublicExponent = null;
    String mPrivateExponent = null;

}
