package com.cloud.reader.common.db;

/**
 * Quoting for values written into SQL string literals ('...'): a single quote is doubled, as
 * SQLite expects, and unescape turns a doubled quote back into one.
 */
public class SqlEscape {

	/**
	 * "it's" becomes "it''s". A null value gives an empty string.
	 */
	public static String escape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("'", "''");
	}

	/**
	 * Reverses escape: "it''s" becomes "it's". A null value gives an empty string.
	 */
	public static String unescape(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("''", "'");
	}
}
