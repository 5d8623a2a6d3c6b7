package com.talranix.localization;

/**
 * Maps a language and country pair to a CJK PDF encoding and font. Pairs not in the table leave
 * both null and report false.
 */
public class PDFEncodingFilter {
    /**
     * <p>This class determines if the string is in an asian locale.
     * And what encoding and font to use to create PDF document.</p><p> 
     * We use the ISO 3166 Country Codes for the country parameter
     * and the ISO 639 Language Code for the language parameter.
     */
    private String language;
    private String country;
    private String encoding;
    private String font;
    private boolean isAsianLocale;

    public PDFEncodingFilter() {
        this.language = System.getProperty("user.language");
        this.country = System.getProperty("user.country");
        isAsianLocale = setEncodingAndFont(language,country);    
    }

    public PDFEncodingFilter(String language, String country) {
        this.language = language;
        this.country = country;
        isAsianLocale = setEncodingAndFont(language,country);    
    }
    
    /**
     * This compares the field this.language with the language parameter. Both constructors assign
     * the field before calling, so the two hold the same value. Matching is exact and
     * case-sensitive, and a null language or country never matches.
     */
    private boolean setEncodingAndFont(String language, String country) {
        for(int i = 0; i < localeMapping.length; i++ ) {
            if (localeMapping[i][0].equals(this.language) &&
                localeMapping[i][1].equals(country)) {
                encoding = localeMapping[i][2];
                font = localeMapping[i][3];
                return true;
            }
        }
        // not an asian locale; encoding and font stay unset
        return false;
    }
    
    public boolean isAsianLocale() {
        return isAsianLocale;
    }

    // return the proper encoding for this locale
    public String getEncoding() {
        return encoding;
    }

    // return the proper Font name for this local. 
    public String getFont() {
        return font;
    }
    
    /**
     * The columns are language, country, encoding and font. The country tells the two Chinese rows
     * apart.
     */
    private String[][] localeMapping = new String[][]
        {{"ja","JP","UniJIS-UCS2-H","HeiseiMin-W3"},
         {"zh","CN", "UniGB-UCS2-H", "STSong-Light"},
         {"ko","KR", "UniKS-UCS2-H", "HYGoThic-Medium"},
         {"zh","TW", "UniCNS-UCS2-H","MSung-Light"}};
    /*
     * Language to PDF encoding and font mapping:
     *
     * Language    	Encoding        Font	
     *     ja     UniJIS-UCS2-H   HeiseiMin-W3
     *     zh     UniGB-UCS2-H    STSong-Light
     *     ko     UniKS-UCS2-H    HYGoThic-Medium
     *     zh_TW  UniCNS-UCS2-H   MSung-Light
     *
     */

}
