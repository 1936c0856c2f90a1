package com.beldetec.money.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Utility class used for formatting of the {@link BigDecimal} monetary values.
 * 
 */
public class MoneyFormat {

	/** Hundred BigDecimal to be used for calculations */
	public static final BigDecimal HUNDRED = new BigDecimal(100);
	
	/** Money format instance for this app. */
	private static DecimalFormat moneyFormat;
	
	/** Whole money format instance for this app. */
	private static DecimalFormat wholeFormat;
	
	/** Precise money format instance for this app. */
	private static DecimalFormat preciseFormat;
	
	/**
	 * Utility method to get cents from the BigDecimal amount.
	 * 
	 * @param amount - BigDecimal to change to Long value
	 * @return - amount in cents
	 */
	public static Long toCents(final BigDecimal amount) {
		// longValue drops fractional cents, so 1.239 becomes 123.9 and then 123. Values beyond the
		// long range keep only their low-order bits.
		return amount.multiply(HUNDRED).longValue();
	}
	
	/**
	 * Utility method to represent amount in cents as BigDecimal.
	 * 
	 * @param amount - amount in cents
	 * @return - BigDecimal value
	 */
	public static BigDecimal fromCents(final Long amount) {
		// A null amount counts as zero.
		if (amount == null) {
			return BigDecimal.ZERO;
		}
		
		// Uses scale 2, so 12345 becomes 123.45 and 5 becomes 0.05.
		return new BigDecimal(amount).divide(HUNDRED, 2, RoundingMode.HALF_UP);
	}
	
	/**
	 * Gets the formatter for money representation. Two decimal places: 0.00
	 * 
	 * @return - formatter for money like numbers
	 */
	public static DecimalFormat getMoneyFormat() {
		if (moneyFormat == null) {
			// Only the grouping separator is replaced with a space; the decimal separator is the
			// default locale's, so 1234567.5 can print as "1 234 567.50".
			final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			otherSymbols.setGroupingSeparator(' ');
			moneyFormat = new DecimalFormat("#,###,###," + "###." + "##", otherSymbols);
			// The pattern allows at most two decimal places and this line forces at least two, so
			// 2.5 prints as "2.50" and 2.456 as "2.46".
			moneyFormat.setMinimumFractionDigits(2);
			
		}
		return moneyFormat;
	}
	
	/**
	 * Gets the formatter for precise money representation. At least five decimal places: 0.00000
	 * 
	 * @return - formatter for money like numbers
	 */
	public static DecimalFormat getPreciseFormat() {
		if (preciseFormat == null) {
			final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			otherSymbols.setGroupingSeparator(' ');
			preciseFormat = new DecimalFormat("#,###,###," + "###." + "##", otherSymbols);
			// Raising the minimum to five also lifts the pattern's maximum of two, so output has
			// exactly five places: 1.5 prints as "1.50000" and 0.123456 as "0.12346".
			preciseFormat.setMinimumFractionDigits(5);
		}
		return preciseFormat;
	}
	
	/**
	 * Gets the money like text for provided {@link Long} amount in cents. The text is prepared using the
	 * money format defined: 0.00
	 * 
	 * @param amount - {@link Long} long value
	 * @return String - the text representation of the money value
	 */
	public static String formatCents(final Long amount) {
		// The division keeps ten places and the money format then rounds to two, so 12345 prints
		// as "123.45".
		return getMoneyFormat().format(new BigDecimal(amount).divide(HUNDRED, 10, RoundingMode.HALF_UP));
	}
	
	/**
	 * Gets the decimal text representation of the amount.
	 * 
	 * @param amount - amount to format
	 * @return - formatted amount in decimal
	 */
	public static String formatDecimal(final BigDecimal amount) {
		// No grouping and at most two decimal places, with trailing zeros dropped: 3.10 prints as
		// "3.1" and 1234.567 as "1234.57".
		return new DecimalFormat("#0.##").format(amount);
	}
	
	/**
	 * Gets the String money amount formatted as a {@link BigDecimal}, or zero for an empty text.
	 * 
	 * @param amount String representation of the amount
	 * @return {@link BigDecimal} money representation of the amount
	 */
	public static BigDecimal parseAmountOrZero(final String amount) {
		// Null or blank text returns zero without parsing.
		return amount != null && !"".equals(amount.trim()) ? parseAmount(amount) : BigDecimal.ZERO;
	}
	
