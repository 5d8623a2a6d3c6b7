/*
 * Creates, reads and checks a per-install client identity file that holds a generated ID plus an
 * optional OEM name and trial length in days, each value stored next to a Base64 SHA digest of
 * itself. Subclasses only say where the file lives. getClientUniqueId loads the file once into the
 * three cached fields, choosing the properties reader or the line reader by sniffing the content.
 * The expiry helpers then combine the cached day count with the environment's kit install date.
 */
package com.talranix.utils;

import com.talranix.log.TalraNixLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

import net.iharder.Base64;

public abstract class LicenseClientUniqueId {
  public static final String charset = "ISO-8859-1";
  public static final String HONOR_SYSTEM_SUN = "SUN";

  public static final String UNIQUE_ID = "UNIQUE_ID";
  public static final String UNIQUE_ID_ENC = "UNIQUE_ID_ENC";

  public static final String HONOR_OEM_NAME = "HONOR_OEM_NAME";
  public static final String HONOR_OEM_NAME_ENC = "HONOR_OEM_NAME_ENC";

  public static final String TRIAL_EXP_DAYS = "TRIAL_EXP_DAYS";
  public static final String TRIAL_EXP_DAYS_ENC = "TRIAL_EXP_DAYS_ENC";

  /**
   * 86,400,000 ms, which fits in an int; it is multiplied against an int day count in
   * getExpirationDate, where the long operand keeps the product from overflowing.
   */
  private final long MILSEC_IN_A_DAY = 1000 * 60 * 60 * 24;

  private static final TalraNixLogger log = TalraNixLogger.getLogger(LicenseClientUniqueId.class.getName());

