/*
 * Static helpers for files on local storage: copying, deleting, listing, sizing, and raw reads and
 * writes. Copy and delete walk directories recursively. deleteFile also removes each entry from
 * the bookshelf and its stored file info, while deleteWithCallback reports each removed path to a
 * listener and stops when the shared cancelFlag is set. The listing helpers either flatten a tree
 * into plain files or return one level, optionally without names from the bookShelfFilter resource
 * array.
 */
package com.cloud.reader.util;

import android.content.Context;
import android.text.TextUtils;

import com.cloud.logging.Logger;
import com.cloud.reader.ApplicationInit;
import com.cloud.reader.bookshelf.BookFileUtils;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.bookshelf.FileDisplayFilter;
import com.toutiao.reader.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileUtils {

	/**
	 * Checked at the start of every deleteWithCallback call. Setting it stops the rest of a
	 * running delete, and it stays set until a caller resets it.
	 */
	public final static AtomicBoolean cancelFlag = new AtomicBoolean(false);
	
	public static String sanitizeFileName (String name) {
		if (!TextUtils.isEmpty(name)) {
			// Removes the characters \ / : * ? " < > | from the name. Null and empty names come
			// back unchanged.
			name = name.replaceAll("[\\\\/:\\*?\"<>|]", "");
		}
		return name;
	}

	public static boolean copyWithFilter(String fromPath, String toPath, FileDisplayFilter displayFilter) {
		boolean isSuccess = true;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		File oldFile = new File(fromPath);
		if (oldFile.exists()) { 
			File newFile = new File(toPath);
			// An existing target file is never overwritten; the copy reports failure instead.
			if (newFile.isFile() && newFile.exists()) {
				return false;
			}
			// The filter judges files only; directories are always entered.
			if (displayFilter != null && oldFile.isFile()) {
				if (displayFilter.getDisplayType(oldFile) != FileDisplayFilter.DisplayType.NeedDisplay) {
					return false;
				}
			}
			if (oldFile.isFile()) {
				try {
					final File parentFile = newFile.getParentFile();
					if (!parentFile.exists()) {
						parentFile.mkdirs();
					}
					
					// Bytes are copied, in 8 KB chunks, only when the target was newly created
					// here.
					if (newFile.createNewFile()) {	
						fis = new FileInputStream(oldFile); 
						fos = new FileOutputStream(newFile); 
						byte[] buffer = new byte[8192];
						int byteread; 
						while ((byteread = fis.read(buffer)) != -1) {
							fos.write(buffer, 0, byteread);
						}
					}
				} catch (Exception e) {
					Logger.error (e);
					return false;
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception e) {
							Logger.verbose(e);
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e) {
							Logger.verbose(e);
						}
					}
				}
				
				return true;
			} 
			else if (oldFile.isDirectory()) {
				if (!newFile.exists()) {
					newFile.mkdir();
				}
				// Stops at the first child that fails and leaves the children already copied in
				// place.
				String fileList[] = oldFile.list();
				for (int i = 0; i < fileList.length; i++) {
					isSuccess = copyWithFilter(fromPath + "/" + fileList[i], toPath + "/" + fileList[i], displayFilter);
					if (!isSuccess) {
						return false;
					}
				}
				
			}
			else {
				isSuccess = false;
			}
		}
		else {
			isSuccess = false;
		}

		return isSuccess;
	}

	public static boolean copyFile(String fromPath, String toPath) {
		return copyWithFilter(fromPath, toPath, null);
	}

	public static void copyAsset(Context context, String fileName, String targetPath) throws IOException {
		AppUtils.copyAsset(context, fileName, targetPath);
	}
	
	public static boolean deleteFile(File f) {
		boolean bResult = false;
		if (f != null) {
			// The entry is removed from the bookshelf before any delete attempt, even if the
			// delete later fails.
			BookShelf.removeItem(f.getAbsolutePath());
			if (f.isFile()) {
				BookFileUtils.clearFileInfo(ApplicationInit.appContext, f);
				bResult = f.delete();
			} else if (f.isDirectory()) {
				File[] files = f.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						// Children are deleted first because a directory must be empty to be
						// deleted. The result reflects only the directory's own delete, which
						// fails if any child remains.
						bResult = deleteFile(files[i]);
					}
				}
				BookFileUtils.clearFileInfo(ApplicationInit.appContext, f);
				bResult = f.delete();
			}
		}
		return bResult;
	}
	
	public static boolean deleteFiltered(File f, FileFilter filter) {
        boolean bResult = false;
        if (f != null) {
            if (f.isDirectory()) {
                // Only children the filter accepts are visited. A directory is itself deleted only
                // when no child passes the filter and the filter accepts the directory, so a
                // directory whose children were just deleted is kept. The result is that of the
                // last delete attempted.
                File[] files = f.listFiles(filter);
                if (files != null && files.length > 0) {
                    for (File tmp : files) {
                        bResult = deleteFiltered(tmp, filter);
                    }
                }
                else {                    
                    if (filter.accept(f)) {
                        bResult = f.delete();
                    }
                }
            } else if (f.isFile()) {
                if (filter.accept(f)) {
                    bResult = f.delete();
                }
            }
        }
        return bResult;
    }
	
	public static File[] listFiles(File f, FileFilter filter, boolean subdirFole) {
		return listFilesFiltered(f, filter, subdirFole, false);
	}
	
	public static File[] listFilesFiltered(File f, FileFilter filter, boolean subdirFold, boolean withoutBookShelfFile) {
		File[] result = null;
		if (f != null && f.exists()) {
			// Flattening returns only files from the whole tree and ignores withoutBookShelfFile.
			// Directories rejected by the filter are not descended.
			if (subdirFold) {
				List<File> fileList = new ArrayList<File>();
				collectFiles(fileList, f, filter);
				result = new File[fileList.size()];
				fileList.toArray(result);
			}
			else {					
				if (withoutBookShelfFile) {
					File[] files = filter == null ? f.listFiles() : f.listFiles(filter);
					if (files != null) {
						List<File> fileList = new ArrayList<File>();
						for (int i = 0;i < files.length;i++) {
							if (!isBookShelfFile(files[i])) {
								fileList.add(files[i]);
							}
						}
						result = new File[fileList.size()];
						fileList.toArray(result);
					}
				}
				else {
					result = filter == null ? f.listFiles() : f.listFiles(filter);
				}
			}
		} else {
			result = new File[0];
		}
		// Never returns null: a missing source or a failed listing gives an empty array.
		if (result == null) {
			return new File[0];
		}
		return result;
	}
	
	public static boolean isBookShelfFile(File file) {
		boolean result = false;
		if (file != null && file.exists()) {
			String fileName = file.getName();
			// Names are matched case-insensitively against the bookShelfFilter string array.
			String[] bookShelfFilter = ApplicationInit.appContext.getResources().getStringArray(R.array.bookShelfFilter);
			for (int i = 0;i  < bookShelfFilter.length;i++) {
				if (fileName.equalsIgnoreCase(bookShelfFilter[i])) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	private static void collectFiles(List<File> result, File sourceFile, FileFilter filter) {
		if (sourceFile == null) {
			return;
		}
		if (sourceFile.isDirectory()) {
			File[] subFiles = filter == null ? sourceFile.listFiles() : sourceFile.listFiles(filter);
			if (subFiles != null && subFiles.length > 0) {
				for (File subFile : subFiles) {
					collectFiles(result, subFile, filter);
				}
			}
		} else {
			// A non-directory is added without a filter check, so a file passed as the root is
			// always included.
			result.add(sourceFile);
		}
	}
	
	public static long calcSize(File file, final FileFilter filter) {
		long size = 0l;
		if (file != null) {
			// The filter must be non-null. A rejected directory adds nothing for its whole
			// subtree. Children are listed unfiltered, and each is checked on recursion.
			if (file.isFile() && filter.accept(file)) size += file.length();
			if (file.isDirectory() && filter.accept(file)) {
				File[] list = file.listFiles();
				if (list != null) {
					for (int i=0; i<list.length; ++i) {
						size += calcSize(list[i],filter);
					}
				}
			}
		}
		return size;
	}
	
	public static String formatSize(long size) {
		// Units step at 1024: 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". Sizes under 1 KB
		// still show in KB; for example, 100 gives "0.1 KB".
		if (size < 1024*1024) {
	        return String.format(Locale.getDefault(),"%.1f KB", (float)size/1024);
	    }
		else if (size < 1024*1024*1024) {
	        return String.format(Locale.getDefault(),"%.1f MB", (float)size/(1024*1024));
	    }
	    return String.format(Locale.getDefault(),"%.1f GB", (float)size/(1024*1024*1024));
	}
	
	public interface FileDeleteListener {
		void onStart();
		void onFileDeleted(String path,long deleteLength);
	}
	
	public static boolean deleteWithCallback(File file, FileFilter filter,FileDeleteListener listener) {
		boolean rst = false;
		if (!cancelFlag.get()) {
			if (file.exists()) {
				if (file.isFile() && filter.accept(file)) {
					// Size and path are taken before the rename, so the listener receives the
					// original path and length.
					long deletedSize = file.length();
					// Renamed to a unique path before deleting
					File xx = new File(file.getAbsolutePath()+System.currentTimeMillis());
					file.renameTo(xx);
					rst = xx.delete();
					if (rst && listener != null) listener.onFileDeleted(file.getAbsolutePath(),deletedSize);
				}
				else if (file.isDirectory() && filter.accept(file)) {
					// Children are listed unfiltered, and each is checked by the filter in its own
					// call. The parent is then deleted. If that fails, for example because a
					// rejected child remains, it is renamed back to its original path.
					File[] list = file.listFiles();
					if (list != null) {
						for (int i=0; i<list.length; ++i) {
							deleteWithCallback(list[i],filter,listener);
						}
					}
					long deletedSize = file.length();
					File xx = new File(file.getAbsolutePath()+System.currentTimeMillis());
					file.renameTo(xx);
					rst = xx.delete();
					if (!rst) xx.renameTo(file);
					if (rst && listener != null) listener.onFileDeleted(file.getAbsolutePath(),deletedSize);
				}
			}
		}
		return rst;
	}

    public static LinkedList<File> collectTree(final File f, final FileFilter filter) {
        LinkedList<File> result = new LinkedList<File>();
        LinkedList<File> dirQueue = new LinkedList<File>();
        // Works breadth-first: directories go into a queue and are expanded in turn. Both files
        // and directories below the root are returned, but not the root directory itself. A
        // rejected or missing root, or an unreadable root listing, gives null.
        if (filter.accept(f) && f.exists()) {
            if (f.isFile()) {
                result.add(f);
                return result;
            }
            if (f.isDirectory()) {
                File[] files = f.listFiles();
                if (files == null) return null;
                for (int i = 0; i < files.length; ++i) {
                    if (filter.accept(files[i]) && files[i].exists()) {
                        if (files[i].isFile())
                            result.add(files[i]);

                        if (files[i].isDirectory()) {
                            result.add(files[i]);
                            dirQueue.add(files[i]);
                        }
                    }
                }
                while (!dirQueue.isEmpty()) {
                    File curDir = dirQueue.removeFirst();
                    if (filter.accept(curDir) && curDir.exists()) {
                        if (curDir.isFile()) {
                            result.add(curDir);
                        }

                        if (curDir.isDirectory()) {
                            files = curDir.listFiles();
                            if (files != null) {
                                for (int i = 0; i < files.length; ++i)
                                    if (filter.accept(files[i]) && files[i].exists()) {
                                        if (files[i].isFile())
                                            result.add(files[i]);

                                        if (files[i].isDirectory()) {
                                            result.add(files[i]);
                                            dirQueue.add(files[i]);
                                        }
                                    }
                            }
                        }
                    }
                }
            }
            return result;
        }
        return null;
    }

    public static byte[] readBytes(File file) {
        byte[] ret = null;
        try {
            // The buffer is sized to the file length and filled by one read. On an exception after
            // allocation, the buffer is returned as it stands; null comes back only if allocation
            // itself failed.
            ret = new byte[(int) file.length()];
            FileInputStream fis = new FileInputStream(file);
            try {
                fis.read(ret);
            } finally {
                fis.close();
            }
        }
        catch (Exception e) {
            Logger.debug(e);
        }
        return ret;
    }
    
    public static File writeString(String s, String path) {
    	// Encodes with the platform default charset. Parent directories are created and any
    	// existing file is replaced. The File is returned even when writing failed.
    	byte[] bytes = s.getBytes();
    	BufferedOutputStream bos = null;
    	File result = null;
		try {
			result = new File(path);
			if (result.getParentFile() != null) {
				result.getParentFile().mkdirs();
			}
    		FileOutputStream fos = new FileOutputStream(result);
    		bos = new BufferedOutputStream(fos);
    		bos.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	return result;
    }
}
