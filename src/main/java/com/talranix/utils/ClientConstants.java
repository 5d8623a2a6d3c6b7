/*
 * Builds the fixed query-string URLs that point at servlet.html, holds the names of context
 * variables and layout elements, and exposes localized tab titles. The URL constants are assembled
 * only from other constant strings, so they are compile-time constants that the compiler copies
 * into every class using them; after changing one, recompile its users. Most URL constants end
 * with "=" so a caller appends a value, e.g. servletPageWithAction + "Reports" gives
 * "servlet.html?page=Reports". The tab titles are not compile-time constants: they are computed
 * once, when the interface is first initialized, and never recomputed.
 */
package com.talranix.utils;

import com.talranix.localization.LocalizationUtilities;

/**
 * An interface defining client-side constants.
 **/

public interface ClientConstants {

  /**
   * Absolute path from the web root, unlike the relative servletPage used by the URLs below.
   */
  public final static String talranixServerErrorRedirectPage = "/talranix/talranix_server_error.html";

  /**
   * These parameter names are the building blocks of every URL below, so renaming one changes all
   * URLs derived from it.
   */
  public final static String servletPage = "servlet.html";
  public final static String pageVerb = "page";
  public final static String subpageVerb = "subpage";
  public final static String stepVerb = "Step";
  public final static String tabVerb = "tabName";


  public final static String servletPageWithAction = servletPage + "?" + pageVerb +"=";
  
  /**
   * Same as servletPageWithAction + "Home", with the value already appended.
   */
  public final static String servletPageWithDefaultAction = servletPage + "?" + pageVerb +"=Home";


  /**
   * Caller appends the subpage name, e.g. + "Users" gives
   * "servlet.html?page=ConfigurationFramework&subpage=Users".
   */
  public final static String configurationServletPageWithSubpage = servletPage + "?" + pageVerb + "=ConfigurationFramework" + "&" + subpageVerb + "=";

  /**
   * Step is fixed at 1 here, so a caller only appends the subpage, e.g.
   * "servlet.html?page=DiscoverySetup&Step=1&subpage=".
   */
  public final static String discoverySetupServletPageWithSubpage = servletPage + "?" + pageVerb + "=DiscoverySetup" + "&" + stepVerb + "=1" + "&" + subpageVerb + "=";

  /**
   * Here the caller supplies the step number itself, e.g. + "2" gives
   * "servlet.html?page=DiscoverySetup&Step=2".
   */
  public final static String discoverySetupServletPageWithStep = servletPage + "?" + pageVerb + "=DiscoverySetup" + "&" + stepVerb + "=";

  public final static String discoverySetupServletPageWithTabName = servletPage + "?" + pageVerb + "=DiscoverySetup" + "&" + stepVerb + "=1" + "&" + tabVerb + "=";

  public final static String elementIdParam = "elementId";
  public final static String objectIdParam = "objectId";
  public final static String provisioningElementIdParam = "provisioningElementId";
  /**
   * Three ways to open the properties page: by elementId, by objectId, or through the
   * ElementPropertiesForTree page. Each ends with "=" awaiting the id value.
   */
  public final static String elementPropertiesServletPage = servletPage + "?" + pageVerb + "=ElementProperties" + "&" + elementIdParam + "=";
  public final static String elementPropertiesServletPageWithOID = servletPage + "?" + pageVerb + "=ElementProperties" + "&" + objectIdParam + "=";
  public final static String elementPropertiesForTreeServletPage = servletPage + "?" + pageVerb + "=ElementPropertiesForTree" + "&" + elementIdParam + "=";

  /**
   * Complete URL with nothing to append.
   */
  public final static String userSettingServletPage = servletPage + "?" + pageVerb + "=userSettings";

  /**
   * Each title is looked up through LocalizationUtilities.localize with a bundle name and a key.
   * The lookup runs during interface initialization, so any class that reads one of these fields
   * triggers all of the lookups.
   */
  public final static String propertyTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "propertyTabTitle");
  public final static String eventTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "eventTabTitle");
  public final static String topologyTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "topologyTabTitle");
  public final static String assetManagementTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "assetManagementTabTitle");
  public final static String statisticsCollectionTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "statisticsCollectionTabTitle");
  public final static String monitoringTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "monitoringTabTitle");
  public final static String navigationTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "navigationTabTitle");
  public final static String provisioningTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "provisioningTabTitle");
  public final static String policiesTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "policiesTabTitle");

  public final static String volumesTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "volumesTabTitle");
  public final static String extensionsTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "extensionsTabTitle");
  public final static String agingTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "agingTabTitle");
  /**
   * Drawn from a different bundle and key ("FSRMWeb", "Sizes") than the naming pattern of the
   * titles above.
   */
  public final static String sizeGroupTabTitle = LocalizationUtilities.localize("FSRMWeb", "Sizes");
  
  /**
   * The scan titles come from two different bundles, "Configuration" and "FSRMWeb".
   */
  public final static String scanStatusTabTitle = LocalizationUtilities.localize("Configuration", "ScanStatusTabTitle");
  public final static String scanScheduleTabTitle = LocalizationUtilities.localize("FSRMWeb", "ScanSchedule");

  public final static String usersTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "usersTabTitle");
  public final static String groupsTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "groupsTabTitle");
  public final static String sidsTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "sidsTabTitle");
  public final static String fileSystemInfoTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "fileSystemInfoTabTitle");
  public final static String directoryStructureTabTitle = LocalizationUtilities.localize("FSRMJavaStrings", "DirectoryStructure");

  /**
   * The name of a context variable that a page uses
   * to specify the error text for an error handler to
   * process.
   **/
  public final static String errorTextVariableName = "ErrorText";
  
  /**
   * The name of a context variable that a page uses
   * to specify that it is not using the common framework.
   **/
  public final static String dontUseFrameworkVariableName = "dontUseFramework";

  /**
   * The name of a context variable that a page uses
   * to specify the text, type and action, of a navigation button
   * that is part of the common framework.
   **/
  public final static String navigationButtonContextVariable = "navigationButton";

  /**
   * Interface fields are implicitly public static final, so these layout element names are
   * constants just like the fields declared with those modifiers.
   */
  public final String TOPOLOGY_LAYOUT_ELEMENT = "TopologyLayout";

  public final String BACKUP_LAYOUT_ELEMENT = "BackupLayout";

  public final String BACKUP_SUMMARY_ELEMENT = "BackupSummary";

  public final String BACKUP_SETTINGS_ELEMENT =
    "BackupSettings";
}
