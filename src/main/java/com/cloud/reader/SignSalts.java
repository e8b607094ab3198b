package com.cloud.reader;

/**
 * Salts of the payment request signatures (PayUrlBuilder), indexed by the value that
 * AppUtils.getVersionCode() returns (0 to 8) and sent as "ts". The real salts are not in the
 * tree; these are placeholders.
 */
public class SignSalts {

	public static final String[] SALTS = {
			"SIGN_SALT_PLACEHOLDER_0", "SIGN_SALT_PLACEHOLDER_1", "SIGN_SALT_PLACEHOLDER_2",
			"SIGN_SALT_PLACEHOLDER_3", "SIGN_SALT_PLACEHOLDER_4", "SIGN_SALT_PLACEHOLDER_5",
			"SIGN_SALT_PLACEHOLDER_6", "SIGN_SALT_PLACEHOLDER_7", "SIGN_SALT_PLACEHOLDER_8" };
}
