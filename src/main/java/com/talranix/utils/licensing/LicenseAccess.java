/*
 * Answers feature-license questions by reading named properties from the shared LicensesInfo
 * instance, and loads branding properties for the last imported license from the configuration
 * directory. Many checks join a feature flag with a prerequisite: the database and Exchange checks
 * need the application explorer, history and scheduled reports need reporting, and the policy
 * manager needs the CLI flag. Some features also return false whenever TalraNixSecurityUtils
 * disables command execution or provisioning. Branding properties are cached in static fields
 * shared by every instance: the first lookup tries once to load the file, and
 * licenseInitializeBrandingProperties clears the cache so the next lookup reloads it.
 */
package com.talranix.utils.licensing;

import com.talranix.utils.TalraNixSecurityUtils;
import com.talranix.utils.EnvironmentFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Category;

public class LicenseAccess implements LicenseCheck
{
    private static Category log = Category.getInstance(
            LicenseAccess.class);

    /**
     * Static cache shared by all instances; null means nothing has been loaded or set yet.
     */
    private static Properties brandingProperties = null;
    /**
     * True until the first load attempt, then false even if loading failed;
     * licenseInitializeBrandingProperties sets it back to true.
     */
    private static boolean tryToLoadBrandingPropertiesFile = true;
    
    private final LicensesInfo licensesInfo = LicensesInfo.getInstance();

    /**
     * Package-private, so only code in this package can create instances.
     */
    LicenseAccess()
    {
    }

    public boolean licenseIsLsiPerformanceManager()
    {
        return licensesInfo
                .getBooleanValueForProperty("LICENSE_HIDDEN_LSI_PERFORMANCE_MANAGER");
    }

    /**
     * True only when at least one license is recorded and the hidden performance manager flag is
     * off; for example, two licenses with that flag set give false.
     */
    public boolean measureMaps()
    {
        // There must be at least one license valid for a date before or the
        Map allLicenses = licensesInfo.getAllLicenses();
        // current date, in order to say that there is one without
        // reinstallation.
        int size = allLicenses.size();
        if (size == 0)
            return false;
        if (licenseIsLsiPerformanceManager())
            return false;

        return true;
    }

    public boolean licenseHasAssetManagement()
    {
        return licensesInfo
                .getBooleanValueForProperty("LICENSE_HIDDEN_ASSET_MANAGEMENT");
    }

    /**
     * The application explorer is a prerequisite; after that, either the Oracle flag or the
     * all-providers flag is enough.
     */
    public boolean licenseHasOracle()
    {
        if (!licenseHasAppExplorer())
            return false;
        return licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_ORACLE")
                || licenseHasAllProviders();
    }

    public boolean licenseHasSybase()
    {
        if (!licenseHasAppExplorer())
            return false;
        return licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_SYBASE")
                || licenseHasAllProviders();
    }

    /**
     * Same gate as the other database checks, but licenseHasDatabases does not include SQL Server.
     */
    public boolean licenseHasSQLServer()
    {
        if (!licenseHasAppExplorer())
            return false;
        return licensesInfo
                .getBooleanValueForProperty("LICENSE_HIDDEN_SQL_SERVER")
                || licenseHasAllProviders();
    }

    public boolean licenseHasUDB()
    {
        if (!licenseHasAppExplorer())
            return false;
        return licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_UDB")
                || licenseHasAllProviders();
    }

    /**
     * Only Oracle, Sybase or UDB count here, each with its own application explorer gate.
     */
    public boolean licenseHasDatabases()
    {
        return licenseHasOracle() || licenseHasSybase() || licenseHasUDB();
    }

    public boolean licenseHasExchange()
    {
        return licensesInfo
                .getBooleanValueForProperty("LICENSE_HIDDEN_EXCHANGE")
                && licenseHasAppExplorer();
    }

