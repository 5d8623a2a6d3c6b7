/*
 * Answers feature-licensing questions from the flags and numbers held by the shared
 * LicensesInfoHonor instance. Most features reduce to licenseHonorIsStorageAuthority, which needs
 * the HONOR_STORAGE_AUTHORITY flag and an unexpired client id. Many module checks combine their
 * own flag with that check through licenseHasAppExplorer. Some checks are also switched off by
 * TalraNixSecurityUtils settings, whatever the license says. Branding properties sit in a static
 * cache shared by every instance: it is filled on first request from a file in the configuration
 * directory, and can be cleared or replaced through the initialize and set methods.
 */
package com.talranix.utils.licensing;

import com.talranix.utils.TalraNixSecurityUtils;
import com.talranix.utils.EnvironmentFactory;
import com.talranix.utils.LicenseClientUniqueId;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;

/**
* Honor version of licensing logic.
* 
*/
public class LicenseAccessHonor implements LicenseCheck
{

	static private Category log = Category.getInstance(LicenseAccessHonor.class);

	private static Properties brandingProperties = null;

	/**
	 * Source of every flag and value read below; the get*ValueForProperty calls take license
	 * property names as keys.
	 */
	private final LicensesInfo licensesInfo = LicensesInfoHonor.getInstance();

	/**
	 * Package-private, so instances are built by LicenseCheckFactory.
	 */
	LicenseAccessHonor()
	{
        
	}

	public long licenseGetDatabaseMaps()
	{
		// Adds the three per-database counts, so values of 2, 0 and 3 give 5.
		long licensedDatabaseMals = licensesInfo.getLongValueForProperty("LICENSE_MAL_ORACLE") +
			licensesInfo.getLongValueForProperty("LICENSE_MAL_SYBASE") +
			licensesInfo.getLongValueForProperty("LICENSE_MAL_SQL_SERVER");
		return licensedDatabaseMals;
	}

	public boolean licenseHonorIsStorageAuthority()
	{
		boolean standardLicense = licensesInfo.getBooleanValueForProperty("HONOR_STORAGE_AUTHORITY");
		// The expiry check runs only when the flag is set, so an unset flag returns false without
		// consulting the environment.
		if(standardLicense)
		{
			LicenseClientUniqueId uniqueId = EnvironmentFactory.getEnvironment().getLicenseClientUniqueId();
			// A set flag with an expired client id still yields false.
			standardLicense =  ! uniqueId.isLicenseExpired();
		}
		return standardLicense;
	}

    public boolean licenseHasStandard()
            
    {
        return licenseHonorIsStorageAuthority();
    }
    
    public boolean licenseHasExchange()
            
    {
    	
        // Both this flag and the storage-authority license must hold; the Oracle, Sybase, SQL
        // Server, file server and UDB checks follow the same pattern.
        return licensesInfo.getBooleanValueForProperty("HONOR_EXCHANGE") && licenseHasAppExplorer();
    }


	public boolean licenseHasNetApp()
	{
		// True needs the NetApp flag plus either every provider being licensed or the NetApp
		// provider flag itself.
		return licensesInfo.getBooleanValueForProperty("HONOR_NETAPP") &&
			(licenseHasAllProviders() || licensesInfo.getBooleanValueForProperty("TALRANIX_NetAppProvider"));
	}

	public boolean licenseHasOracle()
	{
		return licensesInfo.getBooleanValueForProperty("HONOR_DATABASE_ORACLE") && licenseHasAppExplorer();
	}

	public boolean licenseHasSybase()
	{
		return licensesInfo.getBooleanValueForProperty("HONOR_DATABASE_SYBASE") && licenseHasAppExplorer();
	}

	public boolean licenseHasSQLServer()
	{
		return licensesInfo.getBooleanValueForProperty("HONOR_DATABASE_SQL_SERVER") && licenseHasAppExplorer();
	}
	
	public boolean licenseHasFileSRM()
	{
		return licensesInfo.getBooleanValueForProperty("HONOR_FILE_SERVERS") && licenseHasAppExplorer();
	}

