/*
 * Calls each formula method once with fixed DbChar arguments and prints each result as one
 * name=value line.
 */
package jet.formula.javaformula;

import com.talranix.localization.LocalizationUtilities;

import jet.connect.DbChar;
import jet.connect.DbValue;
import jet.formula.fStrArray;

/**
 * Run in a child JVM by JReportLocalizationTest, with the JReport bundles on its class path:
 * calls the formula methods the way the report host does (a new JReportLocalization, DbChar
 * arguments) and prints each result. The argument is the vendor key.
 */
public class JReportProbe {

	public static void main(String[] args) throws Exception {
		// Initialized with args[0], the vendor key, before any formula call.
		LocalizationUtilities.initialize(false, args[0]);
		JReportLocalization formulas = new JReportLocalization();
		print("title", formulas.localize(new DbChar("reportTitle")));
		print("host", formulas.localize(new DbChar("hostLabel"), new DbChar("srv1")));
		fStrArray pages = new fStrArray();
		// pages holds the values for {0} and {1} of pageOf, which gives "Page 2 of 7".
		pages.value = new DbValue[] { new DbChar("2"), new DbChar("7") };
		print("pages", formulas.localize(new DbChar("pageOf"), pages));
		print("size", formulas.localizeNumberWithUnit(new DbChar("sizeGB"), new DbChar("1234.5")));
		// Grouping commas are accepted: "1,234.5" prints as "$1,234.50".
		print("cost", formulas.localizeCurrency(new DbChar("1,234.5")));
		print("badCost", formulas.localizeCurrency(new DbChar("12 USD")));
	}

	private static void print(String name, DbChar value) {
		// The test reads this output back as a properties file, one line per result.
		System.out.println(name + "=" + value.value);
	}
}
