package com.talranix.utils.licensing;

import java.util.Collection;
import java.util.Properties;

/**
 * Licence gates and branding of the installed licences; LicenseCheckFactory hands out the
 * implementation (LicenseAccess, or LicenseAccessHonor for honor-system installs).
 */
public interface LicenseCheck
{
	String licenseGetBrandingProperty(String key, String def);

	Properties licenseGetBrandingProperties();

	String licenseGetBrandingFilenameForLastImportedLicense();

	void licenseInitializeBrandingProperties();

	void licenseSetBrandingProperties(Properties newProperties);

	Collection licenseGetLSISafeIds();

	boolean isSafeIdLicensed(String safeId);

	boolean licenseHasAdminOnlySecurity();

	boolean licenseHasAllProviders();

	boolean licenseHasAppExplorer();

	boolean licenseHasApplicationExplorer();

	boolean licenseHasAssetManagement();

	boolean licenseHasBusinessTools();

	boolean licenseHasCapacityExplorer();

	boolean licenseHasCapacityViewCapacityChart();

	boolean licenseHasCli();

	boolean licenseHasDatabases();

	boolean licenseHasEnterprise();

	boolean licenseHasEnterpriseReporting();

	boolean licenseHasExchange();

	boolean licenseHasFileSRM();

	boolean licenseHasHistoryReports();

	boolean licenseHasMonitoring();

	boolean licenseHasMonitoringDownloadHistoricData();

	boolean licenseHasOracle();

	boolean licenseHasPathProvisioning();

	boolean licenseHasPerformanceExplorer();

	boolean licenseHasPolicyManager();

	boolean licenseHasProtectionExplorer() throws Exception;

	boolean licenseHasProviderEnabled(String providerName);

	boolean licenseHasProvisioning();

	boolean licenseHasRemoteConsole();

	boolean licenseHasReportEmailAndScheduling();

	boolean licenseHasReporting();

	boolean licenseHasSQLServer();

	boolean licenseHasStandard();

	boolean licenseHasSybase();

	boolean licenseHasUDB();

	boolean licenseIsLsiPerformanceManager();

	boolean measureMaps();

	double licenseGetFSRMSizeTB();

	long licenseGetDatabaseMaps();
}
