/*
 * Resolves localized strings from resource bundles by name and key, then optionally scrambles them
 * and fills in parameters. Each localize overload funnels into doLocalization, which tries a
 * vendor-specific cobrand bundle first through getCobrandedLocalizedString and falls back to the
 * named bundle from getBundleFromName. Shared static state holds the fake-localization flag, the
 * vendor key override and an optional bundle cache. Calling initialize before the first lookup
 * sets both the flag and the override; otherwise the flag is read lazily from the "jboss" bundle
 * on first use.
 */
package com.talranix.localization;

import com.talranix.utils.licensing.LicenseCheckFactory;

import java.security.AccessControlException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Category;

public class LocalizationUtilities {
	/**
	 * Null means not yet decided; doLocalization resolves it on first call unless initialize set
	 * it already.
	 */
	private static Boolean useFakeLocalization = null;
    // Resource bundles are not cached unless enabled through setCacheResourceBundles.
    private static boolean cacheResourceBundles = false;
	/**
	 * Maps bundle name to loaded bundle; filled only while caching is on.
	 */
	private static Map resourceBundleMap = new HashMap();    
    
  private static final String COBRANDED_RESOURCE_FILENAME = "cobrand";
  private static final String COBRAND_KEY_SEPERATOR = ".";

    private static Category log = Category.getInstance(LocalizationUtilities.class);
    private static String  vendorKeyOverride = null;

