package com.talranix.wbemext.apps.mofDumper;

import java.util.regex.Pattern;

public class GlobCompiler
{
    public static Pattern compileGlob(String glob)
    {
	glob = ConvertGlobToRegex(glob);
	return Pattern.compile(glob);
    }

    public static Pattern compileGlob(String glob, int flags)
    {
	glob = ConvertGlobToRegex(glob);
	return Pattern.compile(glob, flags);
    }	

    /**
     * Escaping runs before '?' and '*' are replaced, so the inserted '.' stays a wildcard. "cim_*"
     * becomes "^cim\_.*$", and the whole input must match.
     */
    private static String ConvertGlobToRegex(String glob)
    {
	// convert meta characters to literals
	glob = glob.replaceAll("([.=<>+_\\-])", "\\\\$1");

	// convert match any glob to regex
	glob = glob.replace('?', '.');
	glob = glob.replaceAll("\\*", ".*");

	// match start and end of input
	glob = "^" + glob + "$";

	return glob;
    }

    /**
     * Only '*' and '?' count as glob metacharacters.
     */
    public static boolean containsMetacharacters(String glob)
    {
	return glob.indexOf("*") >= 0
	    || glob.indexOf("?") >= 0;
    }
}
