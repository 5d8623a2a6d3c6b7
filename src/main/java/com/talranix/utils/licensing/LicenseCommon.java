/*
 * Signs and verifies license data with SHA1withDSA keys read from encoded key files, and parses
 * signed license files into a LicenseMap. readFileAndCheckSignature reads every line and treats
 * the last one as a Base64 signature. That signature covers the earlier lines, joined with CRLF
 * and encoded as ISO-8859-1. The method collects "key = value" lines into the map and throws when
 * the signature does not match. The default public key is read once from the keys directory and
 * cached in a static field, though a license file may name or embed its own key instead. Other
 * helpers resolve the licenses folder, move imported files out of the temp directory and read flag
 * strings as booleans.
 */
package com.talranix.utils.licensing;

import com.talranix.localization.LocalizationUtilities;
import com.talranix.utils.EnvironmentFactory;
import com.talranix.utils.FileUtilities;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import net.iharder.Base64;

public class LicenseCommon
{
	/**
	 * Filled on the first call to getLicensesPath and reused afterwards.
	 */
	private static String LICENSES_PATH = null;
    /**
     * Used both when signing text and when verifying license content, so the bytes signed on one
     * side match the bytes checked on the other.
     */
    public static final String charset = "ISO-8859-1";

	/**
	 * Appended after every content line before verification, so a license file must have been
	 * signed over CRLF-terminated lines.
	 */
	public static final String LINE_SEPARATOR = "\r\n";

	/**
	 * Default verification key, shared by all callers and filled lazily by
	 * getPublicTalraNixLicenseKey.
	 */
	private static PublicKey publicTalraNixLicenseKey = null;

	protected static PublicKey getPublicTalraNixLicenseKey()
	{
		// If loading fails getPublicKey returns null, the field stays null and the next call tries
		// again.
		if (publicTalraNixLicenseKey == null)
		{
			publicTalraNixLicenseKey = LicenseCommon.getPublicKey(EnvironmentFactory.getEnvironment().getKeysAndReportLicenseDirectory() + File.separator + "TalraNixPublicKey");
		}
		return publicTalraNixLicenseKey;
	}

	/** Signs the byte array with the given private key using the DSA algorithm
	* @param byteData The byte array to sign.
	* @param privateKey the private key.
	* @return The signature byte array. Can be writed directly to file.
	*/
	public static byte[] sign(String byteData, PrivateKey privateKey) throws Exception
	{
		// Encodes the text as ISO-8859-1, the same encoding readFileAndCheckSignature uses for the
		// content it verifies.
		byte mysignature[] = LicenseCommon.sign(byteData.getBytes(charset), privateKey);

		return mysignature;
	}

	/** Signs the file content with the given private key using the DSA algorithm
	* @param file The file whose content will be signed.
	* @param privateKey the private key.
	* @return The signature byte array. Can be writed directly to file.
	*/
	public static byte[] sign(File file, PrivateKey privateKey) throws Exception
	{
		byte mysignature[] = null;
		// Returns null when the file is missing or is a directory.
		if (file.exists() && !file.isDirectory())
		{
			java.io.FileInputStream fis = new java.io.FileInputStream(file);
			byte bytes[] = new byte[(int) file.length()];
			fis.read(bytes);
			mysignature = LicenseCommon.sign(bytes, privateKey);
		}

		return mysignature;
	}

	/** Signs the byte array with the given private key using the DSA algorithm
	* @param byteData The byte array to sign.
	* @param privateKey the private key.
	* @return The signature byte array. Can be writed directly to file.
	*/
	public static byte[] sign(byte byteData[], PrivateKey privateKey) throws Exception
	{
		// The algorithm must match the one in verify for a signature made here to check out.
		Signature dsa = Signature.getInstance("SHA1withDSA");
		dsa.initSign(privateKey);
		dsa.update(byteData);
		byte sig[] = dsa.sign();
		return sig;
	}