  /**
   * Cached after the first load; null means not loaded yet or the load failed, so every getter
   * re-reads the file while it stays null.
   */
  private String clientUniqueId;
  private String honorLicensing;
  private String expirationDays;

abstract public String getFilePathForClientUniqueId();

/**
 * args[0] is the OEM name and args[1] the trial length in days. setBrocadeProperty runs before the
 * file is created, so on a first run, when the file does not exist yet, nothing is appended. The
 * ID goes to stdout and the other details go to stderr.
 */
public static void main(String[] args) {
  String whatHonorLicensing = null;
  String expirationDays = null;
  if (args.length >= 1)
    whatHonorLicensing = args[0];
  if (args.length >= 2)
    expirationDays = args[1];

  Environment env = EnvironmentFactory.getEnvironment();
  LicenseClientUniqueId uid = env.getLicenseCUId();
  uid.setBrocadeProperty();
  uid.createClientUniqueIdSourceFile(whatHonorLicensing, expirationDays);

  String uniqueId = uid.getClientUniqueId();
  System.out.println(uniqueId);
  System.err.println("OEM= " + uid.getHonorLicensing());
  System.err.println("Expiration days= " + uid.getExpirationDays());
  System.err.println("Kit install date= " + EnvironmentFactory.getEnvironment().getKitInstallDate());
  System.err.println("Expiration date= " + uid.getExpirationDate());
}

/**
 * Builds two numbers, each from 0 to 9998, joined by a dash, for example "421-9876";
 * createClientUniqueIdSourceFile appends a minute timestamp to this.
 */
protected String readClientUniqueId() {
  String id;
  Random random = new Random();
  id = "" + random.nextInt(9999);
  random = new Random(System.currentTimeMillis() + 500);
  id = id + "-" + random.nextInt(9999);
  return id;
}

/**
 * Triggers a file load if needed; a failed load gives null, so this comparison then throws.
 */
public boolean matchesExactly(String clientId){
        return getClientUniqueId().equals(clientId);
  }

public final String getHonorLicensing(){
     if (honorLicensing == null)
         getClientUniqueId();// honorLicensing is initialized with a side effect

      return honorLicensing;
  }

/**
 * Returns -1 when the file has no verified TRIAL_EXP_DAYS, which getExpirationDate treats as no
 * expiry.
 */
public int getExpirationDays(){
      if (expirationDays == null)
         getClientUniqueId();// expirationDays is initialized with a side effect

      return   (expirationDays == null ? -1 : Integer.parseInt(expirationDays));
  }

/**
 * A null date (no trial days) never counts as expired; otherwise the license is expired once the
 * computed date is strictly before now.
 */
public boolean isLicenseExpired() {
      Date expDate = getExpirationDate();
      if (expDate == null)
          return false;// no expiration date set
      return expDate.compareTo(new Date()) < 0;
}

public Date getExpirationDate() {
      int days = getExpirationDays();
      if (days < 0)
          return null;
      Date first = EnvironmentFactory.getEnvironment().getKitInstallDate();
      // For example, 30 days adds 2,592,000,000 ms to the install time.
      Date newDate = new Date(first.getTime()+days*MILSEC_IN_A_DAY);
      return newDate;
}

/**
 * A file with a line containing "=" that does not start with "#" is treated as properties;
 * Properties.store writes "#" header lines, so those are skipped. A missing file leaves oldFormat
 * true, and the old-format reader then fails and returns null.
 */
public final String getClientUniqueId() {
    if (clientUniqueId == null) {
        // first of read to see if this client unique id file is old one or new one
        BufferedReader reader = null;
            boolean oldFormat = true;
            String tmp = null;
            String filename = getFilePathForClientUniqueId();
            try {
                reader = new BufferedReader(new FileReader(filename));
                // The loop stops reading at the first properties-style line.
                while ((tmp = reader.readLine()) != null && oldFormat) {
                    if (tmp.indexOf("=") != -1 && ! tmp.startsWith("#"))// means it is properties format file
                        oldFormat = false;// not old format
                }
            } catch (Exception e) {
                System.err.println("Error determining the file format for the client unique id file" + e);
                e.printStackTrace();
            } finally {
                try {
                    if (reader != null)
                        reader.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }

        if (oldFormat)
            return getClientUniqueIdOldFileFormat();
        else
            return getClientUniqueIdNewFileFormat();

    }
    return clientUniqueId;
}

/**
 * Each value is kept only if its digest twin matches; a mismatched or absent pair leaves that
 * field null, so a bad UNIQUE_ID makes the whole ID null.
 */
public final String getClientUniqueIdNewFileFormat() {
    if (clientUniqueId == null) {
        log.debug("reading a client unique id in the new ( non properties) format");
       // read the properties file
        FileInputStream fis = null;
        try {
            String filename = getFilePathForClientUniqueId();
            fis = new FileInputStream(filename);
            Properties props = new Properties();
            props.load(fis);
            clientUniqueId = compareAndGet(props.getProperty(UNIQUE_ID),props.getProperty(UNIQUE_ID_ENC));
            honorLicensing = compareAndGet(props.getProperty(HONOR_OEM_NAME),props.getProperty(HONOR_OEM_NAME_ENC));
            expirationDays = compareAndGet(props.getProperty(TRIAL_EXP_DAYS),props.getProperty(TRIAL_EXP_DAYS_ENC));
            if (honorLicensing != null)
                System.err.println("This is an honor client unique id for OEM= " + honorLicensing);

        } catch (Exception e) {
            System.err.println("Error reading the client unique id file ( posible incorrect format): " + e);
            e.printStackTrace();
            // Clears the ID so a later call retries the read.
            clientUniqueId = null;
        }
        finally {
            try {
                if (fis != null)
                    fis.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }
    return clientUniqueId;
}

/**
 * The first line is the ID. If the second line equals the ID's digest, the third line is the OEM
 * name; otherwise the second line itself is kept as the OEM name. Trial days are never set in this
 * format.
 */
public final String getClientUniqueIdOldFileFormat() {
    if (clientUniqueId == null) {
        log.debug("reading a client unique id in the old ( non properties) format");

        BufferedReader reader = null;
        try {
            String filename = getFilePathForClientUniqueId();
            reader = new BufferedReader(new FileReader(filename));
            clientUniqueId = reader.readLine();
            honorLicensing = reader.readLine();
            if (honorLicensing.equals(getEncodedDigest(clientUniqueId)))
             {
                honorLicensing = reader.readLine();
                System.err.println("This is an honor client unique id for OEM= " + honorLicensing);
            }
        } catch (Exception e) {
            System.err.println("Error reading the client unique id file ( posible incorrect format): " + e);
            e.printStackTrace();
            clientUniqueId = null;
        }
        finally {
            try {
                if (reader != null)
                    reader.close();
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }
        }
    }
    return clientUniqueId;
}

final void createClientUniqueIdSourceFile() {
    createClientUniqueIdSourceFile( null, null);
  }

/**
 * Writes a file only when none exists; an existing file is left untouched and the method still
 * returns true. It returns false only when an exception occurs while creating or storing.
 */
public final boolean createClientUniqueIdSourceFile(String whatHonorLicensing, String expirationDays) {
    boolean ret = true;
    Properties props = new Properties();
    FileOutputStream fout = null;
    File f = null;
    try {
      f = new File(getFilePathForClientUniqueId());
      if (!f.exists()) {
        // we don't have yet a unique id - generate one now
          fout = new FileOutputStream(f);
          // Minutes since the epoch, so the ID looks like "421-9876-28333333".
          long t = System.currentTimeMillis();
          t /= 60000L;
          String clientUID = readClientUniqueId() + "-" + t;
          props.setProperty(UNIQUE_ID, clientUID);
          // Each value is paired with its digest so compareAndGet can reject hand-edited values
          // when the file is read.
          props.setProperty(UNIQUE_ID_ENC, getEncodedDigest(clientUID));
          if (whatHonorLicensing != null) {
              props.setProperty(HONOR_OEM_NAME, whatHonorLicensing);
              props.setProperty(HONOR_OEM_NAME_ENC, getEncodedDigest(whatHonorLicensing));
          }
          if (expirationDays != null) {
              props.setProperty(TRIAL_EXP_DAYS, expirationDays);
              props.setProperty(TRIAL_EXP_DAYS_ENC, getEncodedDigest(expirationDays));
          }
          props.store(fout, "This file must NOT be deleted.");
        }
    }
    catch (Exception e) {
      System.err.println(e.toString());
      System.out.println("Could not generate the client unique id source - please contact the support team");
      ret = false;
    } finally {
          try {
              if (fout != null)
                  fout.close();
          } catch (IOException e) {
               e.printStackTrace();
          }
      }
    return ret;
}

/**
 * "SHA" is the JDK name for SHA-1, whose 20-byte digest encodes to a 28-character Base64 string;
 * bytes are taken as ISO-8859-1 so the result does not depend on the platform charset.
 */
private String getEncodedDigest(String toEncodeStr) throws Exception {
  MessageDigest md = MessageDigest.getInstance("SHA");
  md.update(toEncodeStr.getBytes(charset));
  byte encoded[] = md.digest();
  String s = Base64.encodeBytes(encoded);
  return s;
}

/**
 * Returns prop only when the stored digest is present and matches the digest recomputed from prop;
 * otherwise it returns null, logging a warning when prop itself was present.
 */
private String compareAndGet(String prop, String encodedProp) throws Exception {
    if (encodedProp != null && encodedProp.equals(getEncodedDigest(prop)))
       return prop;
    else {
       if (prop != null)
        log.warnMessage("The property [" + prop + "] in the client unique id file differs from its encoded version [" +  encodedProp + "]");
       return null;
    }
}

/**
 * Appends a fixed "cimom.brocade.useApi=true" line to the environment's custom properties file,
 * but only when the ID file already exists. Each call appends again, so repeated runs add
 * duplicate lines.
 */
final void setBrocadeProperty() {
    FileWriter ff = null;
    try {
      File test = new File(getFilePathForClientUniqueId());
      if (test.exists()) {
      String filePath = EnvironmentFactory.getEnvironment().getCustomPropertiesFileName();
      ff = new FileWriter(filePath, true);
      ff.write("\n");
      ff.write("cimom.brocade.useApi=true");
      ff.write("\n");
}
} catch (Exception e) {
    System.err.println(e.toString());
  } finally
      {
          try
	  {
	      if (ff != null)
		  ff.close();
	  } catch (IOException e) 
	  {
	      e.printStackTrace();
	  }
          }
}

/**
 * Clears the caches so the next getter call reloads the file, for example after the file has been
 * recreated.
 */
public void resetAll(){
    clientUniqueId = null;
    honorLicensing = null;
    expirationDays = null;
}

}
