package com.cloud.logging;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Encrypts passwords before they are sent: DES (ECB, PKCS5 padding) with the UTF-8 bytes of the
 * key, cut or zero-padded to the 8 bytes DES takes, and the result in Base64 without line breaks.
 */
public class Crypto {

	private static final Crypto INSTANCE = new Crypto();

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private Crypto() {
	}

	public static Crypto getInstance() {
		return INSTANCE;
	}

	public String encrypt(String key, String text) {
		try {
			byte[] keyBytes = Arrays.copyOf(key.getBytes(UTF8), 8);
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE,
					SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)));
			return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
