/*
 * Loads the licence files once, lazily, into a map from file name to LicenseMap and answers every
 * property question from that cache. getInstance shares one object, getLicenses guards the single
 * read, and each get...ForProperty walks all cached licences. Files added later go unseen.
 */
package com.talranix.utils.licensing;

import com.talranix.log.TalraNixLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The licences installed in LicenseCommon.getLicensesPath(). Only files whose signature
 * LicenseCommon verifies are kept; any other file grants nothing. A feature is on when one
 * licence turns it on, counts are summed over the licences, and a plain value comes from the
 * licence imported last.
 */
public class LicensesInfo
{
	private static final TalraNixLogger log = TalraNixLogger.getLogger(LicensesInfo.class.getName());

	private static LicensesInfo instance = null;

	/** file name to LicenseMap, read on the first question */
	private Map licenses = null;
	private boolean loading = false;

	protected LicensesInfo()
	{
	}

	public static synchronized LicensesInfo getInstance()
	{
		if (instance == null)
		{
			instance = new LicensesInfo();
		}
		return instance;
	}

	/**
	 * Reading reports a bad file through LocalizationUtilities, which may ask the licences again
	 * (for the branding) through LicenseCheckFactory; that question, asked while the files are
	 * being read, finds no licence.
	 */
	private synchronized Map getLicenses()
	{
		if (licenses == null)
		{
			// Locks are re-entrant, so a call back from the same thread during read() arrives here
			// and gets an empty map; other threads wait on the lock.
			if (loading)
				return Collections.EMPTY_MAP;
			loading = true;
			try
			{
				licenses = read();
			} finally
			{
				// If read throws, licenses stays null and loading is reset, so the next call reads
				// again.
				loading = false;
			}
		}
		return licenses;
	}

	private Map read()
	{
		Map read = new HashMap();
		String path = LicenseCommon.getLicensesPath();
		ArrayList names = LicenseCommon.getListOfFilesInPath(path);
		for (Iterator i = names.iterator(); i.hasNext();)
		{
			String name = (String) i.next();
			try
			{
				// Any Exception from reading or checking this file is caught below; the file is
				// logged and the rest still load.
				read.put(name, LicenseCommon.readFileAndCheckSignatureWithItsOwnPublicKey(path, name));
				log.infoMessage("Loaded license file " + name);
			} catch (Exception e)
			{
				log.errorMessage("The license file " + path + name + " is not valid and is ignored: " + e.getMessage());
			}
		}
		return read;
	}

	public Map getAllLicenses()
	{
		return Collections.unmodifiableMap(getLicenses());
	}

	public boolean getBooleanValueForProperty(String property)
	{
		for (Iterator i = getLicenses().values().iterator(); i.hasNext();)
		{
			LicenseMap license = (LicenseMap) i.next();
			// The first licence that yields true ends the loop; with no licences, or none true,
			// the result is false.
			if (LicenseCommon.getBoolean(license.get(property)))
				return true;
		}
		return false;
	}

	public long getLongValueForProperty(String property)
	{
		long sum = 0;
		for (Iterator i = getLicenses().values().iterator(); i.hasNext();)
		{
			LicenseMap license = (LicenseMap) i.next();
			Object o = license.get(property);
			if (o == null)
				continue;
			try
			{
				// Values are cast to String. Licences holding " 5" and "10" give 15; one holding
				// "x" is logged and adds nothing. The sum has no overflow check.
				sum += Long.parseLong(((String) o).trim());
			} catch (NumberFormatException e)
			{
				log.errorMessage("The value [" + o + "] of " + property + " in the license file " + license.get("LICENSE_FILE_NAME") + " is not a number");
			}
		}
		return sum;
	}

	public double getDoubleValueForProperty(String property)
	{
		double sum = 0;
		for (Iterator i = getLicenses().values().iterator(); i.hasNext();)
		{
			LicenseMap license = (LicenseMap) i.next();
			Object o = license.get(property);
			if (o == null)
				continue;
			try
			{
				// Same as the long sum but parsed as double: "2.5" and "1.5" give 4.0.
				sum += Double.parseDouble(((String) o).trim());
			} catch (NumberFormatException e)
			{
				log.errorMessage("The value [" + o + "] of " + property + " in the license file " + license.get("LICENSE_FILE_NAME") + " is not a number");
			}
		}
		return sum;
	}

	/**
	 * @return the value in the licence with the latest LICENSE_IMPORT_DATE that has the property,
	 * or null
	 */
	public Object getValueForProperty(String property)
	{
		Object value = null;
		Date latest = null;
		for (Iterator i = getLicenses().values().iterator(); i.hasNext();)
		{
			LicenseMap license = (LicenseMap) i.next();
			Object o = license.get(property);
			if (o == null)
				continue;
			Date imported = getImportDate(license);
			// The first value found is kept even without a date; a later value replaces it only if
			// its date parses and is later. Example: A undated, then B dated, then C dated before
			// B gives B. Equal dates keep whichever licence HashMap iteration met first.
			if (value == null || (imported != null && (latest == null || imported.after(latest))))
			{
				value = o;
				latest = imported;
			}
		}
		return value;
	}

	private Date getImportDate(LicenseMap license)
	{
		try
		{
			// SimpleDateFormat keeps parse state in the instance, so parses on the shared
			// formatter are serialised here.
			synchronized (LicenseCommonFields.timeFormatter)
			{
				return LicenseCommonFields.timeFormatter.parse((String) license.get("LICENSE_IMPORT_DATE"));
			}
		} catch (Exception e)
		{
			// A missing or unreadable LICENSE_IMPORT_DATE gives null, which getValueForProperty
			// treats as undated.
			return null;
		}
	}
}
