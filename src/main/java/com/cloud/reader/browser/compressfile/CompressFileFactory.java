/*
 * Picks an archive reader by reading up to the first 50 bytes of a file, hex-encoding them and
 * matching the ZIP and RAR signatures keyed by type name. createCompressFile builds a
 * RarCompressFile as type 1, or a ZipCompressFile as type 2 but only if it opened. A missing file,
 * a read error or an unknown header yields null.
 */
package com.cloud.reader.browser.compressfile;

import com.cloud.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 压缩文件解释（解压）的工厂类。 简单工厂模式。
 */
public class CompressFileFactory {

	/**
	 * 从文件名到压缩文件对象。 文件存在，有效且支持读取。
	 * 
	 * @param fileName 压缩文件的绝对路径的。
	 * @return 压缩文件对象。
	 */
	public static CompressFile createCompressFile(String fileName){
		CompressFile cf = null ;
		String type = detectFileType(fileName);
		if(type != null) {
			if(type.equals("rar")) {
				Logger.info("new RARCompressFile " + fileName);
				cf = new RarCompressFile(fileName) ;
				cf.setType(1);
			}else if(type.equals("zip")) {
				Logger.info("new ZIPCompressFile " + fileName);
				ZipCompressFile zipCf = new ZipCompressFile(fileName);
				// A ZIP reader is returned only when it opened; the RAR branch has no such check.
				if(zipCf.isOpen()){
					cf = zipCf;
					zipCf.setType(2);
				}
			}
		}
		return cf;
	}
	
	public static String detectFileType(String path){
		String type = null;
		File f = new File(path);
		if(f.exists()){
			byte[] fileHead = new byte[50];
			try {
				FileInputStream in = new FileInputStream(f);
				try {
					// A file shorter than 50 bytes fills only part of the array, and the rest
					// stays zero.
					in.read(fileHead);
					type = detectTypeFromHeader(fileHead);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return type;
	}
	
	public static String detectTypeFromHeader(byte[] fileHead){
		String filecontent = String.valueOf(bytesToHex(fileHead));
		Map<String,String> fileTypes = new HashMap<String, String>();
		fileTypes.put("zip", "504B0304");
		fileTypes.put("rar", "52617221");
		for (Map.Entry<String, String> e : fileTypes.entrySet()) {
			String value = e.getValue();
			// bytesToHex writes lowercase digits, so the text is upper-cased before the prefix
			// compare.
			if (filecontent.toUpperCase(Locale.getDefault()).startsWith(value)){
		    	return e.getKey();
		    }
		  }
		return null;
	} 
	public static String bytesToHex(byte[] bytes) { 
		String value = null;
		StringBuilder buf = new StringBuilder(); 
        if (bytes != null && bytes.length > 0){
			for (int i = 0; i < bytes.length; i++) {
		    	// Masking with 0xFF gives 0..255, so a byte of -1 becomes "ff". Values under 16
		    	// get a leading 0, so 5 becomes "05" and every byte takes exactly two characters.
		    	String hex = Integer.toHexString(bytes[i] & 0xFF); 
		    	if (hex.length() < 2) { 
		    	    buf.append(0); 
		    	 } 
		    	 buf.append(hex); 
		    }
			value = buf.toString(); 
        }
		return value;
	} 
}
