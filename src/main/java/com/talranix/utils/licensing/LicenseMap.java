package com.talranix.utils.licensing;

import java.util.HashMap;

/**
 * The properties of one licence file, name to value, as read by LicenseCommon.
 */
public class LicenseMap extends HashMap
{
}
