/*
 * Static helpers for the auto-login session stored in the "setting" preferences, copying an asset
 * to a file, lenient number parsing, MD5 hex digests and small string cleanups. The methods share
 * no state. Only the two session methods are synchronized, on the class.
 */
package com.cloud.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StringUtils {
	
	public synchronized static void saveAutoLoginSession(String sessionValue, Context context){
		Logger.debugMarker();
		Editor edit = context.getSharedPreferences("setting",
				Context.MODE_PRIVATE).edit();
		edit.putString("AutoLoginSession", sessionValue);
		edit.commit();
	}
	
	public synchronized static String getAutoLoginSession(Context context){
		SharedPreferences reader = context.getSharedPreferences("setting",
				Context.MODE_PRIVATE);
		return reader.getString("AutoLoginSession", null);
	}
	
	public static void copyAsset(Context context, String assetPath,
			String destinationPath) throws IOException {
		// The stream is closed on every path: each early return closes it, and the finally block
		// covers the copy.
		InputStream in = context.getAssets().open(assetPath);
		File dest = new File(destinationPath);
		if (!dest.exists()) {
			try {
				// A path without a parent makes getParentFile return null, and the resulting
				// exception returns without copying.
				dest.getParentFile().mkdirs();
			} catch (Exception e) {
				in.close();
				return;
			}
		}
		if (!dest.exists()) {
			try {
				dest.createNewFile();
			} catch (Exception e) {
				Logger.debug(e);
				in.close();
				return;
			}
		}

		try {
			FileOutputStream out = new FileOutputStream(destinationPath);
			try {
				byte[] buffer = new byte[1024];
				int readLen = 0;
				// Copies in 1 KB chunks until read returns -1; an existing file is overwritten
				// from the start.
				while ((readLen = in.read(buffer)) != -1) {
					out.write(buffer, 0, readLen);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Any parse failure, including null or "12a", yields def.
	 */
	public static int parseIntOr(String numberString, int def) {

		int result = def;
		try {
			result = Integer.parseInt(numberString);
		} catch (Exception e) {
		}

		return result;
	}

	public static long parseLongOr(String numberString, long def) {

		long result = def;
		try {
			result = Long.parseLong(numberString);
		} catch (Exception e) {
		}

		return result;
	}

	public static String md5(String string) {
		byte[] hash;
		try {
			// getBytes uses the platform default charset, so non-ASCII input is hashed in that
			// encoding.
			hash = MessageDigest.getInstance("MD5").digest(string.getBytes());
		} catch (NoSuchAlgorithmException e) {
			return null;
		}

		return toHex(hash);
	}
	
	public static int indexOfString(String input, ArrayList<String> strings){
		if(strings == null ||input == null){
			return -1;
		}

		int size = strings.size();
		for (int i = 0; i < size; i++) {
			if (strings.get(i).equals(input)) {
				return i;
			}
		}
		return -1;
	}
	
	private static String toHex(byte[] bytes) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking with 0xFF turns byte -1 into 255, written "ff". One-digit values such as 10
			// get a leading zero ("0a"), so every byte gives two characters.
			String hex = Integer.toHexString(bytes[i] & 0xFF);
			if (hex.length() == 1) {
				buffer.append('0');
			}

			buffer.append(hex);
		}
		return buffer.toString();
	}
	
	public static int randomDigit(){
		// Math.random is below 1, so the cast yields 0 to 8.
		return (int)(Math.random()*9);
	}
	
	public static String stripIllegalChars(String input)
	throws PatternSyntaxException {
		// Example: "a:b?.txt " becomes "ab.txt".
		String patternStr = "[:*?<>|]";
        Pattern pattern = Pattern.compile(patternStr);
        Matcher matcher = pattern.matcher(input);
        return matcher.replaceAll("").trim();
	}

	public static boolean endsWithAny(String str, String[] subs) {
		if (str != null) {
			for (String sub : subs) {
				// Only str is lowercased, so "IMG.PNG" matches ".png" but never ".PNG".
				if (str.toLowerCase().endsWith(sub)) return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the same instance when neither end has a space, and "" when the input is all spaces.
	 */
	public static String trimSpaces(String input){
		//去掉（u12288）全角空格
		int start = 0, end = input.length() -1;
		while(start <= end && (input.charAt(start) == ' '
				|| input.charAt(start) == '\u3000')){
			start++;
		}
		if(start >= input.length())
			return "";
		while(end >= start && (input.charAt(end) == ' '
				|| input.charAt(end) == '\u3000')){
			end--;}
		if(end < start)
			return "";
		else if(start == 0 && end == input.length() -1)
			return input;
		else
			return input.substring(start, end + 1);
	}
}