    /**
     * Checks run in a fixed order: Linux wins over everything, then the i18n.enableLocalization
     * system property, then the licensing branding property, which defaults to "false".
     */
    public static boolean isLocalizationDisabled(){
        String propertyName = "i18n.disableLocalization";

        try{

            // Localization is always disabled on Linux
            if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1) {
                return true;
            }
            
            // override possible disabling with special property
            if ( Boolean.getBoolean("i18n.enableLocalization")) {
                return false;
            }
            
            // A security manager refusing these lookups lands in the catch below, which treats
            // localization as enabled.
            String property = LicenseCheckFactory.getLicenseCheck().licenseGetBrandingProperty(propertyName,"false");
            
            Boolean value = Boolean.valueOf(property);
            return value.booleanValue();
        }
        catch(AccessControlException aex){
            return false;
        }

    }

	/**
	 * Swaps a fixed set of letters for other characters so untranslated text stands out, but
	 * copies Velocity-style markup unchanged so templates still render. For example, "Hello $user"
	 * keeps H, l, l and the space, swaps e and o, and copies "$user" as is.
	 */
	public static String fakeLocalize(String stringToConvert)
	{
		boolean skippingVelocityVariable = false;
		boolean skippingVelocityIfClause = false;
		boolean skippingVelocityEnd = false;		
		int inLen = stringToConvert.length();
		StringBuffer stringBuffer = new StringBuffer(inLen);

		for (int i = 0; i < inLen; i++) {
			char c = stringToConvert.charAt(i);
			// Ends an #end skip one character after a 'd', so the 'd' itself is still copied.
			if (i > 5 && stringToConvert.charAt(i-1) == 'd') { // 'end' is right before
				skippingVelocityEnd = false;
			}
			switch (c) {
				case '$' :
					// A variable is copied verbatim until the next space, tab or ')'.
					skippingVelocityVariable = true;
					break;
				case '#' :
					// Needs three characters after '#' so the charAt lookahead for "end" stays in
					// range.
					if (i < inLen - 3) {
						if (stringToConvert.charAt(i+1) == 'i' && stringToConvert.charAt(i+2) == 'f') { // 'if' is right after
							skippingVelocityIfClause = true;
						}

						if (stringToConvert.charAt(i+1) == 'e' && stringToConvert.charAt(i+2) == 'n' && stringToConvert.charAt(i+3) == 'd') {
							skippingVelocityIfClause = false;
							skippingVelocityEnd = true;
						}
					}
					break;
				case ')':
					skippingVelocityVariable = false;
					break;
				// The flag clears before the append below, so the space itself goes through the
				// replacement switch, where it is kept as is.
				case ' ':
				case '\t':
					skippingVelocityVariable = false;
					break;
				default:
					//do nothing
			}
			
			if (skippingVelocityVariable || skippingVelocityIfClause || skippingVelocityEnd) {
				stringBuffer.append(c);
			} else {
				switch (c)
				{
					case 'A' :
						stringBuffer.append('?');
						break;
					case 'E' :
						stringBuffer.append('?');
						break;
					case 'O' :
						stringBuffer.append('?');
						break;
					case 'a' :
						stringBuffer.append('?');
						break;
					case 'e' :
						stringBuffer.append('?');
						break;
					case 'o' :
						stringBuffer.append('?');
						break;
					case 'C' :
						stringBuffer.append('?');
						break;
					case 'U' :
						stringBuffer.append('?');
						break;
					case 'c' :
						stringBuffer.append('?');
						break;
					case 'u' :
						stringBuffer.append('?');
						break;
					case 'S' :
						stringBuffer.append('$');
						break;
					case 'L' :
						stringBuffer.append('?');
						break;
					case 'B' :
						stringBuffer.append('?');
						break;
					case 'b' :
						stringBuffer.append('?');
						break;
					case 'p' :
						stringBuffer.append('?');
						break;
					case 'N' :
						stringBuffer.append('?');
						break;
					case 'I' :
						stringBuffer.append('?');
						break;
					case 'n' :
						stringBuffer.append('?');
						break;
					case 'i' :
						stringBuffer.append('?');
						break;
					case 'Y' :
						stringBuffer.append('?');
						break;
					case 'x' :
						stringBuffer.append('?');
						break;
					case 'y' :
						stringBuffer.append('?');
						break;
					default :
						// Digits, braces and punctuation fall through here, so MessageFormat
						// placeholders such as {0} survive for formatting later.
						stringBuffer.append(c); // these should be safe
				}
			}
		}
		return stringBuffer.toString();
	}

    public static String localize(String bundleName, String key) {
        return doLocalization(bundleName, key, null);
    }
    
    public static String localize(String bundleName, String key, String argument) {
        return doLocalization(bundleName, key, new String[] {argument});
    }

    public static String localize(String bundleName, String key, String [] params) {
        return doLocalization(bundleName, key, params);
    }
  
    /**
     * A failure while reading the fake flag counts as false, so lookups still proceed.
     */
    private static  String doLocalization(String bundleName, String key, String[] params) {
        if (useFakeLocalization == null) {
            try {
                useFakeLocalization = getUseFakeLocalization();
            } catch (Exception e) {
                useFakeLocalization = Boolean.FALSE;
            }
        }
        
        ResourceBundle bundle = getBundleFromName(bundleName);
        
        String localizedString = null;
        try {

          // A cobranded value, when present, takes priority over the plain bundle.
          localizedString = getCobrandedLocalizedString(bundleName, key);
           
          if( null == localizedString ) {
            if (bundle == null) {
              throw new MissingResourceException("Can't find bundle " + bundleName, bundleName, key);
            }
            localizedString = bundle.getString(key);
          }
        } catch (MissingResourceException rnfex) {
            // Any lookup failure is rethrown with both bundle and key in the message; the source
            // is the bundle class name if a bundle loaded.
            throw new MissingResourceException("Can't find resource for bundle " +bundleName +", key "+ key, 
                                               bundle == null ? bundleName : bundle.getClass().getName(), key);
        }

        // Scrambling runs before formatting, so parameter values themselves are never scrambled.
        if (useFakeLocalization.booleanValue()) {
            localizedString = fakeLocalize(localizedString);
        }

        // For example, "Hi {0}" with {"Ann"} becomes "Hi Ann"; with null or empty params the text
        // is returned unformatted, so apostrophes are not treated as quoting.
        if( params != null && params.length > 0)
            localizedString = MessageFormat.format(localizedString, params);
            
        return localizedString;
    }

    /**
     * Returns whether or not resource bundles should be cached.
     *
     * @return true or false
     */
    public static boolean isCacheResourceBundles() {
        return cacheResourceBundles;
    }
    
    /**
     * Sets whether or not to cache resource bundles.
     *
     * @param cacheResourceBundles
     */
    public static void setCacheResourceBundles(boolean cacheResourceBundles) {
        LocalizationUtilities.cacheResourceBundles = cacheResourceBundles;
    }
    
    /**
     * Given a bundle name, get the named ResourceBundle for the default locale.
     * @param bundleName the name of the bundle
     * @return the resource bundle found, or null if it could not be loaded
     */
    private static ResourceBundle getBundleFromName(String bundleName) {
        // A cached null reads the same as a miss, so a bundle that failed to load is retried on
        // the next call.
        ResourceBundle bundle = (ResourceBundle) resourceBundleMap.get(bundleName);
        if (bundle != null) {
            return bundle;
        }

        try {
            // Load failures are printed rather than thrown, so callers must handle a null result.
            bundle = ResourceBundle.getBundle(bundleName, Locale.getDefault());
        } catch (Throwable e) {
            // A DownloadException is reported without a stack trace
            String className = e.getClass().getName();
            if (className != null && className.indexOf("DownloadException") >= 0) {
                System.err.println("Error " +e+" getting resource bundle " +bundleName+" bundle = "+bundle);
            } else {
                System.err.println("Error " +e+" getting resource bundle " +bundleName+" bundle = "+bundle);
                e.printStackTrace();
            }
        }
        
        if (cacheResourceBundles) {
            resourceBundleMap.put(bundleName, bundle);
        }
        
        return bundle;

    }


    /** 
     * Method called to initialize the Utilities
     * @param weShouldUseFakeLocalization - whether fake localization is used
     * @param _vendorKeyOverride - The vendor key to override the actual "internalVendorKey"
     */
    public static int initialize(boolean weShouldUseFakeLocalization, String _vendorKeyOverride) {
        // Setting the flag here stops doLocalization from reading it from the "jboss" bundle.
        useFakeLocalization = weShouldUseFakeLocalization;
        vendorKeyOverride = _vendorKeyOverride;
        // Always returns 0.
        return 0;
    }
    /**
     * Retrieve whether the fake localization property is set.
     * @return - Boolean value of this property
     */
    public static Boolean getUseFakeLocalization(){
        try{
            // Get the jboss translation (if there is one)
            ResourceBundle bundle = ResourceBundle.getBundle("jboss");
        String ufl = bundle.getString("useFakeLocalization");
        // Only "true", in any case, yields true; a missing bundle or key yields false.
        return new Boolean(ufl);
        }catch(Exception ml){
            return new Boolean(false);
        }
    }
    
    
    public static String getCobrandedLocalizedString(String bundleName, String keyName) {
     String vendorKey = null;
     String cobrandedString = null;
     
      try{
        // The override, when set, replaces the licensing lookup; the default "TalraNix" key means
        // no cobranding.
        vendorKey = null == vendorKeyOverride ? LicenseCheckFactory.getLicenseCheck().licenseGetBrandingProperty("internalVendorKey", "TalraNix") : vendorKeyOverride;
        if( !"TalraNix".equals(vendorKey) ) {
            // The cobrand resource filename is <vendorKey>.cobrand
            String cobrandedBundleName = vendorKey + COBRAND_KEY_SEPERATOR + COBRANDED_RESOURCE_FILENAME;   
            ResourceBundle rb = null;
            try {
              rb = getBundleFromName(cobrandedBundleName);
            } catch (MissingResourceException mre) {
             // Resource bundle not located. Ignore.
            }                   
            
            if( null != rb) {
              try {
                // The cobranded value is looked up under <bundleName>.<keyName>
                cobrandedString = rb.getObject(bundleName + COBRAND_KEY_SEPERATOR + keyName).toString();
                log.debug("Cobranded String: '" + keyName + "' --> '" + cobrandedString + "'");
              } catch (MissingResourceException mre) {
                // Key not found in resource bundle. Ignore.
              }              
            }            
          }
       } // end try
        catch (AccessControlException ace){
           // A refused branding lookup is reported and yields null, so the caller falls back to
           // the plain bundle.
           System.err.println("AccessControlException getting branding property from LicenseCheck bundleName: "+bundleName+", keyName:"+keyName);
        }
       return cobrandedString;  
    
    }    
}