    /**
     * Both the hidden application explorer flag and the combination flag must be true, while
     * licenseHasApplicationExplorer checks the first flag alone.
     */
    public boolean licenseHasAppExplorer()
    {
        return licensesInfo
                .getBooleanValueForProperty("LICENSE_HIDDEN_APPLICATION_EXPLORER") 
                    && licensesInfo.getBooleanValueForProperty("LICENSE_COMBINATION_APP_EXPLORER");
    }
    
    public double licenseGetFSRMSizeTB()
    {
        double fsrmSizeTb = licensesInfo.getDoubleValueForProperty( "LICENSE_FSRM_SIZE_TB");
        
        return fsrmSizeTb;
    }

    public boolean licenseHasFileSRM()
    {
        // All three must hold: the file SRM flag, its hidden flag and the application explorer.
        return licensesInfo
                .getBooleanValueForProperty("LICENSE_FILE_SRM")
                && licensesInfo
                        .getBooleanValueForProperty("LICENSE_HIDDEN_FILE_SRM")
                && licenseHasAppExplorer();
    }

    
    public boolean licenseHasMonitoring()
    {
        return licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_MONITORING");
    }

    public boolean licenseHasReporting()
    {
        // Inverted: reporting is licensed unless the hidden block reporting flag reads true.
        return !
                licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_BLOCK_REPORTING");
    }

    public boolean licenseHasEnterpriseReporting()
    {
        return licensesInfo.getBooleanValueForProperty("LICENSE_ENTERPRISE_REPORTING");
    }

    public boolean licenseHasHistoryReports()
    {
        if (!licenseHasReporting())
            return false;
        return licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_HISTORY_REPORTS");
    }
    
    public boolean licenseHasReportEmailAndScheduling()
    {
        if (!licenseHasReporting())
            return false;
        return licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_REPORT_EMAIL_AND_SCHEDULING");
    }

    public boolean licenseHasBusinessTools()
    {
        // A disabled command execution setting overrides the license, so the flag is not even
        // read.
        if (TalraNixSecurityUtils.isCommandExecutionDisabled())
            return false;
        return licensesInfo
                .getBooleanValueForProperty("LICENSE_HIDDEN_BUSINESS_TOOLS");
    }
    
    public boolean licenseHasAdminOnlySecurity()
    {
        return licensesInfo
                .getBooleanValueForProperty("LICENSE_HIDDEN_ADMIN_ONLY_SECURITY");
    }

    public boolean licenseHasPolicyManager()
    {
        // The policy manager also needs the CLI flag; with the policy flag true and the CLI flag
        // false the result is false.
        boolean hasPolicyManager = licensesInfo
                .getBooleanValueForProperty("LICENSE_HIDDEN_POLICY_MANAGER");
        if (!hasPolicyManager)
            return false;
        return licenseHasCli();
    }

    public boolean licenseHasProvisioning()
    {
        // Disabled provisioning wins over the license flag; path provisioning below uses the same
        // gate.
        if (TalraNixSecurityUtils.isProvisioningDisabled())
            return false;
        return licensesInfo
                .getBooleanValueForProperty("LICENSE_HIDDEN_PROVISIONING");
    }
    
    public boolean licenseHasPathProvisioning()
    {
        if (TalraNixSecurityUtils.isProvisioningDisabled()) {
            return false;
        }
        
        return licensesInfo
                .getBooleanValueForProperty("LICENSE_HIDDEN_PATH_PROVISIONING");
    }

    public boolean licenseHasCli()
    {
        return licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_CLI_API");
    }

    public boolean licenseHasPerformanceExplorer()
    {
        boolean eval = licensesInfo
                .getBooleanValueForProperty("LICENSE_HIDDEN_PERFORMANCE_VIEW_FOR_SYS_EXP");
        return eval;
    }

    public boolean licenseHasProtectionExplorer() throws Exception
    {

         boolean result = licensesInfo.getBooleanValueForProperty("LICENSE_PROTECTION_EXPLORER");
        return result;
    }

