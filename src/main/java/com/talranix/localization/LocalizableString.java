package com.talranix.localization;

/**
 * Facade class to allow a String that is in a bundle to be localized
 * automatically whenever the string is to be displayed. This can be used
 * either by instantiating it directly or writing an adaptor, generically useful
 * 
 * <pre>
 * DataComponent dc = new LabelComponent(new LocalizableString(commonResources,
 * 		&quot;label.name&quot;));
 * </pre>
 */
public class LocalizableString
{
	private String bundleName;
	private String key;


	/**
	 * The String will be the value when the key is read from the bundle, like
	 * if you used ResourceBundle.getString(key)
	 */
	public LocalizableString(String bundleName, String key)
	{
		this.bundleName = bundleName;
		this.key = key;
	}


	/**
	 * Window development APIs will fall back on the String value (returned from
	 * toString)
	 */
	public String toString()
	{
		// Lookup runs on every call, not at construction, so only the bundle name and key are
		// kept.
		return LocalizationUtilities.localize(bundleName, key);
	}


	/**
	 * Convert array of LocalizableStrings into array of localized Strings
	 */
	public static String[] getStringArray(LocalizableString[] localizedStringArray)
	{
		String[] stringArray = new String[localizedStringArray.length];

		for (int i = 0; i < stringArray.length; i++)
		{
			// A null element throws NullPointerException; an empty array yields an empty array.
			stringArray[i] = localizedStringArray[i].toString();
		}

		return stringArray;
	}
}