	public boolean licenseHasPathProvisioning()
	{
	    // A disabled provisioning switch wins over any license flag; licenseHasProvisioning does
	    // the same.
	    if(TalraNixSecurityUtils.isProvisioningDisabled())
	        return false;
	    return licensesInfo.getBooleanValueForProperty("HONOR_PATH_PROVISIONING");
	}

	public boolean licenseHasAssetManagement()
	{
	    return licensesInfo.getBooleanValueForProperty("HONOR_CHARGEBACK");
	}

	// license for global reporting/enterprise reporting. 
	public boolean licenseHasEnterpriseReporting()
	{
		return licensesInfo.getBooleanValueForProperty("HONOR_GLOBAL_REPORTING");
	}

	public boolean licenseHasEnterprise()
	{
		return licensesInfo.getBooleanValueForProperty("LICENSE_ENTERPRISE_EDITION");
	}

	public boolean licenseHasAppExplorer()
	{
	    return licenseHonorIsStorageAuthority();
	}
   
	public boolean licenseHasMonitoring()
	{
	    return licenseHonorIsStorageAuthority();
	}
    
	public boolean licenseHasReporting()
	{
	    return licenseHonorIsStorageAuthority();
	}
	
	public boolean licenseHasHistoryReports()
	{
	    // Both steps test licenseHonorIsStorageAuthority, so the result is exactly that check; the
	    // same holds for licenseHasReportEmailAndScheduling.
	    if(!licenseHasReporting())
	        return false;
        
	    return licenseHonorIsStorageAuthority();
	}
    
	public boolean licenseHasReportEmailAndScheduling()
	{
	    if(!licenseHasReporting())
	        return false;
	    
	    return licenseHonorIsStorageAuthority();
	}
    
	public boolean licenseHasBusinessTools()
	{
	    // Disabled command execution turns this off whatever the license says;
	    // licenseHasRemoteConsole does the same.
	    if(TalraNixSecurityUtils.isCommandExecutionDisabled())
	        return false;
		return licenseHonorIsStorageAuthority();
	}
    
	public boolean licenseHasPolicyManager()
	{
	    // licenseHasCli also delegates to licenseHonorIsStorageAuthority, so this resolves to that
	    // single check.
	    boolean hasPolicyManager = licenseHonorIsStorageAuthority();
	    if(!hasPolicyManager)
	        return false;
	    
	   return licenseHasCli();
	}
    
	public boolean licenseHasProvisioning()
	{
	    if(TalraNixSecurityUtils.isProvisioningDisabled())
	        return false;
		return licenseHonorIsStorageAuthority();
	}
	
    public boolean licenseHasCli()
    {
        return licenseHonorIsStorageAuthority();
    }

    public boolean licenseHasPerformanceExplorer()
	{
	    return licenseHonorIsStorageAuthority();
	}
    
	public boolean licenseHasProtectionExplorer()            
	            throws Exception
    {
            return licensesInfo.getBooleanValueForProperty("HONOR_PROTECTION_BACKUP");
    }
	
	public boolean licenseHasCapacityViewCapacityChart()
	{
		return licenseHonorIsStorageAuthority();
	}

	public boolean licenseHasCapacityExplorer()
	{
		return licenseHonorIsStorageAuthority();
	}

	public boolean licenseHasMonitoringDownloadHistoricData()
	{
		return licenseHonorIsStorageAuthority();
	}

	public boolean licenseHasApplicationExplorer()
	{
		return licenseHonorIsStorageAuthority();
	}

	public boolean licenseHasRemoteConsole()
	{
	    if(TalraNixSecurityUtils.isCommandExecutionDisabled())
	        return false;
		return licenseHonorIsStorageAuthority();
	}

	public boolean licenseHasAllProviders()
	{
		return licenseHonorIsStorageAuthority();
	}
    public Collection licenseGetLSISafeIds()
    {   
        // Always a fresh empty list, and isSafeIdLicensed below always answers false, so no safe
        // id is licensed under this logic.
        return new ArrayList();
    }

    public boolean isSafeIdLicensed(String safeId)
    {
        return false;
    }

    public boolean licenseHasUDB()
    {
        return licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_UDB") && licenseHasAppExplorer();
    }

    
	public boolean licenseIsLsiPerformanceManager()
	{	
		return licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_LSI_PERFORMANCE_MANAGER");
	}

