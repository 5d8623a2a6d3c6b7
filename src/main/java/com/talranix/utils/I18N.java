/*
 * Reports the JVM default locale and formats number strings as money in it.
 */
package com.talranix.utils;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Locale of the user interface and reports, and the currency format that goes with it. The
 * locale is the JVM default (user.language / user.country).
 */
public class I18N
{
  public static Locale getCurrentLocale()
  {
    return Locale.getDefault();
  }

  /**
   * Formats a plain number such as "1234.5" as an amount in the currency of the current locale,
   * e.g. "$1,234.50" for en_US.
   */
  public static String formatCurrency(String plainNumber)
  {
    NumberFormat formatter = NumberFormat.getCurrencyInstance(getCurrentLocale());
    // Surrounding spaces are trimmed; a string BigDecimal cannot parse, such as "1,234.5", throws
    // NumberFormatException, and null throws NullPointerException.
    return formatter.format(new BigDecimal(plainNumber.trim()));
  }
}
