/*
 * String helpers for validation, JSON null handling, URL query strings, money formatting, SHA-1
 * hex digests and cleanup of user names. They are static and independent of one another, except
 * where one calls another: isEmptyOrNull goes through validateJSONString, and encryptSHA1 goes
 * through byteToHex.
 */
package com.cyvevo.bookland.util;

import android.util.Patterns;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Money;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StringUtils {
	public static final String	EMPTY	   = "";
	public static final String	URL_SEPARATOR	= "/";
	public static final String	UTF_8	   = "UTF-8";

	// Private constructor to prevent instances from being created
	private StringUtils() {
		// To prevent external instantiation of this class
	}

	public static final boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	/**
	 * True for null, for an empty string, or for text made only of whitespace per
	 * Character.isWhitespace, so " \t" is blank but " a" is not.
	 */
	public static boolean isBlank(String str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Unlike isEmpty, this is also true for the literal word null in any letter case, such as
	 * "NULL".
	 */
	public static boolean isEmptyOrNull(String str) {
		return validateJSONString(str) == null;
	}


	/**
	 * Maps an empty string and the word null in any case to a real null; any other value,
	 * including whitespace, is returned unchanged.
	 */
	public static String validateJSONString(String str) {
		if (isEmpty(str) || str.equalsIgnoreCase("null")){
			str = null;
		}
		return str;
	}

	public static String trimToEmpty(String str) {
		return str == null ? EMPTY : str.trim();
	}

	/**
	 * Requires only that the value is non-empty, so any single character passes.
	 */
	public static final boolean isValidPassword(CharSequence target) {
		return target != null && target.length() > 0;
	}

	public static final String getFileNameFromURL(String url) {
		if (url == null) {
			return null;
		} else {
			int lastSepIndex = url.lastIndexOf(URL_SEPARATOR);
			if (lastSepIndex != -1) {
				url = url.substring(lastSepIndex + 1);
			}
			return url;
		}
	}

	/**
	 * Keys are sorted so the same map always gives the same string: {b=2, a=1} yields "a=1&b=2".
	 * The trailing '&' is dropped, and an empty map gives an empty string.
	 */
	public static final String getParamsString(Map<String, String> requestParams, boolean encode) {
		final StringBuilder sb = new StringBuilder();
		final List<String> keysList = new ArrayList<String>(requestParams.keySet());
		Collections.sort(keysList);
		for (final String key : keysList) {
			String param = requestParams.get(key);
			if (encode) {
				try {
					param = URLEncoder.encode(param, UTF_8);
				} catch (final UnsupportedEncodingException e) {
					throw new RuntimeException("Unsupported encoding"); // Should
																		   // never
																		   // happen
				}
			}
			sb.append(key).append('=').append(param).append('&');
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

	public static final Map<String, String> getParamsMap(String requestParams, boolean decode) {
		final Map<String, String> paramsMap = new HashMap<String, String>();

		final String[] params = requestParams.split("&"); // '&' could be
															 // escaped in
															 // idenfities, but
															 // '=' ? I guess
															 // not
		for (final String s : params) {
			// The limit of 2 keeps any later '=' in the value, so "k=x=y" maps k to "x=y". A part
			// without '=' gets an empty value, and a repeated key keeps its last value.
			final String[] parts = s.split("=", 2);
			final String paramKey = parts[0];
			String paramValue = EMPTY;
			if (parts.length > 1) {
				paramValue = parts[1];
			}
			if (decode) {
				try {
					paramValue = URLDecoder.decode(paramValue, UTF_8);
				} catch (final UnsupportedEncodingException e) {
					throw new RuntimeException("Unsupported encoding"); // Should
																		   // never
																		   // happen
				}
			}
			// An empty requestParams still yields one entry: an empty key mapped to an empty
			// value.
			paramsMap.put(paramKey, paramValue);
		}
		return paramsMap;
	}

	/**
	 * Only an IOException whose message is exactly "no internet" gets the no-internet text; other
	 * IOExceptions map to the network error, and everything else maps to the unknown error.
	 */
	public static int getErrorMessageId(Exception e) {
		int messageId = 0;
		if (e instanceof IOException) {
			// can we do better for notification?
			if ("no internet".equals(e.getMessage())) {
				messageId = R.string.error_no_internet;
			} else {
				messageId = R.string.error_network_error;
			}
		} else {
			messageId = R.string.error_uknown;
		}
		return messageId;
	}

	/**
	 * Produces the amount rounded to two decimals, a space, then the currency symbol.
	 */
	public static String getMoneyString(Money money) {
		return getRoundedMoneyAmountString(money.getAmount()) + " " + CurrencyUtils.getCurrencySymbol(money.getCurrency());
	}

	public static String getCeilMoneyAmountString(double amount) {
		Locale loc = new Locale("en-US");
		// Rounds up to whole cents in decimal, so 1.231 gives "1.24" and 1.10 stays "1.10".
		return String.format(loc, "%.2f", BigDecimal.valueOf(amount).setScale(2, RoundingMode.CEILING));
	}

	public static String getRoundedMoneyAmountString(double amount) {
		Locale loc = new Locale("en-US");
		// Rounds to two decimals, so 1.234 gives "1.23" and 1.236 gives "1.24".
		return String.format(loc, "%.2f", amount);
	}

	/**
	 * Returns the digest as 40 lowercase hex characters; if hashing fails, the error is logged and
	 * an empty string is returned.
	 */
	public static String encryptSHA1(String string) {
		String sha1 = "";
		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(string.getBytes("UTF-8"));
			sha1 = byteToHex(crypt.digest());
		} catch (Exception e) {
			OSTLogger.e("Could not get sha1 fingerprint", e);
		}
		return sha1;
	}

	/**
	 * %02x pads each byte to two digits and prints a negative byte as its unsigned value, so byte
	 * -1 gives "ff".
	 */
	private static String byteToHex(byte[] hash) {
		Formatter formatter = new Formatter();
		for (byte b : hash) {
			formatter.format("%02x", b);
		}
		String result = formatter.toString();
		formatter.close();
		return result;
	}

	/*
	 * Removes spaces on the front and back of the user name string
	 */
	public static String removeLeadingAndTrailingSpaces(String str) {
			// Strips only the space character, not the tabs or other whitespace that trim would
			// also remove.
			while(str.startsWith(" ")) 
				str = str.substring(1);
		    
		    while(str.endsWith(" ")) 
		        str = str.substring(0, str.length() - 1);
		    
		    return str;
	}
	
	/*
	 * Removes a dash in the end of a user name 
	 */
	 public static String removeDashFromNameEnd(String userName) {
		// remove dash in the end of name.
		if (userName.endsWith(" —")) {
			// Each branch cuts the last two characters, a space plus one kind of dash; only one
			// trailing pair is removed per call.
			userName = userName.substring(0,userName.length()-2);
		}else if (userName.endsWith(" ‒")) {
			userName = userName.substring(0,userName.length()-2);
		}else if (userName.endsWith(" –")) {
			userName = userName.substring(0,userName.length()-2);
		}else if (userName.endsWith(" —")) {
			userName = userName.substring(0,userName.length()-2);
		}else if (userName.endsWith(" ―")) {
			userName = userName.substring(0,userName.length()-2);
		}
		return userName;
	}
}
