package com.cloud.reader.data;

import com.obnoren.dialog.CommonDialog;

/**
 * Result of loading one online chapter (ChapterPageLoader.loadChapter, LoaderFacade.downloadChapter).
 * Status 6: the chapter is on disk at getFilePath() (or its text is in the content); 1: a charged
 * chapter waits for the user to confirm the dialog builder; 13: login needed; 14: network error;
 * 16: the chapter was not paid; 0: nothing was loaded.
 */
public class ChapterInfo2 {
	private int status;
	private String filePath;
	private String url;
	private String content;
	private int chapterIndex;
	private String chapterName;
	private boolean needDown;
	private boolean found;
	private CommonDialog.AlertDialogBuilder dialogBuilder;
	private CommonDialog dialog;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * True once the chapter is on disk or in memory (status 6).
	 */
	public boolean isComplete() {
		return status == 6;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * The address the chapter was loaded from.
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getChapterIndex() {
		return chapterIndex;
	}

	public void setChapterIndex(int chapterIndex) {
		this.chapterIndex = chapterIndex;
	}

	public String getChapterName() {
		return chapterName;
	}

	public void setChapterName(String chapterName) {
		this.chapterName = chapterName;
	}

	public void setNeedDown(boolean needDown) {
		this.needDown = needDown;
	}

	public void setFound(boolean found) {
		this.found = found;
	}

	public CommonDialog.AlertDialogBuilder getDialogBuilder() {
		return dialogBuilder;
	}

	public void setDialogBuilder(CommonDialog.AlertDialogBuilder dialogBuilder) {
		this.dialogBuilder = dialogBuilder;
	}

	public CommonDialog getDialog() {
		return dialog;
	}

	public void setDialog(CommonDialog dialog) {
		this.dialog = dialog;
	}
}
