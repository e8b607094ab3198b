package com.obnoren.rar;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * RAR格式压缩文件
 *
 */
public class RARFile {
	
	/**
	 * The instance, path and file list are static, so every RARFile object shares one archive
	 * state.
	 */
	private static RARFile rarFile = null;
	private static ArrayList<RARArchivedFile> filelist = new ArrayList<RARArchivedFile>();
	private static String rarFilePath;
	
	static {
        System.loadLibrary("unrar");
    }
	
	/**
	 * The instance is reused for the same path. Another path creates a new one and empties the
	 * cached list.
	 */
	public static RARFile getInstance(String filename) throws FileNotFoundException {
		boolean reloadRarFile = false;
		if (rarFile == null) {
			reloadRarFile = true;
		} else if (rarFilePath == null || !rarFilePath.equals(filename)) {
			reloadRarFile = true;
		}
		if (reloadRarFile) {
			rarFile = null;
			rarFile = new RARFile(filename);
			filelist.clear();
		}
		return rarFile;
	}
	
	/**
	 * This also sets the shared path, even when the file check then throws.
	 */
	public RARFile(String filePath) throws FileNotFoundException {
		rarFilePath = filePath;
		File file = new File(filePath);
		if (!file.exists()) {
			throw new FileNotFoundException("Could not find " + filePath);
		}
	}
	
	public ArrayList<String> getArchivedFiles() {
		// The list is loaded lazily with GBK names. An archive with no entries is listed again on
		// every call.
		if (filelist.size() < 1) {
			loadList(rarFilePath, "gbk");
		}
		ArrayList<String> list = new ArrayList<String>();
		for (int i=0; i<filelist.size(); i++) {
			list.add(filelist.get(i).getName());
		}
		return list;
	}

	// 由native层在列举压缩包内容时回调
	private void addFile(String filename, long unpackedSize) {
		// Native code finds this method by name and signature, so neither can change on its own.
		RARArchivedFile file = new RARArchivedFile(filename, unpackedSize);
		filelist.add(file);
	}
	
	public boolean extractFile(String filename, String destPath) {
		return extraFile(rarFilePath, filename, destPath, "gbk");
	}
	
	private native boolean loadList(String rarFilePath, String charset);
	
	private native boolean extraFile(String rarFilePath, String filename, String destPath, String charset);
}
