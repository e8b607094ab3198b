/*
 * Shows the text and HTML entries of an archive as a paged chapter list and opens the chosen entry
 * in a reader. onCreate builds the archive reader from the "compressfilepath" extra and collects
 * the matching entries sorted by pinyin. notifyActivity then restores the last-read entry from
 * HistoryDatabase and shows its page. A click, a back key or a next/previous result extracts the
 * entry on a worker thread, which sets tempFilePath and chapterName and posts to
 * deCompressFileHandler. The handler picks a viewer by file suffix, passes the entry lists on and
 * closes this screen; currentPosition is the absolute index into mFileEntries shared by all of
 * these steps.
 */
package com.cloud.reader.browser.compressfile;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.cloud.logging.Logger;
import com.cloud.reader.bookread.picture.ViewImage;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.vipimage.VipImage;
import com.cloud.reader.browser.list.ChapterAdapter;
import com.cloud.reader.browser.list.ChapterItem;
import com.cloud.reader.browser.sort.PinyinNameComparator;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.content.ContentActivity;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.favorite.note.ReadHistory;
import com.cloud.reader.util.AppUtils;
import com.toutiao.reader.R;

import java.util.ArrayList;
import java.util.Collections;

public class CompressFileActivity extends ContentActivity {

    /**
     * Stays null when the path extra is missing or the factory rejects the file, and fillList then
     * leaves every list empty.
     */
    private CompressFile compressFile = null;
    private String compressFileAbsolutePath = null;
    /**
     * Visible chapters in pinyin order; each item's selection keeps its original index in the
     * archive's entry-name list, so sorting does not lose which entry it is.
     */
    private ArrayList<ChapterItem> mFileEntries = new ArrayList<ChapterItem>();

    private String tempFilePath = null;
    private String chapterName;// 当前章节名
    /**
     * Absolute index into mFileEntries, not a row on the current page; -1 means nothing is chosen
     * or restored yet.
     */
    private int currentPosition = -1;
    public ArrayList<String> fileNameList = null;
    /**
     * filePathList and compressEntryIdList are filled in mFileEntries order, so the "filePosition"
     * passed to viewers (currentPosition) indexes both of them directly.
     */
    public ArrayList<String> filePathList = new ArrayList<String>();
    public ArrayList<String> compressEntryIdList = new ArrayList<String>();
    // 章节列表
    private ChapterAdapter itla = null;
    // 当前页
    private int currentPage = 1;
    // 总页数
    private int totalPages = 0;
    /**
     * Rows per list page; all page and row arithmetic below divides by this value.
     */
    public static final int PAGESIZE = 20;