	public boolean measureMaps()
	{
		// Reports false when no licenses are loaded at all or when the hidden LSI performance
		// manager flag is set, and true otherwise.
		Map allLicenses = licensesInfo.getAllLicenses();
		if (allLicenses.size() == 0)
			return false;

		if (licenseIsLsiPerformanceManager())
			return false;
		return true;
	}
    
    public boolean licenseHasDatabases()
    {
    		// Only Oracle, Sybase and UDB count here, and each of them already requires the
    		// storage-authority license.
    		return licenseHasOracle() || licenseHasSybase() || licenseHasUDB();
    }
   
    public double licenseGetFSRMSizeTB()
    {
            double fsrmSizeTb = licensesInfo.getDoubleValueForProperty("LICENSE_FSRM_SIZE_TB");
            return fsrmSizeTb;
    }

	public boolean licenseHasAdminOnlySecurity()
	{
		return licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_ADMIN_ONLY_SECURITY");
	}

	public String licenseGetBrandingFilenameForLastImportedLicense()
	{
		// The name is built from getHonorLicensing, so a value of "X" gives
		// "X_branding.properties", which the static loader looks up in the configuration
		// directory.
		String honor = EnvironmentFactory.getEnvironment().getLicenseClientUniqueId().getHonorLicensing();
		
		String filename = honor + "_branding.properties";
		return filename;
	}

	public void licenseInitializeBrandingProperties()
	{
		// Clearing the shared cache forces the next licenseGetBrandingProperties call to reload
		// the file.
		brandingProperties = null;
	}

	public Properties licenseGetBrandingProperties()
	{
		// Lazy load: when the file is missing or unreadable the loader returns null, the cache
		// stays null and each later call tries again.
		if (brandingProperties != null)
		{
			return brandingProperties;
		}
		String filename = licenseGetBrandingFilenameForLastImportedLicense();
		brandingProperties = licenseGetBrandingProperties(filename);
		return brandingProperties;
	}

	 public void licenseSetBrandingProperties(Properties newProperties)
	 {
	 	// The cache is static, so this replaces the branding seen by every instance.
	 	brandingProperties = newProperties;
	 }

	public static  Properties licenseGetBrandingProperties(String brandingFileName)
	{
		Properties tempBrandingProperties = null;
		String pathname = null;
		try
		{
			// The file name is appended directly to getConfDirectory with no separator added.
			pathname = EnvironmentFactory.getEnvironment().getConfDirectory() + brandingFileName;
			log.info("Loading branding properties file " + pathname);
			File file = new File(pathname);
			// A missing file or a directory yields null rather than an empty Properties object;
			// any exception while loading is logged and also yields null.
			if (file.exists() && !file.isDirectory())
			{
				tempBrandingProperties = new Properties();
				tempBrandingProperties.load(new FileInputStream(file));
			} else
			{
				log.error("Could not find branding properties file: " + pathname);
			}
		} catch (Exception e)
		{
			log.error(e, e);
		}
		return tempBrandingProperties;
	}

	public String licenseGetBrandingProperty(String key, String def)
	{
		try
		{
			// Returns def when no branding file could be loaded or when the key is absent.
			Properties brandingProperties = licenseGetBrandingProperties();
			if (brandingProperties == null)
			{
				return def;
			}
			return brandingProperties.getProperty(key, def);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (brandingProperties == null)
		{
			log.info("Could not find the branding properties file");
		} else
		{
			log.info("Could not find the property " + key + " in the  branding properties file");
		}
		return def;
	}

    public boolean licenseHasProviderEnabled(String providerName)
    {
		// The two NetApp provider names are always decided by licenseHasNetApp, even when all
		// providers are licensed, so the NetApp flag is still required for them.
		if ("TALRANIX_NetAppProvider".equals(providerName) ||
				"TALRANIX_NetAppFilerProvider".equals(providerName))
			return licenseHasNetApp();
		if(licenseHasAllProviders())
		{
		    return true;
		}
    	// Any other name is looked up directly as a license property; a provider whose property
    	// reads true is enabled even without the storage-authority license.
    	boolean booleanValueForProperty = licensesInfo.getBooleanValueForProperty(providerName);
    	return booleanValueForProperty;
    }

}