	/** Returns the private key from the given file
	* @param filename this file should be containing the private key
	*/
	public static PrivateKey getPrivateKey(String filename)
	{
		// Any failure, including a missing file or bytes that are not a PKCS#8 DSA key, prints the
		// error and returns null.
		PrivateKey privateKey = null;
		try
		{
			//Read the encoded private key from the file
			DataInputStream privateIS = new DataInputStream(new FileInputStream(filename));

			// The buffer is sized from available(), the byte count the stream reports as readable
			// before the read.
			byte encodedPrivateKey[] = new byte[privateIS.available()];
			privateIS.readFully(encodedPrivateKey);
			privateIS.close();

			// initialize the key spec and return
			PKCS8EncodedKeySpec privateKeySpec = new
				PKCS8EncodedKeySpec(encodedPrivateKey);
			KeyFactory keyFactory = KeyFactory.getInstance("DSA");
			privateKey =
				keyFactory.generatePrivate(privateKeySpec);
		} catch (Exception e)
		{
			System.out.println("Error while trying to read the private key from the file : " + filename);
			e.printStackTrace();
		}
		return privateKey;
	}

	public static byte[] readFileContent(String filename)
	{
		// Returns null when the file cannot be opened or read.
		byte encodedpublicKey[] = null;
		try
		{
			//Read the encoded public key from the file
			DataInputStream publicIS = new DataInputStream(new FileInputStream(filename));
			encodedpublicKey = new byte[publicIS.available()];
			publicIS.readFully(encodedpublicKey);
			publicIS.close();
		} catch (Exception e)
		{
			System.out.println("Cannot read file " + filename);
			e.printStackTrace();
		}
		return encodedpublicKey;
	}

	/** Returns the public key from the given file
	* @param filename this file should be containing the public key
	*/
	public static PublicKey getPublicKey(String filename)
	{
		PublicKey publicKey = null;
		// initialize the key spec and return
		byte encodedpublicKey[] = readFileContent(filename);
	
		// A null from readFileContent makes the key decoding below fail, which is caught there, so
		// the chain returns null rather than throwing.
		publicKey = getPublicKey(encodedpublicKey);

		return publicKey;
	}

	/** Returns the public key from the given encoded bytes
	* @param encodedpublicKey the X.509 encoded public key
	*/
	public static PublicKey getPublicKey(byte encodedpublicKey[])
	{
		PublicKey publicKey = null;

        try
		{
			// Expects the X.509 encoded bytes of a DSA public key; any failure is printed and null
			// is returned.
			X509EncodedKeySpec publicKeySpec = new
				X509EncodedKeySpec(encodedpublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance("DSA");
			publicKey =
				keyFactory.generatePublic(publicKeySpec);
		} catch (Exception e)
		{
			System.out.println("Error while trying to read the public key.");
			e.printStackTrace();
		}

		return publicKey;
	}

	/** Verifies the signature of byte array with the given public key.
	* @param publicLicenseKey the public license key.
	* @param signature the signature of the byte array
	* @param byteData the byte array that was signed
	* @return whether the signature is valid.
	*/
	public static boolean verify(PublicKey publicLicenseKey, byte signature[], byte byteData[]) throws Exception
	{
		// A non-matching signature returns false, and only an exception thrown by verify itself,
		// such as for malformed signature bytes, becomes the localized invalid-license exception;
		// a failing initVerify, for example with a null key, propagates unchanged.
		Signature verifier = Signature.getInstance("SHA1withDSA");
		verifier.initVerify(publicLicenseKey);
		verifier.update(byteData);
		try
		{
			return verifier.verify(signature);
		} catch (Exception e)
		{
			throw (new Exception(LocalizationUtilities.localize("Security", "TheLicenseisInvalid")));
		}
	}

	/** Verifies the signature of the file content, without its last signatureLength bytes, with the given public key.
	* @param file the file that was signed
	* @param publicLicenseKey the public license key.
	* @param signature the signature of the file content
	* @param signatureLength the number of bytes at the end of the file that are not verified
	* @return whether the signature is valid.
	*/
	public static boolean verify(File file, PublicKey publicLicenseKey, byte signature[], int signatureLength) throws Exception
	{
		boolean retval = false;
		// Missing files and directories give false without reading anything.
		if (file.exists() && !file.isDirectory())
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(file);
				// Only the first length minus signatureLength bytes are checked, so a 500-byte
				// file with signatureLength 46 checks 454 bytes.
				byte bytes[] = new byte[(int) file.length() - signatureLength];
				fis.read(bytes);
				retval = LicenseCommon.verify(publicLicenseKey, signature, bytes);
			} finally
			{
				if (fis != null)
				{
				    fis.close();
				}
			}
		}

