/*
 * Hands out one shared LicenseCheck, built on first use and chosen by the client's licensing mode.
 */
package com.talranix.utils.licensing;

import com.talranix.utils.EnvironmentFactory;
import com.talranix.utils.LicenseClientUniqueId;

public class LicenseCheckFactory
{

	static LicenseCheck licenseCheck = null;

	/**
	 * Synchronized lazy creation: the choice is made once, on whether getHonorLicensing() equals
	 * "SUN" exactly, and later mode changes are not seen.
	 */
	public static synchronized LicenseCheck getLicenseCheck()
	{
		if (licenseCheck == null)
		{
			LicenseClientUniqueId uniqueId = EnvironmentFactory.getEnvironment().getLicenseClientUniqueId();
			if("SUN".equals(uniqueId.getHonorLicensing()))
			{
			    licenseCheck = new LicenseAccessHonor();
			}
			else
			{
			    licenseCheck = new LicenseAccess();
			}
		}

		return licenseCheck;
	}

}
