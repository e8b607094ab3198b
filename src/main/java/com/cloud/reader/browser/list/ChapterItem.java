/*
 * Holds a chapter's name and URL from the constructor, plus a selection index that starts at -1
 * and can be changed. Only name, URL and selection have accessors.
 */
package com.cloud.reader.browser.list;

import android.graphics.drawable.Drawable;

public class ChapterItem {

    private String name = null;
    private Drawable drawable = null;
    private String url;
    private int selection = -1;
    private boolean checked = false;
    private boolean enabled = false;
    
    public ChapterItem(String name,String url) {
        this.name = name;
        this.url = url;
    }
    
    public String getName() {
        return this.name;
    }
    
    public int getSelection() {
        return selection;
    }
    
    public void setSelection(int n) {
        this.selection = n;
    }
    
    public String getUrl() {
        return url;
    }

}