    public boolean licenseHasCapacityViewCapacityChart()
    {
        boolean pretectorChart = 
            licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_CAPACITY_VIEW_CAPACITY_CHART"); 
        return pretectorChart;        
    }
    
    public boolean licenseHasCapacityExplorer()
    {
        boolean result = licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_CAPACITY_VIEW_CAPACITY_DATA"); 
        return result;
    }

    public boolean licenseHasMonitoringDownloadHistoricData()
    {
        boolean result = licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_MONITORING_DOWNLOAD_HISTORIC_DATA");
        return result;
    }
    
    public boolean licenseHasApplicationExplorer()
    {
         boolean result = licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_APPLICATION_EXPLORER");
        return result;    
    }

    public boolean licenseHasRemoteConsole()
    {
        // Gated on command execution like business tools.
        if (TalraNixSecurityUtils.isCommandExecutionDisabled())
            return false;
        return licensesInfo.getBooleanValueForProperty("LICENSE_HIDDEN_REMOTE_CONSOLE");
    }

    public boolean licenseHasAllProviders()
    {
        return licensesInfo.getBooleanValueForProperty(
                "LICENSE_ALL_PROVIDERS");
    }

    /**
     * Returns null when the property is missing or the lookup throws; a value that is not a String
     * fails the cast, which the catch also turns into null.
     */
    public String licenseGetBrandingFilenameForLastImportedLicense()
    {
        try
        {
            Object o = licensesInfo.getValueForProperty("LICENSE_BRANDING_INFO");
            if (o == null)
                return null;
            return (String) o;
        } catch (Exception e)
        {
            log.info("Could not find the branding information in the license.");
            return null;
        }
    }

    public Collection licenseGetLSISafeIds()
    {
        Object o = licensesInfo.getValueForProperty("LICENSE_LSI_SAFEIDS");
        if (o == null)
        {
            return new ArrayList();
        }
        // The value is trimmed and then split on underscores; for example, "12_34" gives ["12",
        // "34"]. A missing or blank value gives an empty ArrayList. The Arrays.asList result is
        // fixed-size, so callers cannot add to it or remove from it.
        String safeIds = ((String) o).trim();
        if (safeIds.length() == 0)
            return new ArrayList();
        String[] safeIdsArray = safeIds.split("_");
        List list = Arrays.asList(safeIdsArray);
        return list;
    }

    /**
     * License ids are separated by underscore characters. Split the license and
     * see if the id is licensed.
     */
    public boolean isSafeIdLicensed(String safeId)
    {

        Collection ids = licenseGetLSISafeIds();
        // Exact, case-sensitive match against the split pieces; with "12_34", "1" is not licensed.
        return ids.contains(safeId);
    }

    /**
     * Clear branding information so that it can be loaded from another source.
     */
    public void licenseInitializeBrandingProperties()
    {
        brandingProperties = null;
        tryToLoadBrandingPropertiesFile = true;
    }

    /**
     * get the branding properties for the last license imported.
     */
    public Properties licenseGetBrandingProperties()
    {
        // A cached value wins; if a load was already tried, null is returned without touching
        // disk; otherwise one load is attempted.
        if (brandingProperties != null)
            return brandingProperties;
        if (!tryToLoadBrandingPropertiesFile)
            return null;
        String filename = licenseGetBrandingFilenameForLastImportedLicense();
        brandingProperties = licenseGetBrandingProperties(filename);
        // Set even when the load returned null, so a missing file is looked for only once until
        // licenseInitializeBrandingProperties is called.
        tryToLoadBrandingPropertiesFile = false; // if the attempt to load it
        // fails, do not try again
        // next time...
        return brandingProperties;
    }

