/*
 * Opens the archive with the given charset and copies one file entry to disk in 8 KB chunks. The
 * finally block closes the stream, file and archive whatever the outcome.
 */
package com.obnoren.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipFile;

/**
 * 从ZIP压缩包中解出单个文件（条目名按给定字符集解码，如GBK）
 */
public class ZipJNIInterface {

	/**
	 * 把压缩包zipPath中名为entryName的条目解压到destPath
	 * @return 成功返回true；压缩包或条目不存在、写文件失败返回false
	 */
	public static boolean UnZip(String zipPath, String entryName, String destPath, String charset) {
		ZipFile zip = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			zip = new ZipFile(zipPath, charset);
			ZipEntry entry = zip.getEntry(entryName);
			// A directory entry has no data to copy, so it fails like a missing one.
			if (entry == null || entry.isDirectory()) {
				return false;
			}
			File dest = new File(destPath);
			// A bare file name has no parent; otherwise missing folders are created first.
			if (dest.getParentFile() != null) {
				dest.getParentFile().mkdirs();
			}
			in = zip.getInputStream(entry);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			// Close errors are ignored, so a finished copy still returns true.
			try {
				if (in != null) in.close();
				if (out != null) out.close();
				if (zip != null) zip.close();
			} catch (IOException e) {
			}
		}
	}
}