    /**
     * Result codes from the viewers started here run from 1001 to 1004, derived from
     * REQUEST_LABEL, and onActivityResult branches on them.
     */
    public static final int REQUEST_LABEL = 1000;
    public static final int RESULT_NEXT = REQUEST_LABEL + 1;
    public static final int RESULT_PRE = REQUEST_LABEL + 2;
    public static final int RESULT_NOTVIPIMAGE = REQUEST_LABEL + 3;
    public static final int RESULT_JUMPTO_CONTENTS = REQUEST_LABEL + 4;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        notifyActivity();
    }

    /**
     * Order matters: fillPathList copies mFileEntries, so it must run after fillList has filtered
     * and sorted it.
     */
    private void initData() {
        initBase();
        fillList();
        fillPathList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 根据历史记录显示最后章数 初始化当前选择项
     */
    private void historyDispath() {
        HistoryDatabase mHistoryDatabase = new HistoryDatabase();
        try {
            mHistoryDatabase.openDatabase();
            ReadHistory mRn = mHistoryDatabase.getBookmarkByPath(compressFileAbsolutePath);
            // Without a saved record or a file list, currentPosition stays -1 and page 1 is shown.
            if (mRn != null && fileNameList != null) {
                // 压缩类型
                if(compressFile.getType() == 2){
                    int selection = mRn.getChapterIndex();
                    int n = mFileEntries.size();
                    for (int i = 0; i < n; i++) {
                        int sec = mFileEntries.get(i).getSelection();
                        if (sec == selection) {
                            currentPosition = i;
                            break;
                        }
                    }
                }else{
                    int n = mFileEntries.size();
                    String filePath = mRn.getChapterName();
                    for (int i = 0; i < n; i++) {
                        String fileList = mFileEntries.get(i).getName();
                        if (fileList.equals(filePath)) {
                            currentPosition = i;
                            break;
                        }
                    }
                }
            }
            // For example, currentPosition 45 gives 45 / 20 + 1 = page 3; with -1, Java's integer
            // division toward zero gives 0, so page 1.
            currentPage = currentPosition / PAGESIZE + 1;
            changePage(currentPage);
            setChapterList(true);
        } catch (Exception e) {
            Logger.debug(e);
        } finally {
            // The database is closed even when the lookup or the list setup throws; errors are
            // only logged.
            mHistoryDatabase.close();
        }
    }

    /**
     * 跳到第current页
     * 
     * @param current
     */
    public void jumpPage(int current) {
        // Clamps the page to 1..totalPages and redraws only when the page actually changes.
        if (current <= 0) {
            current = 1;
        } else if (current >= totalPages) {
            current = totalPages;
        }

        if (current != currentPage) {
            currentPage = current;
            changePage(currentPage);
            setChapterList(false);
        }
    }

    private void initBase() {
        // The archive path is copied into the "filepath" extra so getBookMarkData and
        // getBookNoteData can read it as the book name.
        compressFileAbsolutePath = this.getIntent().getStringExtra("compressfilepath");
        this.getIntent().putExtra("filepath",compressFileAbsolutePath);
        if (compressFileAbsolutePath != null) {
            compressFile = CompressFileFactory.createCompressFile(compressFileAbsolutePath);
        }
    }

    private void fillPathList() {
        // Builds two lists parallel to mFileEntries: entry names, and original entry indexes
        // written as decimal strings.
        for (int i = 0; i < mFileEntries.size(); i++) {
            String fileName = mFileEntries.get(i).getName();
            filePathList.add(fileName);
            int idInComeFile = mFileEntries.get(i).getSelection();
            compressEntryIdList.add(Integer.toString(idInComeFile));
        }
    }

    private void fillList() {
        if (compressFile != null) {
            fileNameList = compressFile.getFileNames();
            ArrayList<String> fileEntries = compressFile.getEntryNames();
            if (fileNameList != null && fileEntries != null) {
                // fileNameList is sorted on its own here; it is passed to viewers as "fileList"
                // and is separate from the filtered chapter list.
                java.util.Collections.sort(fileNameList, new PinyinNameComparator(this));
                for (int i = 0; i < fileEntries.size(); i++) {
                    String lastName = fileEntries.get(i);

                    boolean flag = false;
                    // Only entries whose names end in a suffix from the text or HTML resource
                    // arrays become chapters; all others are skipped.
                    if (AppUtils.endsWithAnySuffix(lastName, R.array.fileEndingText)) {
                        flag = true;
                    } else if (AppUtils.endsWithAnySuffix(lastName, R.array.fileEndingHTML)) {
                        flag = true;
                    }

                    if (flag) {
                        ChapterItem chapterItem = new ChapterItem(lastName, lastName);
                        // Stores i, the entry's index in getEntryNames order, which
                        // ZipCompressFile.extractIndexToCache and the history "chapterIndex" use
                        // later.
                        chapterItem.setSelection(i);
                        mFileEntries.add(chapterItem);
                    }
                }
                Collections.sort(mFileEntries, new PinyinNameComparator(this));
                // Ceiling division: 41 items give 40 / 20 + 1 = 3 pages, and an empty list gives
                // -1 / 20 + 1 = 1 page.
                totalPages = (mFileEntries.size() - 1) / PAGESIZE + 1;
                currentPage = currentPosition / PAGESIZE + 1;
            }
        }
    }

    /**
     * Rebuilds the adapter with at most PAGESIZE items starting at the current page's first index.
     * The flag also scrolls to and focuses the selected row; it is true only when restoring from
     * history.
     */
    private void setChapterList(boolean flag) {
        itla = new ChapterAdapter(this);
        int start = (currentPage - 1) * PAGESIZE;
        int length = 0;
        ArrayList<ChapterItem> contain = new ArrayList<ChapterItem>();
        for (int i = start; i < mFileEntries.size(); i++) {
            contain.add(mFileEntries.get(i));
            length++;
            if (length >= PAGESIZE) {
                break;
            }
        }
        itla.setItems(contain);
        listView.setAdapter(itla);

        // The highlight is set only when the shown page contains currentPosition; for example,
        // position 45 on page 3 highlights row 45 % 20 = 5.
        if (currentPage == (currentPosition / PAGESIZE + 1)) {
            int selected = currentPosition % PAGESIZE;
            itla.setSelected(selected);
            if (flag) {
                listView.setSelection(selected);
                listView.requestFocus();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_NEXT) {
            // At the last entry only a toast is shown; otherwise currentPosition moves first, so
            // the worker thread reads the new index.
            if (currentPosition == mFileEntries.size() - 1) {
                ToastUtil.showResShort(R.string.last_chapter);
            } else {
                currentPosition++;
                showWaiting(true, 0);
                new Thread() {
                    public void run() {
                        chapterName = mFileEntries.get(currentPosition).getName();
                        // ZIP archives extract by original entry index to a cache file, while
                        // other types extract by name; both leave the file path in tempFilePath
                        // for the handler.
                        if (compressFile instanceof ZipCompressFile) {
                            tempFilePath = ((ZipCompressFile) compressFile).extractIndexToCache(chapterName, mFileEntries
                                    .get(currentPosition).getSelection());
                        } else {
                            tempFilePath = compressFile.extractEntry(chapterName, false);
                        }
                        deCompressFileHandler.sendEmptyMessage(0);
                    }
                }.start();
            }
        } else if (resultCode == RESULT_PRE) {
            // Mirrors the next-chapter branch: at index 0 or below a toast is shown, otherwise the
            // previous entry is extracted in the background.
            if (currentPosition <= 0) {
                ToastUtil.showResShort(R.string.first_chapter);
            } else {
                currentPosition--;
                showWaiting(true, 0);
                new Thread() {
                    public void run() {
                        chapterName = mFileEntries.get(currentPosition).getName();
                        if (compressFile instanceof ZipCompressFile) {
                            tempFilePath = ((ZipCompressFile) compressFile).extractIndexToCache(chapterName, mFileEntries
                                    .get(currentPosition).getSelection());
                        } else {
                            tempFilePath = compressFile.extractEntry(chapterName, false);
                        }
                        deCompressFileHandler.sendEmptyMessage(0);
                    }
                }.start();
            }
        } else if (resultCode == RESULT_NOTVIPIMAGE) {
            // Unlike the other branches, this extraction runs on the calling thread, and it always
            // extracts by name before handing the file to ViewImage.
            chapterName = mFileEntries.get(currentPosition).getName();
            tempFilePath = compressFile.extractEntry(chapterName, false);
            Intent intent = new Intent(this, ViewImage.class);
            intent.putExtra("filepath", tempFilePath);
            intent.putExtra("from", "compressFile");
            intent.putExtra("compressFileAbsolutePath", compressFileAbsolutePath);
            intent.putExtra("filePathList", filePathList);
            intent.putExtra("filePosition", currentPosition);
            intent.putExtra("fileList", fileNameList);
            intent.putExtra("compressEntryIdList", compressEntryIdList);
            startActivityForResult(intent, REQUEST_LABEL);
        }
    }

    private void changePage(int current) {
        // The paging bar is shown only when there is more than one page, and then the page label
        // is updated.
        if (totalPages > 1) {
            layout_floor.setVisibility(View.VISIBLE);
        } else {
            layout_floor.setVisibility(View.GONE);
        }
        updatePageInfo(current, totalPages);
    }

    /**
     * position is an absolute index into mFileEntries; the waiting indicator stays up until the
     * handler's hideWaiting runs.
     */
    private void onItemClick(final int position) {
        showWaiting(true, 0);
        new Thread() {
            public void run() {
                chapterName = mFileEntries.get(position).getName();
                if (compressFile instanceof ZipCompressFile) {
                    tempFilePath = ((ZipCompressFile) compressFile).extractIndexToCache(chapterName, mFileEntries.get(position)
                            .getSelection());
                } else {
                    tempFilePath = compressFile.extractEntry(chapterName, false);
                }

                deCompressFileHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * Created in a field initializer, so the handler is bound to the thread that constructs the
     * activity, and handleMessage runs there rather than on the worker thread. It reads
     * tempFilePath and chapterName set by that worker just before it posts.
     */
    private Handler deCompressFileHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A null path or a suffix matching no branch opens nothing and only hides the waiting
            // indicator.
            if (tempFilePath != null) {
                // Text branch: it loads the saved reading location for this entry from history
                // when a record exists, then starts the text viewer and finishes this screen.
                if (AppUtils.endsWithAnySuffix(tempFilePath, R.array.fileEndingText)) {
                    Intent intent = new Intent(CompressFileActivity.this, TextViewerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("from", "RARBrowser");
                    bundle.putString("absolutePath", compressFileAbsolutePath);
                    bundle.putString("chapterName", chapterName);

                    if (chapterName != null) {
                        HistoryDatabase mHistoryDatabase = new HistoryDatabase();
                        mHistoryDatabase.openDatabase();
                        // Reads the saved reading location by column position, so these indexes
                        // must follow the column order returned by queryChapterHistory.
                        Cursor RCursor = mHistoryDatabase.queryChapterHistory(compressFileAbsolutePath, chapterName);
                        if (RCursor != null && RCursor.getCount() > 0) {
                            RCursor.moveToFirst();
                            bundle.putLong("location", RCursor.getLong(2));
                            bundle.putInt("sectOffset", RCursor.getInt(3));
                            bundle.putInt("actualOffset", RCursor.getInt(15));
                            RCursor.close();
                        } else if (RCursor != null) {
                            RCursor.close();
                        }
                        mHistoryDatabase.close();
                    }
                    bundle.putStringArrayList("filePathList", filePathList);
                    bundle.putInt("filePosition", currentPosition);
                    bundle.putString("compressFileAbsolutePath", compressFileAbsolutePath);
                    bundle.putStringArrayList("fileList", fileNameList);
                    bundle.putStringArrayList("compressEntryIdList", compressEntryIdList);
                    bundle.putInt("chapterIndex", mFileEntries.get(currentPosition).getSelection());
                    bundle.putString("chapterName", mFileEntries.get(currentPosition).getName());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_LABEL);
                    finish();
                } else if (AppUtils.endsWithAnySuffix(tempFilePath, R.array.fileEndingHTML)) {
                    Intent intent = new Intent(CompressFileActivity.this, TextViewerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("from", "RARBrowser");
                    bundle.putString("absolutePath", compressFileAbsolutePath);
                    bundle.putString("chapterName", chapterName);

                    // HTML branch: before opening, it saves a history record for this entry with
                    // zero offsets; errors are logged, and the database is closed in every case.
                    if (chapterName != null) {
                        HistoryDatabase mHistoryDatabase = new HistoryDatabase();
                        try {
                            mHistoryDatabase.openDatabase();
                            mHistoryDatabase.saveHistory(compressFileAbsolutePath, "", 0, 0, 0, 0, 0, chapterName);
                        } catch (Exception e) {
                            Logger.error(e);
                        } finally {
                            mHistoryDatabase.close();
                        }
                    }
                    bundle.putStringArrayList("filePathList", filePathList);
                    bundle.putInt("filePosition", currentPosition);
                    bundle.putString("compressFileAbsolutePath", compressFileAbsolutePath);
                    bundle.putStringArrayList("fileList", fileNameList);
                    bundle.putStringArrayList("compressEntryIdList", compressEntryIdList);
                    bundle.putInt("chapterIndex", mFileEntries.get(currentPosition).getSelection());
                    bundle.putString("chapterName", mFileEntries.get(currentPosition).getName());
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_LABEL);
                    finish();
                } else if (AppUtils.endsWithAnySuffix(tempFilePath, R.array.fileEndingImage)) {
                    // Image branch: it marks the archive's earlier history as deleted, then saves
                    // a new record holding the entry's original index and name.
                    HistoryDatabase mHistoryDatabase = new HistoryDatabase();
                    mHistoryDatabase.openDatabase();
                    mHistoryDatabase.markHistoryDeleted(compressFileAbsolutePath);
                    // True unless this is the last entry in filePathList; the saved record then
                    // gets 0, or 100 for the last entry.
                    boolean flag = currentPosition < filePathList.size() - 1;
                    mHistoryDatabase.saveHistoryWithChapterIndex(compressFileAbsolutePath, chapterName, 0, 0, System.currentTimeMillis(), 0,
                            ((flag) ? 0 : 100), mFileEntries.get(currentPosition).getSelection(),
                            mFileEntries.get(currentPosition).getName());
                    mHistoryDatabase.close();
                    Intent intent = new Intent(getBaseContext(), VipImage.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("absolutePath", tempFilePath);
                    bundle.putString("from", "compressFile");
                    bundle.putStringArrayList("filePathList", filePathList);
                    bundle.putInt("filePosition", currentPosition);
                    bundle.putString("compressFileAbsolutePath", compressFileAbsolutePath);
                    bundle.putStringArrayList("compressEntryIdList", compressEntryIdList);
                    bundle.putStringArrayList("fileList", fileNameList);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, REQUEST_LABEL);
                    finish();
                }
            }
            // This runs after every branch, including those that have already called finish().
            hideWaiting();
        }
    };

    @Override
	protected void initLayoutContent() {
		super.initLayoutContent();
		
	}

	@Override
    protected void notifyActivity() {
        super.notifyActivity();
        changePage(currentPage);
        historyDispath();

        // The content tab is 1 when the list is empty and 0 otherwise.
        skipToTab(0);
        if (totalPages > 1) {
            layout_floor.setVisibility(View.VISIBLE);
        } else {
            layout_floor.setVisibility(View.GONE);
        }
        skipContentToTab(mFileEntries == null || mFileEntries.size() == 0 ? 1 : 0);
    }

    /**
     * Back reopens the last chosen or restored chapter when one exists, and closes only when
     * currentPosition is still -1. Returning true marks the key as handled.
     */
    @Override
    protected boolean keyBack() {
        int pos = currentPosition;
        if (pos >= 0) {
            onItemClick(pos);
        } else {
            finish();
        }
        return true;
    }

    @Override
    protected void btnBack() {
        super.btnBack();
        int pos = currentPosition;
        if (pos >= 0) {
            onItemClick(pos);
        } else {
            finish();
        }
    }

    @Override
    protected void pagePre(View v) {
        super.pagePre(v);
        if (currentPage > 1) {
            currentPage--;
            changePage(currentPage);
            setChapterList(false);
        } else {
            currentPage = totalPages;
            changePage(currentPage);
            setChapterList(false);
        }
    }

    @Override
    protected void pageNext(View v) {
        super.pageNext(v);
        if (currentPage < totalPages) {
            currentPage++;
            changePage(currentPage);
            setChapterList(false);
        } else {
            currentPage = 1;
            changePage(currentPage);
            setChapterList(false);
        }
    }

    @Override
    protected void pageJump(String pageStr) {
        super.pageJump(pageStr);
        // An empty string is ignored. Text that does not parse keeps totalPages, so it jumps to
        // the last page; larger numbers are capped there and values of 0 or below become 1 in
        // jumpPage.
        if (!pageStr.equals("")) {
            int totalPage = totalPages;
            try {
                totalPage = Integer.parseInt(pageStr);
            } catch (NumberFormatException e) {
            	Logger.debug(e);
            }
            jumpPage(totalPage > totalPages ? totalPages : totalPage);
        }
    }

    @Override
    protected void itemClick(AdapterView<?> adp, View v, int pos, long id) {
        super.itemClick(adp,v,pos,id);
        itla.setSelected(pos);
        itla.notifyDataSetChanged();
        // Converts a row on the page into an absolute index; for example, page 3, row 4 gives 2 *
        // 20 + 4 = 44.
        int position = (currentPage - 1) * PAGESIZE;
        currentPosition = position + pos;
        onItemClick(currentPosition);
    }

    @Override
    protected void itemLongClick(AdapterView<?> adp, View v, int pos, long id) {
        super.itemLongClick(adp,v,pos,id);
    }

    @Override
    protected void onContentResume() {
		super.onContentResume();
	}
    
    @Override
    protected void onTabChangeBefore(int index){
    	super.onTabChangeBefore(index);
    }
    
    @Override
    protected void onTabChangeAfter(int index){
    	super.onTabChangeAfter(index);
    }
    
	@Override
	protected Bundle getBookMarkData() {
		Bundle bundle = new Bundle();
		int type = 1;
		bundle.putInt("type", type);
		// "filepath" holds the archive path, put there by initBase; the type is always 1 here.
		bundle.putString("bookName",getIntent().getStringExtra("filepath"));
		bundle.putString("bookID", this.getIntent().getStringExtra("markBookId"));
		bundle.putString("url", this.getIntent().getStringExtra("key_primeval_url"));
		bundle.putInt("chapterIndex", this.getIntent().getIntExtra("chapterIndex", -1));
		bundle.putString("chapterName", this.getIntent().getStringExtra("chapterName"));
		return bundle;
	}
	
	@Override
	protected Bundle getBookNoteData() {
		Bundle bundle = new Bundle();
		String fileName = getIntent().getStringExtra("filepath");
		String bookID = getIntent().getStringExtra("markBookId");
		String url = getIntent().getStringExtra("key_primeval_url");
		int chapterIndex = this.getIntent().getIntExtra("chapterIndex", -1);
		String chapterName = this.getIntent().getStringExtra("chapterName");
		// With a book path the note is typed 1 and carries the chapter fields; otherwise it is
		// typed 0 and named by the "booknoteids" extra.
		if (!TextUtils.isEmpty(fileName)) {
			int type = 1;
			bundle.putInt("type", type);
			bundle.putString("bookName",fileName);
			bundle.putString("bookID", bookID);
			bundle.putString("url", url);
			bundle.putInt("chapterIndex", chapterIndex);
			bundle.putString("chapterName", chapterName);
		} else {
			int type = 0;
			bundle.putInt("type", type);
			bundle.putString("bookName",getIntent().getStringExtra("booknoteids"));
		}
		return bundle;
	}
}
