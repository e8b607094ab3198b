/*
 * Abstract archive reader that holds the archive path and a type code (1 or 2, default 2);
 * subclasses list names and extract single entries.
 */
package com.cloud.reader.browser.compressfile;

import java.util.ArrayList;

/**
 * 压缩文件解释（解压）基类。
 */
public abstract class CompressFile{

	// 文件类型：1 为 RAR，2 为 ZIP
	protected int type=2;
	protected String filePath=null; 
	
	public CompressFile(String name){
		filePath=name;
	}
	/**
	 * 设置文件类型
	 * @param type 文件类型。 
	 */
	public void setType(int type){
		this.type=type;
	}
	
	public int getType(){
		return type;
	}
	public abstract ArrayList<String> getFileNames();
	
	/**
	 * Returns null unless a subclass overrides it, and callers treat null as an archive with no
	 * usable entries.
	 */
	public ArrayList<String> getEntryNames(){
		return null;
	}
	public abstract String extractEntry(String entry,boolean overwrite);
}
