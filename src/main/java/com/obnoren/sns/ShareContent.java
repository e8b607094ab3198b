/*
 * Carries the data for one share action: book id and resource type, title, cover URL, body text,
 * link, an in-memory image, app name and book path. It is Serializable so it can travel in an
 * intent or bundle. Two helpers check whether a usable cover URL or link is set.
 */
package com.obnoren.sns;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.io.Serializable;

public class ShareContent implements Serializable {
    /**
     * A fixed version number, so the serialized form is not tied to a hash computed from the class
     * shape.
     */
    private static final long serialVersionUID = 1L;
	private String bookid;
    private int restype;
	private String title;
	private String coverUrl;
	private String content;
	private String url;
    /** A Bitmap is not Serializable, so the image stays behind when the content goes into an intent. */
    private transient Bitmap bitmap;
    private String appName;
    private String bookPath;

    public String getBookId() {
        return bookid;
    }

    public void setBookId(String bookId) {
        this.bookid = bookId;
    }

    public int getRestype() {
        return restype;
    }

    public void setRestype(int restype) {
        this.restype = restype;
    }

    public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

    public boolean hasCoverUrl() {
        // Needs a network URL, so a local file path returns false even when it is set.
        return !TextUtils.isEmpty(coverUrl) && URLUtil.isNetworkUrl(coverUrl);
    }

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUrl() {
		return url;
	}

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean hasUrl() {
        // Only checks for a non-empty string; unlike hasCoverUrl, the scheme is not checked.
        // QqShare uses this to choose between its SDK link share and a plain text share.
        return !TextUtils.isEmpty(url);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getBookPath() {
        return bookPath;
    }

    public void setBookPath(String bookPath) {
        this.bookPath = bookPath;
    }
}
