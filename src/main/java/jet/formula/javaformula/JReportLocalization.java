package jet.formula.javaformula;

import com.talranix.localization.LocalizationUtilities;
import com.talranix.utils.I18N;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.regex.Pattern;

import jet.connect.DbChar;
import jet.connect.DbValue;
import jet.formula.fStrArray;

/**
 * Localization, currency and number formatting methods for JReport formulas.
 */
public class JReportLocalization {

	/**
	 * Every localize method looks keys up in this bundle.
	 */
	String bundleName = "JReport";
    String encoding = "8859_1";

	
    public JReportLocalization(){   // no-op constructor
    }
    

	/** 
     * Localizes the incoming localization key using the locale 
     * of the system.
     * 
     * @param propertyName
     * @return the localized string
	 * @throws UnsupportedEncodingException 
     * @throws MissingResourceException if key does not exist in resource bundles.
     */
    public DbChar localize( DbChar propertyName ) throws UnsupportedEncodingException{

		String propertyString = propertyName.value;
		
		// Make an attempt to localize the incoming string using the default bundle
		// If the property is not found, a MissingResourceException is thrown below.
		String propertyValue = LocalizationUtilities.localize(bundleName, propertyString);
		// Re-decodes the default-charset bytes as ISO-8859-1, one char per byte; under a UTF-8
		// default, "é" becomes two characters.
		return new DbChar(new String(propertyValue.getBytes(), encoding));
	}
	
	/**
     * Localizes the incoming localization key using the locale 
     * of the system.
     * 
     * @param propertyName
     * @param param the dynamic parm we need to insert
     * @return the localized string
	 * @throws UnsupportedEncodingException 
     * @throws MissingResourceException if key does not exist in resource bundles.
     */
	public DbChar localize( DbChar propertyName, DbChar param ) throws UnsupportedEncodingException{

		// The reverse conversion: encode as ISO-8859-1, then decode with the platform default
		// charset.
		String paramString = new String(param.value.getBytes(encoding));
		
		String propertyString = propertyName.value;
		
		// Make an attempt to localize the incoming string using the default bundle
		// If the property is not found, a MissingResourceException is thrown below.
		String propertyValue = LocalizationUtilities.localize(bundleName, propertyString, paramString);
		return new DbChar(new String(propertyValue.getBytes(), encoding));
		
	}
	
	
    /**
     * Localize  
     * 
     * @param propertyName resource key 
     * @param params array of dynamic parms
     * @return the localized string
	 * @throws UnsupportedEncodingException 
     * @throws MissingResourceException if key does not exist in resource bundles.
     */
	public DbChar localize( DbChar propertyName, fStrArray params ) throws UnsupportedEncodingException{

		String propertyString = propertyName.value;
		
		DbValue[] paramValue = params.value;
		String[] paramString = new String[paramValue.length];
		for (int i=0; i<paramValue.length; i++) {
			// Each parameter goes through toString before being re-encoded like the
			// single-parameter case.
			paramString[i] = new String(paramValue[i].toString().getBytes(encoding));
		}
		// Make an attempt to localize the incoming string using the default bundle
		// If the property is not found, a MissingResourceException is thrown below.
		String propertyValue = LocalizationUtilities.localize(bundleName, propertyString, paramString);
		return new DbChar(new String(propertyValue.getBytes(), encoding));
	}
	
	public DbChar localizeCurrency(DbChar amount) throws UnsupportedEncodingException {

		String paramAmount = new String(amount.value.getBytes(encoding));

		// anything other than digits, dots and commas becomes 0
		Pattern p = Pattern.compile("[0-9.,]+");  // Legal numbers

		// matches() needs the whole string to be digits, dots and commas, so "", "-5" or "12 USD"
		// become "0".
		if (!p.matcher(paramAmount).matches()) {
			paramAmount = "0";
		}
		// need to remove any commas
		paramAmount = paramAmount.replaceAll(",","");
		String propertyValue = I18N.formatCurrency(paramAmount);
		return new DbChar(new String(propertyValue.getBytes(), encoding));
	}
	
	
	/**
	 * Always two fraction digits, e.g. "1,234.5" formats as "1,234.50" in a US locale. "." alone
	 * passes the pattern but is not a valid double, so it formats as zero.
	 */
	public DbChar localizeNumber( DbChar number) throws UnsupportedEncodingException {
		String figure = new String(number.value.getBytes(encoding));
		
		Pattern p = Pattern.compile("[0-9.,]+");  // Legal numbers
		if (!p.matcher(figure).matches()) {
			figure = "0";
		}
		// need to remove any commas
		figure = figure.replaceAll(",","");
		NumberFormat formatter = NumberFormat.getInstance(I18N.getCurrentLocale());
		formatter.setMinimumFractionDigits(2);
		formatter.setMaximumFractionDigits(2);
		String formattedNumber = new String();
		// A non-DecimalFormat formatter leaves the result empty.
		if (formatter instanceof java.text.DecimalFormat) {
			try {
				formattedNumber = ((java.text.DecimalFormat) formatter).format(new Double(String.valueOf(figure)));
			} catch (NumberFormatException e) {
				formattedNumber = ((java.text.DecimalFormat) formatter).format(0d);
			}
		}
		
		// This is for French non-breaking whitespace
		char[] frenchWhiteSpace = new char[1];
		// Char 160 is the no-break space some locales, such as French, use for grouping; it is
		// swapped for a plain space.
		frenchWhiteSpace[0] = (char) 160;
		formattedNumber = formattedNumber.replaceAll(new String(frenchWhiteSpace) , " ");

		return new DbChar(new String(formattedNumber));	
	}
	
	public DbChar localizeNumberWithUnit(DbChar unit, DbChar number) throws UnsupportedEncodingException {
		// The formatted number becomes the single {0} argument of the message named by unit.
		return localize(unit, localizeNumber(number));
	}
	
}
