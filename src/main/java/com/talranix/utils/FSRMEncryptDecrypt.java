package com.talranix.utils;

import com.talranix.log.TalraNixLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class FSRMEncryptDecrypt 
{

   FSRMEncryptDecrypt()
   {
      
   }
   
   private static final String ALGORITHM = "AES";
   private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
   private static int byteSize = 16;
   
   
   /**
    * Converts the input string into the raw key bytes.
    *
    * @param cryptKey       Input string represents the crypt key
    * @return returnKey
    *
    */
   static byte[] generateKey(String cryptKey)
   {
      byte[] returnKey = new byte[byteSize];
      returnKey = cryptKey.getBytes();
      
      return returnKey;
   }
   
   
   /**
    * Encrypts a file and dumps that into another file
    *
    * @param inFile       	Input file that needs encryption
    * @param outFile       	Output file with encrypted data
    * @param cryptKey		Key used for encryption
    * @param log			TalraNixLogger 
    * @return Returns boolean true on success
    *
    */

   public static boolean encryptFile(String inFile, String outFile, 
   									String cryptKey, TalraNixLogger log)
   								throws Exception
   {
		//Get the key from the key generation function
		byte[] key = generateKey(cryptKey);

		//Preparing the cipher
		try
		{
			Cipher aesECipher = Cipher.getInstance(TRANSFORMATION);
			SecretKeySpec keySpec = new SecretKeySpec(key, ALGORITHM);
			aesECipher.init(Cipher.ENCRYPT_MODE, keySpec);
		      
			//Open a stream for the output file
			OutputStream out = new FileOutputStream(outFile);
			InputStream in = new FileInputStream(inFile);
			CipherOutputStream outTemp = new CipherOutputStream(out, aesECipher);
		      
			byte[] buf = new byte[byteSize];
			int numRead = 0;	        
			
			while ((numRead = in.read(buf)) > 0)
			{
				outTemp.write(buf, 0, numRead);
			}
			outTemp.close();
			out.close();
			in.close();
		}
		catch (NoSuchAlgorithmException nsae)
		{
			log.debug("NoSuchAlgorithmException: The algorithm in " + TRANSFORMATION + " transformation does not exist.");
			throw new NoSuchAlgorithmException();
		}
		catch (NoSuchPaddingException nspe)
		{
			log.debug("NoSuchPaddingException: The padding specified in " + TRANSFORMATION + " transformation does not exist.");
			throw new NoSuchAlgorithmException();
		}
		catch (InvalidKeyException ik)
		{
			log.debug("The key for encryption/decryption is not valid");
			throw new InvalidKeyException();
		}
		catch (IOException ioe)
		{
			log.debug("An IOException has occured while decryption");
			throw new IOException();
		}
      return true;
   }
   
   /**
    * Decrypts a file and dumps that into another file
    *
    * @param inFile       	Input file that needs to be decrypted
    * @param outFile       	Output file with decrypted data
    * @param cryptKey		Key used for decryption
    * @param log			TalraNixLogger 
    * @param deleteCryptFile	whether to delete the input file afterwards
    * @return Returns boolean true on success
    *
    */
   public static boolean decryptFile(String inFile, String outFile, 
   									String cryptKey, TalraNixLogger log, boolean deleteCryptFile)
   								throws Exception
   {
		byte[] key = generateKey(cryptKey);
		
		try
		{		
			Cipher aesDCipher = Cipher.getInstance(TRANSFORMATION);
			SecretKeySpec keySpec = new SecretKeySpec(key, ALGORITHM);
			aesDCipher.init(Cipher.DECRYPT_MODE, keySpec);
		
			OutputStream out = new FileOutputStream(outFile);
		
			InputStream in = new FileInputStream(inFile);
			
			CipherOutputStream tempOut = new CipherOutputStream(out, aesDCipher);
		
			byte[] buf = new byte[byteSize];
		
			int numRead = 0;
		
			while ((numRead = in.read(buf)) > 0)
			{
				tempOut.write(buf, 0, numRead);
			}
		
			// The last block is decrypted here, as close() would drop its padding error and a
			// wrong key or a damaged file would pass as decrypted (and be deleted).
			out.write(aesDCipher.doFinal());
			tempOut.close();
			out.close();
			in.close();
                     // remove the zip file
			try {
				if(deleteCryptFile) {
					File zipFile = new File(inFile);
					zipFile.delete();
				}
			} catch (Exception e) {
				log.debug("Could not delete the zip file ", e);
			}

		}
		catch (NoSuchAlgorithmException nsae)
		{
			log.debug("NoSuchAlgorithmException: The algorithm in " + TRANSFORMATION + " transformation does not exist.");
			throw new NoSuchAlgorithmException();
		}
		catch (NoSuchPaddingException nspe)
		{
			log.debug("NoSuchPaddingException: The padding specified in " + TRANSFORMATION + " transformation does not exist.");
			throw new NoSuchAlgorithmException();
		}
		catch (InvalidKeyException ik)
		{
			log.debug("The key for encryption/decryption is not valid");
			throw new InvalidKeyException();
		}
		catch (IOException ioe)
		{
			log.debug("An IOException has occured while decryption of file " + inFile);
			throw new IOException();
		}
      
      return true;
   }
   
   
}