		return retval;
	}
	
	public static LicenseMap readFileAndCheckSignatureWithItsOwnPublicKey(String folder, String filename) throws Exception
	{
		// Adds a trailing separator if missing, then passes a null key so the file's own key or
		// the default key is used.
		if (!folder.endsWith(File.separator))
			folder += File.separator;
		return readFileAndCheckSignature(null, folder + filename);
	}

	/** Reads the file and takes all the lines except the last one. It creates a LicenseMap of them.
	* The last is the signature of the license file
	* It also checks if the signature stored in the last line of the file is correct 
	* @param filename The name of the file that will be read. Must be a license file. 
	* @return The LicenseMap
	*/
	public static LicenseMap readFileAndCheckSignature(PublicKey publicLicenseKey, String filename) throws Exception
	{

		ArrayList fileContent = new ArrayList();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(filename));
			for (String input; (input = reader.readLine()) != null;)
			{
				fileContent.add(input);
			}
		} finally
		{
			if (reader != null)
			reader.close();
		}

		// An empty file is rejected, while a one-line file is treated as a signature over empty
		// content.
		if (fileContent.size() == 0)
		{
			throw new Exception(LocalizationUtilities.localize("Security", "FileCouldNotBeLoaded"));
		}

		String licenseOnlyContent = "";
		LicenseMap license = new LicenseMap();

		//At the end we will have the last line
		int nrLines = fileContent.size(); 

		String[] values = new String[nrLines];

		// Create a Map with all the properties
		for (int i = 0; i < nrLines - 1; i++)
		{
			String line = (String) fileContent.get(i);
			// Every content line, including ones without " = ", goes into the signed text, and the
			// loop stops before the last line, which holds the signature.
			licenseOnlyContent += line + LINE_SEPARATOR;

			int idx = line.indexOf(" = ");
			// Lines without " = " stay in the signed text but add nothing to the map.
			if (idx == -1)
			{
				values[i] = line;
			} else
			{
				// The value starts one character before the end of the first " = " and is trimmed,
				// so "MAX = 10" gives key "MAX" and value "10"; a later " = " stays in the value,
				// and a repeated key keeps its last value.
				values[i] = line.substring(line.indexOf(" = ") + " = ".length() - 1).trim();
				license.put(line.substring(0, idx).trim(), values[i]);
			}
		}

		// This is the new license file name
        license.put("LICENSE_FILE_NAME", filename.substring(filename.lastIndexOf(File.separator) + 1));
        // This entry and the file-name entry above are added after the signed text is built, so
        // they are not covered by the signature and they overwrite any same-named keys from the
        // file.
        license.put("LICENSE_IMPORT_DATE", LicenseCommonFields.timeFormatter.format(getImportDate(filename)));
        
		String signature = (String) fileContent.get(nrLines - 1);
		
		boolean ok = false;
		if(publicLicenseKey != null)
		{
			ok = verify(publicLicenseKey, Base64.decode(signature), licenseOnlyContent.getBytes(charset));
        }
		else
		{
			// LICENSE_SPECIFIC_PUBLIC_KEY selects the key: when it is absent the default key is
			// used, under 255 characters it is a file name in the keys directory, and otherwise it
			// is the Base64 text of an X.509 encoded key.
			String itsOwnPublicKeyFileContentOrName = (String) license.get("LICENSE_SPECIFIC_PUBLIC_KEY");
			PublicKey itsOwnPublicKey = getPublicTalraNixLicenseKey();
			if (itsOwnPublicKeyFileContentOrName != null)
			{
				if (itsOwnPublicKeyFileContentOrName.length() < 255)
				{
					itsOwnPublicKey = getPublicKey(EnvironmentFactory.getEnvironment().getKeysAndReportLicenseDirectory() + File.separator + itsOwnPublicKeyFileContentOrName);
				}
				else
				{
					byte[] b = Base64.decode(itsOwnPublicKeyFileContentOrName);
					itsOwnPublicKey = getPublicKey(b);
				}
			}
			ok = LicenseCommon.verify(itsOwnPublicKey, Base64.decode(signature), licenseOnlyContent.getBytes(charset));
		}
		
		
        // A failed check becomes a SignatureException whose localized message includes the file
        // name.
        if (! ok)
		{
            String pattern = LocalizationUtilities.localize("Security", "SignatureCannotBeVerified");
			Object arguments[] =
				{
					filename };
			throw (new SignatureException(MessageFormat.format(pattern, arguments)));
		}
		return license;
	}
	
	/**
	 * Returns the import date of the license from the timestamp contained in the filename,
	 * or the current date if it cannot be determined.
	 */
	private static Date getImportDate(String filename) {
		Date date = new Date();
		try {
			// An index of 0 counts as absent, so the prefix must follow at least one character,
			// such as a folder. For ".../LicenseFile__STAMP.txt" the text between the prefix and
			// the last ".txt" is parsed with timeFormatterInFilename; without ".txt" the substring
			// throws and the current date is kept.
			int idx = filename.indexOf("LicenseFile__");
			if(idx <= 0) 
				return date; // impossible to determine the date, so default to the current one
			int extIdx = filename.lastIndexOf(".txt");
			String dateStr = filename.substring(idx + "LicenseFile__".length(), extIdx);
			date = LicenseCommonFields.timeFormatterInFilename.parse(dateStr);
		} catch (Exception e) {
			return date; // impossible to determine the date due to some exception, so default to the current one
		}
		return date;
	}

	/**
	* @return the LICENSES_PATH, with the final separator
	**/
	public synchronized static String getLicensesPath()
	{
		if (LICENSES_PATH == null)
		{
            // Built once from the settings directory under the class lock, so later changes to
            // that directory are not seen.
            LICENSES_PATH = EnvironmentFactory.getEnvironment().getSettingsDirectory() + File.separator + "Licenses" + File.separator;
		}
		return LICENSES_PATH;
	}

	/**
	* @return the old licenses folder in the JBoss distribution, with the final separator
	**/
	public static String getOldLicensesPath()
	{
		// Recomputed on every call, unlike getLicensesPath.
		return EnvironmentFactory.getEnvironment().getJBossDist() + File.separator + "licenses" + File.separator;
	}

	/**
	* This will copy the file into the new folder and it will delete the original file in the tmp folder.
	* @param tempFileName should contain only the name of the file (no folder at the beginning) 
	**/
	public static void moveFileFromTempFolder(String tempFileName) throws Exception
	{
		// Both paths are plain concatenations, and the temp directory string gets no separator
		// added before the name.
		String fileFullNameNew = getLicensesPath() + tempFileName;
        
		String tmpdir = EnvironmentFactory.getEnvironment().getTmpDir();
		String fileFullNameOld = tmpdir + tempFileName;
        
		FileUtilities.copy(fileFullNameOld, fileFullNameNew);

		File fOld = new File(fileFullNameOld);
		// The delete runs only after the copy returns; a failing copy throws first and leaves the
		// temporary file, and the delete result is not checked.
		fOld.delete();
	}
	

	public static ArrayList getListOfFilesInPath(String path)
	{
		return getListOfFilesInPath(path, false);
	}

	public static ArrayList getListOfFilesInPath(String path, boolean withFolders)
	{

		File file = new File(path);
		// listFiles returns null for a path that is not a directory or cannot be read, which
		// yields an empty list; only bare names are collected, not full paths.
		File[] files = file.listFiles();
		ArrayList scriptNames = new ArrayList();
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				// Folders are included only when withFolders is true.
				if (files[i].isDirectory())
				{
					if(withFolders) 
					{
						scriptNames.add(files[i].getName());
					}
				}
				else 
				{
					scriptNames.add(files[i].getName());	
				}
			}
		}
		return scriptNames;
	}

	public static boolean getBoolean(Object o)
	{
		if (o == null)
			return false;
		// Only String values count: the text is trimmed and compared ignoring case, so " Enabled "
		// is true while "yes", "1" or a Boolean object are false.
		if (o instanceof String)
		{
			String s = (String) o;
			s = s.trim();
			if (s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true") || s.equalsIgnoreCase("enable") || s.equalsIgnoreCase("enabled") || s.equalsIgnoreCase("active"))
			{
				return true;
			}
			//otherwise it is false
		}
		return false;
	}


}
