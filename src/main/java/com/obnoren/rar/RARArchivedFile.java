/*
 * Holds one archive entry's name and unpacked size, set once through a package-private
 * constructor.
 */
package com.obnoren.rar;

/**
 * RAR压缩包中的文件
 *
 */
public class RARArchivedFile {
	
	private String name;
	private long unpackedSize;
	
	RARArchivedFile(String filename, long unpackedSize) {
		name = filename;
		this.unpackedSize = unpackedSize;
	}
	
	public String getName() {
		return name;
	}
	
	public long getUnpackedSize() {
		return unpackedSize;
	}
}
