/*
 * Encrypts and decrypts strings with the JCE password-based algorithm named by
 * PBE_WITH_MD5_AND_DES, and carries the ciphertext as Base64 text. The two-argument encrypt and
 * decrypt build an 8-byte salt from the name of the class that called them. Text encrypted that
 * way decrypts only when decrypt is also called from that class or one of its nested classes. Each
 * call derives a fresh key, then uses one shared Cipher that is locked while it runs, and checked
 * failures come back as Unexpected.
 */
package com.talranix.cxws.utils;

import com.talranix.cxws.exceptions.Unexpected;
import com.talranix.log.TalraNixLogger;

import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import net.iharder.Base64;

public class PersistenceObfuscator
{
    private static final String PBE_WITH_MD5_AND_DES = "PBEWithMD5AndDES"; 
    /**
     * getCipher creates this on first use, and every call reuses it.
     */
    private static Cipher cipher = null;

    private static Cipher getCipher()
    {
        if (cipher==null)
        try
        {
            cipher = Cipher.getInstance(PBE_WITH_MD5_AND_DES);
        }
        catch (NoSuchAlgorithmException ex)
        {
            TalraNixLogger.getLogger(PersistenceObfuscator.class.getName()).getLogger()
                .warn("Hint: be sure $JAVA_HOME/jre/lib/ext/sunjce_provider.jar is on your class path or java.ext.dirs", ex);
            throw new Unexpected(ex);
        }
        catch (NoSuchPaddingException ex)
        {
            throw new Unexpected(ex);
        }
        return cipher;
    }
    
    
    /**
     * Method Dynamically generate salt. Salt used in encrypt/decrypt.
     * The salt is derived from the name of the class that called encrypt/decrypt.
     */
    public static byte[] salt()
    {  
        // Frame 0 is this method and frame 1 is the two-argument encrypt or decrypt, so frame 2 is
        // their caller; calling salt() directly yields the caller's caller instead.
        String className = new Exception().getStackTrace()[2].getClassName();  
        // Cutting at the first '$' gives nested and anonymous classes the salt of their outer
        // class, so Foo$1 uses Foo.
        if ( className.indexOf('$') > 0 )  
            className = className.substring( 0, className.indexOf('$') );
        
        return salt(className);  
    }
    
    public static byte[] salt(String className)
    {
        byte[] salt = new byte[8]; // the salt size is shared by encryption and decryption
        int x = 0;
        for (int i=0; i < salt.length; i++ ) {
            // Each byte XORs the character at x with the character after it, and that character's
            // code becomes the next x, taken modulo the length; for "ab" every step gives 'a' (97)
            // XOR 'b' (98) = 3, so all 8 bytes are 3.
            int b = className.charAt(x%className.length());
            x = className.charAt((x+1)%className.length());
            salt[i] = (byte)(b ^ x);
        }  
        return salt;  
    }
    
    public static String encrypt(String key, String plainText)
    {
        return encrypt(salt(), key, plainText);
    }
    public static String encrypt(byte[] salt, String key, String plainText)
    {
        try
        {
            // Salt and iteration count must match the ones decrypt uses, or the derived key
            // differs and decryption fails.
            int iterations = 11;                            
            KeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt, iterations);  
            SecretKey keyFactory = SecretKeyFactory.getInstance(PBE_WITH_MD5_AND_DES).generateSecret(keySpec);  
            AlgorithmParameterSpec parameterSpec = new PBEParameterSpec(salt, iterations);  
            Cipher cipher = getCipher();
            // Holding the shared Cipher's monitor across init and doFinal keeps another thread
            // from re-initialising it between the two calls.
            synchronized ( cipher ) {
                cipher.init(Cipher.ENCRYPT_MODE, keyFactory, parameterSpec);
                
                // getBytes uses the platform default charset, and decrypt rebuilds the String with
                // the default, so both sides need the same default.
                byte[] encryptedBytes = cipher.doFinal(plainText.getBytes());
                String returnValue = Base64.encodeBytes(encryptedBytes);
                return returnValue;
            }
        }
        catch (NoSuchAlgorithmException ex)
        {
            // Only SecretKeyFactory.getInstance reaches this handler, because getCipher already
            // wraps its own failures.
            TalraNixLogger.getLogger(PersistenceObfuscator.class.getName()).getLogger()
                .warn("Hint: be sure $JAVA_HOME/jre/lib/ext/sunjce_provider.jar is on your class path or java.ext.dirs", ex);
            throw new Unexpected(ex);
        }
        catch (Exception ex)
        {
            throw new Unexpected(ex);
        }
    }

    public static String decrypt(String key, String cypher)
    {
        return decrypt(salt(), key, cypher);        
    }
    public static String decrypt(byte[] salt, String key, String cypher)
    {
        try
        {
            int iterations = 11;                            
            KeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt, iterations);  
            SecretKey keyFactory = SecretKeyFactory.getInstance(PBE_WITH_MD5_AND_DES).generateSecret(keySpec);  
            AlgorithmParameterSpec parameterSpec = new PBEParameterSpec(salt, iterations);  
            Cipher cipher = getCipher();
            synchronized ( cipher ) {
                // A wrong key or salt usually fails in doFinal, and the handlers below wrap that
                // failure in Unexpected.
                cipher.init(Cipher.DECRYPT_MODE, keyFactory, parameterSpec);
                
                byte[] decryptedBytes = cipher.doFinal(Base64.decode(cypher));
                String returnValue = new String(decryptedBytes);
                return returnValue;
            }
        }
        catch (NoSuchAlgorithmException ex)
        {
            TalraNixLogger.getLogger(PersistenceObfuscator.class.getName()).getLogger()
                .warn("Hint: be sure $JAVA_HOME/jre/lib/ext/sunjce_provider.jar is on your class path or java.ext.dirs", ex);
            throw new Unexpected(ex);
        }
        catch (Exception ex)
        {
            throw new Unexpected(ex);
        }
    }
    
}
