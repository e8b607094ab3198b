package com.cloud.base.util.digest;

import com.cloud.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Content digests of files.
 */
public class DigestHelper {

	/**
	 * MD5 of the file's content as 32 lowercase hex characters, or null when it can't be read.
	 */
	public String md5OfFile(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			return DigestUtils.md5Hex(in);
		} catch (IOException e) {
			Logger.error(e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.debug(e);
				}
			}
		}
	}
}