    /**
     * Set the branding properties to use a properties file that is not the
     * default one from CONF_DIR.
     * 
     * @param newProperties
     *            properties objects that uses a different branding properties
     *            file.
     */
    public void licenseSetBrandingProperties(Properties newProperties)
    {
        // Replaces the cache but leaves tryToLoadBrandingPropertiesFile unchanged.
        brandingProperties = newProperties;
    }

    public static Properties licenseGetBrandingProperties(
            String brandingFileName)
    {
        if (brandingFileName == null)
            return null;
        Properties tempBrandingProperties = null;
        String pathname = null;
        try
        {
            // The file name is appended directly to the configuration directory string, with no
            // separator inserted.
            pathname = EnvironmentFactory.getEnvironment()
                .getConfDirectory()
                    + brandingFileName;
            File f = new File(pathname);
            if (!f.exists() || f.isDirectory())
            {

                log
                        .error("Could not find branding properties file: \""
                                + brandingFileName + "\""
                                + " in the folder " + pathname);
            } else
            {
                tempBrandingProperties = new Properties();
                tempBrandingProperties.load(new FileInputStream(f));
            }
            // Was a different file chosen by this file?
            String redirectFile = tempBrandingProperties.getProperty("BRANDING_FILE_REDIRECT");
            // A non-empty BRANDING_FILE_REDIRECT makes the method load the named file instead and
            // return its result; for example, a.properties redirecting to b.properties returns b's
            // properties. Redirects can chain through several files.
            if (redirectFile!=null && redirectFile.length()>0)
            {
                log.info("Redirecting branding file from "+brandingFileName+" to "+redirectFile);
                return licenseGetBrandingProperties(redirectFile);
            }
            return tempBrandingProperties;
        } catch (Exception e)
        {
            // On any exception it logs and returns whatever was loaded before the failure, which
            // may be null.
            log.error(e, e);
            return tempBrandingProperties;
        }
    }

    /**
     * Get a property goven a key. if the property or the key does not exist,
     * return def (default value).
     */
    public String licenseGetBrandingProperty(String key, String def)
    {
        Properties brandingProperties;
        try
        {
            // Goes through the cached no-argument overload, so repeated lookups do not reread the
            // file.
            brandingProperties = licenseGetBrandingProperties();
            if (brandingProperties == null)
                return def;
            return brandingProperties.getProperty(key, def);
        } catch (Exception e)
        {
            e.printStackTrace();
            // Checks the static cache, not the local variable of the same name.
            if (LicenseAccess.brandingProperties == null)
            {
                log.info("Could not find the branding properties file");
            } else
            {
                log.info("Could not find the property " + key
                        + " in the  branding properties file");
            }
            return def;
        }
    }

    public boolean licenseHasNetAppProvider()
    {
        boolean result = licenseHasProviderEnabled("TALRANIX_NetAppProvider");

        return result;
    }

    
    public boolean licenseHasProviderEnabled(String providerName)
    {
        // The all-providers flag grants every provider before any name is looked at.
        if (licenseHasAllProviders())
            return true;
        // the filer provider is licensed under the NetApp provider name
        if (providerName.equals("TALRANIX_NetAppFilerProvider"))
            providerName = "TALRANIX_NetAppProvider";

        boolean b = 
        	licensesInfo.getBooleanValueForProperty(providerName);
        return b;

    }

    public boolean licenseHasEnterprise()
    {
        return licensesInfo
                .getBooleanValueForProperty("LICENSE_ENTERPRISE_EDITION");
    }

    public boolean licenseHasStandard()
    {
        return licensesInfo
                .getBooleanValueForProperty("LICENSE_STANDARD_EDITION");
    }

    public long licenseGetDatabaseMaps()
    {
        // Adds the Oracle and database counts; a property that is absent contributes whatever
        // getLongValueForProperty returns for it.
        long licensedDatabaseMals = licensesInfo.getLongValueForProperty("LICENSE_MAL_ORACLE")
                + licensesInfo.getLongValueForProperty("LICENSE_MAL_DATABASE");
        return licensedDatabaseMals;
    }
}
