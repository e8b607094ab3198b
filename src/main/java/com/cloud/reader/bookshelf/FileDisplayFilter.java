/*
 * Classifies a file for display: names matched by the exclude list (or readme_v*.txt) give NoNeed,
 * names in the include list give NoDisplayButInclude, directories and files with a listed
 * extension give NeedDisplay, and everything else gives NoNeed. Checks run in that order and the
 * first match returns.
 */
package com.cloud.reader.bookshelf;

import java.io.File;

public class FileDisplayFilter {
	public FileDisplayFilter(String[] nottoshow,String[] spinclude,String[] extensions){
		this.excludeNames = nottoshow;
		this.includeNames = spinclude;
		this.extensions = extensions;
	}
	public static enum DisplayType
    {
      NoNeed, 
      NeedDisplay, 
      NoDisplayButInclude;
    }
	
	private String[] excludeNames;
	private String[] includeNames;
	private String[] extensions;
	public DisplayType getDisplayType(File file){
		DisplayType dt = DisplayType.NoNeed;
		if(file != null && file.exists()){
			String filename = file.getName();
			String lowerCaseFileName = filename.toLowerCase();
			// The readme rule only applies when an exclude list is given.
			if((excludeNames != null) && (excludeNames.length > 0)){
				if ((lowerCaseFileName.startsWith("readme_v"))
						&& (lowerCaseFileName.endsWith(".txt"))) {
					return DisplayType.NoNeed;
				}
				for(int i = 0;i < excludeNames.length;i++){
					if(filename.equalsIgnoreCase(excludeNames[i]))
					{
						return DisplayType.NoNeed;
					}
				}
			}
			if((includeNames != null) && (includeNames.length > 0)){
				for(int i= 0; i < includeNames.length; i++){
					if(filename.equalsIgnoreCase(includeNames[i]))
					{
						return DisplayType.NoDisplayButInclude;
					}
				}
			}
			if(file.isDirectory()){
				dt = DisplayType.NeedDisplay;
			}else if((extensions == null) ||(extensions.length <= 0)){
			}else {
				for(String str:extensions){
					// Compares against the lower-cased name, so extensions must be lower case.
					if(lowerCaseFileName.endsWith(str)){
						return DisplayType.NeedDisplay;
					}
				}
			}
		}else {
			dt = DisplayType.NoNeed;
		}
		return dt;
	}
}