	/**
	 * Gets the formatter for whole money representation, without decimal places.
	 * 
	 * @return - formatter for money like numbers
	 */
	public static DecimalFormat getWholeFormat() {
		if (wholeFormat == null) {
			final DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
			otherSymbols.setGroupingSeparator(' ');
			// Both fraction-digit limits are set to zero, overriding the "00" in the pattern, so
			// 1234.56 prints as "1 235".
			wholeFormat = new DecimalFormat("#,###,###," + "###." + "00", otherSymbols);
			wholeFormat.setMinimumFractionDigits(0);
			wholeFormat.setMaximumFractionDigits(0);
		}
		return wholeFormat;
	}
	
	/**
	 * Formats numbers into absolute values without floating point.
	 * 
	 * @param amount - number to format
	 * @return - string absolute number
	 */
	public static String formatWhole(final BigDecimal amount) {
		if (amount == null) {
			return getWholeFormat().format(BigDecimal.ZERO);
		}
		
		return getWholeFormat().format(amount);
	}
	
	/**
	 * Gets the String money amount formatted as a {@link BigDecimal}.
	 * 
	 * @param amount String representation of the amount
	 * @return BigDecimal money representation of the amount
	 */
	public static BigDecimal parseAmount(final String amount) {
		if (amount == null || "".equals(amount.trim()) || ".".equals(amount.trim()) || ",".equals(amount.trim())) {
			return BigDecimal.ZERO;
		}
		// Whitespace is removed, commas and plus signs become dots, and letters are removed, so "1
		// 234,5" becomes "1234.5".
		String sanitizedAmount = amount.replaceAll("\\s+", "");
		sanitizedAmount = sanitizedAmount.replaceAll(",", ".");

		sanitizedAmount = sanitizedAmount.replaceAll("\\+", ".");

		// filter out all letters
		sanitizedAmount = sanitizedAmount.replaceAll("[a-zA-Z]","");

		// A single trailing dot is dropped, so "12." parses as 12.
		if (sanitizedAmount.endsWith(".") || sanitizedAmount.endsWith(",")) {
			sanitizedAmount = sanitizedAmount.substring(0, sanitizedAmount.length() - 1);
		}

		if (sanitizedAmount.isEmpty()) {
			return BigDecimal.ZERO;
		}

		// Text that is still not a number after cleanup, such as "1.2.3" or "-", makes the
		// BigDecimal constructor throw NumberFormatException.
		return new BigDecimal(sanitizedAmount);
	}

   /**
    * Gets the text for provided {@link BigDecimal} amount. The text is prepared using the
    * money format defined: 0.00
    * 
    * @param amount {@link BigDecimal} amount
    * @return String the text representation of the money value
    */
   public static String formatMoneyAmount(final BigDecimal amount) {
      if (amount == null) {
    	  return getMoneyFormat().format(BigDecimal.ZERO);
      }
      
      return getMoneyFormat().format(amount);
   }
   
   /**
    * Gets the text for provided {@link BigDecimal} amount. The text is prepared using the
    * money format defined: 0.00000
    * 
    * @param amount {@link BigDecimal} amount
    * @return String the text representation of the money value
    */
   public static String formatPrecise(final BigDecimal amount) {
      return getPreciseFormat().format(amount);
   }

	/**
	 * Format input amount string.
	 *
	 * @param string - input string
	 * @return - formatted string
	 */
	public static String formatMoneyText(final String string) {
		if (string == null || "".equals(string)) {
			return getMoneyFormat().format(BigDecimal.ZERO);
		}

		return getMoneyFormat().format(parseAmount(string));
	}

	/**
	 * Format input amount string.
	 *
	 * @param string - input string
	 * @return - formatted string
	 */
	public static String formatPreciseText(final String string) {
		if (string == null || "".equals(string)) {
			// Empty input returns "0" rather than the five-place form.
			return "0";
		}

		return getPreciseFormat().format(parseAmount(string));
	}

}
