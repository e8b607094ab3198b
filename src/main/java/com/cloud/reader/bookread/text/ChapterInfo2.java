/*
 * Holds one chapter's display and loading data: title, path, lock, hidden and progress values,
 * plus a linked record from the data layer. The state field is tri-state: it starts at 0,
 * markSucceeded sets it to 1 and markFailed sets it to -1. Until either mark method is called,
 * both isSucceeded and isFailed return false.
 */
package com.cloud.reader.bookread.text;

public class ChapterInfo2 {
    private String title = null;
    private String path = null;
    private boolean locked = false;
    private int progress = 0;
    /**
     * Fully qualified because the data-layer class has the same simple name as this one.
     */
    private com.cloud.reader.data.ChapterInfo2 source = null;
    private int state = 0;
    private boolean hidden = false;

    public boolean isSucceeded() {
        return state == 1;
    }

    public boolean isFailed() {
        return state == -1;
    }

    public boolean isHidden() {
        return hidden;
    }
    
    public void setHidden(boolean value){
    	hidden=value;
    }
    public void markSucceeded() {
        state = 1;
    }

    public void markFailed() {
        state = -1;
    }

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public boolean isLocked() {
		return locked;
	}
	public void setLocked(boolean locked) {
		this.locked = locked;
	}
	public com.cloud.reader.data.ChapterInfo2 getSource() {
		return source;
	}
	public void setSource(com.cloud.reader.data.ChapterInfo2 source) {
		this.source = source;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
