/*
 * Provides the cryptographic primitives of a message layer: random bytes, key derivation,
 * encryption and decryption through SecurityUtil, and an integrity digest appended to multipart
 * messages. Keys and checksums come from a single MD5 MessageDigest that is created lazily and
 * shared by all callers. The synchronized static methods lock on the class, and each use resets
 * the digest first, so no earlier input carries into the next result. checksum and verify are
 * paired: checksum appends a digest of the parts as an extra final element, and verify recomputes
 * it over all elements but the last.
 */
package com.talranix.cxws.utils;

import com.talranix.log.TalraNixLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.wbem.security.SecurityUtil;

/** The core cryptographic elements of the message security layer. This
    class uses SecurityUtil to perform the actual encrypt and decrypt
    operations; keys and message checksums are MD5 digests.

    @see javax.wbem.security.SecurityUtil
*/
public class MessageSecurity {
    private static TalraNixLogger logger = TalraNixLogger.getLogger(MessageSecurity.class.getName());

    private static SecureRandom secrand = new SecureRandom();
    /**
     * Created on first use by getDigest and reused by every later call.
     */
    private static MessageDigest md5 = null;

    private static String secret = "<SECRET>";
    

    /** Generates secure random bytes. The contents of the byte array
        are replaced with a sequence of random bytes.
    */
    synchronized static public void nextBytes(byte[] bytes) {
        secrand.nextBytes(bytes);
    }

    synchronized private static MessageDigest getDigest() throws NoSuchAlgorithmException
    {
        // If MD5 is unavailable, md5 stays null, so each later call tries getInstance again and
        // throws again.
        if (md5==null) {
            md5 = MessageDigest.getInstance("MD5");
        }
        return md5;
    }


    /** Generates an encryption key from one or two byte arrays by digesting
        them together with a fixed secret. The second array may be null.
        @return an encryption key, or null if MD5 is not available.
    */
    synchronized static public byte[] makeKey(byte[] root1, byte[] root2)
    {
        try {
            MessageDigest angela = getDigest();
            // reset discards any partial input, so the key depends only on the arrays given here.
            angela.reset();

            angela.update(root1);
            if (root2!=null) angela.update(root2);
            // getBytes uses the platform default charset, so the secret contributes the same bytes
            // only where that charset encodes it alike.
            angela.update(secret.getBytes());
            // The key is the 16-byte MD5 of root1, then root2 if present, then the secret's bytes;
            // digest also leaves the instance reset.
            byte[] result = angela.digest();
            return result;
        } catch (NoSuchAlgorithmException e) {
            logger.getLogger().warn("Unexpected exception:",e);
            return null;
        }
    }
    
    static public byte[] makeKey(byte[] root1)
    {
        return makeKey(root1, null);
    }
    
    /** Encrypts a block of data. */
    static public byte[] encrypt(byte[] src, byte[] key) {
        return SecurityUtil.hashData(src, key);
    }
    
    /** Decrypts a block of data and returns the result. */
    static public byte[] decrypt(byte[] ctext, byte[] key) {
        return SecurityUtil.extractHashedData(ctext, key);
    }
    
    synchronized static public byte[][] checksum(byte[][] raw) {
        try {
            MessageDigest angela = getDigest();
            byte[] checksum = null;
            synchronized(angela) {
                angela.reset();
                for (int i=0; i<raw.length; i++) {
                    angela.update(raw[i]);
                }
                checksum = angela.digest();
            }
            // For two parts the result has three slots: the same two part arrays, not copies, at 0
            // and 1, and the 16-byte digest at 2.
            byte[][] result = new byte[1+raw.length][];
            for (int i=0; i<raw.length; i++) {
                result[i] = raw[i];
            }
            result[raw.length] = checksum;
            
            return result;
        } catch (NoSuchAlgorithmException e) {
            logger.getLogger().warn("Unexpected exception:",e);
            return null;
        }
    }
    
    
    synchronized static public boolean verify(byte[][] message) {
        if (message==null) return false;
        try {
            MessageDigest angela = getDigest();
            byte[] checksum = null;
            
            synchronized(angela) {
                angela.reset();
                // Everything but the final element is digested, matching the layout that checksum
                // builds; isEqual then compares the result against the stored final element.
                for (int i=0; i<message.length-1; i++) {
                    angela.update(message[i]);
                }
                checksum = angela.digest();
            }
            return MessageDigest.isEqual(checksum,message[message.length-1]);
        } catch (NoSuchAlgorithmException e) {
            logger.getLogger().warn("Unexpected exception:",e);
            return false;
        }
    }
}
