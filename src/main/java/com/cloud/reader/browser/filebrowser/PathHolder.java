/*
 * Holds a slash-separated path; the parent is the text before the last slash, with an empty result
 * mapped to root, so "/sdcard" gives "/".
 */
package com.cloud.reader.browser.filebrowser;

import android.text.TextUtils;

public class PathHolder {

	private String path;
	
	public void setPath(String path) {
		
		this.path = path;
	}
	
	public String getPath() {
		
		return path;
	}
	
	public String getParentPath(){
		
		int index = path.lastIndexOf("/");
		String result =  path.substring(0, index);
		if(TextUtils.isEmpty(result)){
			return "/";
		}
		return result;
		
	}
	
	public boolean hasParent(){
		
		return !TextUtils.isEmpty(path)&&!path.equals("/")&&path.lastIndexOf("/")>-1?true:false;
	}
}
