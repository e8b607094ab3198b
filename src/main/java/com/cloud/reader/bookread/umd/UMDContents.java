/*
 * Shows a book's chapter list in pages of twenty and opens the text reader at the chapter picked.
 * onCreate runs initData, which loads the file and fills the static offsets and chapters.
 * notifyActivity then either hands the file straight to the reader through directRead, or queues a
 * handler message that finds the chapter for the intent's position and builds the list in showUI.
 * Paging actions change current_page, then call changPage for the page counter and setChapterList
 * to rebuild the adapter. The static turnPage and getChapterName read the same static offsets and
 * chapters, so they need a book loaded first.
 */
package com.cloud.reader.bookread.umd;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.cloud.reader.book.BookExporter;
import com.cloud.reader.book.BookLoader;
import com.cloud.reader.book.BookParser;
import com.cloud.reader.book.ChapterList;
import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.browser.list.NamedItem;
import com.cloud.reader.browser.list.NamedItemAdapter;
import com.cloud.reader.common.ActivityStack;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.common.content.ContentActivity;
import com.cloud.reader.favorite.HistoryDatabase;
import com.cloud.reader.favorite.note.ReadHistory;
import com.toutiao.reader.R;

import java.util.ArrayList;
import java.util.List;

public class UMDContents extends ContentActivity {

    /**
     * Result code that, in onActivityResult, makes this screen re-focus the list instead of
     * closing.
     */
    public static final int RESULT_JUMPTO_CONTENTS = 1000;
    /**
     * Result code passed to setResult when a chapter is clicked while isReading is true.
     */
    public static int SELECTED_CHAPTER = 3;
    /**
     * Values of turnPage's type argument, asking for the previous or the next chapter start.
     */
    public static final int PRE_CHAPTER = 1;
    public static final int NEXT_CHAPTER = 2;
    private static final int READ_UMD_EZINEBOOK_REQUEST = 1001;
    /**
     * Chapters per list page; every page, index and row computation below divides or multiplies by
     * it.
     */
    private static final int PAGESIZE = 20;
    private int booktype = 0;
    private BookParser umd = new BookParser();
    private String UMDPath = null;
    /**
     * Set by setChapterList when the book has no chapters, so itemClick opens the reader at
     * location 0 instead of looking up a page offset.
     */
    private boolean chaptersIsEmpty = false;
    /**
     * Static so turnPage and getChapterName can be called without an instance; they keep the
     * values from the last successful load.
     */
    private static ChapterList chapters = null;
    /**
     * Chapter start offsets from the parser, indexed like chapters; getFocusItem scans them in
     * order and expects them ascending.
     */
    private static int[] offsets = null;
    private boolean isReading = false;
    private String from = null;
    private NamedItemAdapter adapter = null;
    private int totalChapters = 0;
    /**
     * 1-based list page on screen.
     */
    private int current_page = 1;
    /**
     * Page and row within it of the chapter matching the reading position, set by showUI;
     * setChapterList highlights that row only while that page is shown.
     */
    private int last_selection = -1;
    private int last_page = -1;
    private boolean isDirectRead;
    /**
     * Created with the activity, so it runs on that thread and handles the message queued from the
     * worker thread in notifyActivity; it reads the position passed in the intent and focuses the
     * list on its chapter.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long totalOffset = UMDContents.this.getIntent()
                    .getLongExtra("totalOffset", 0);
            int offset = UMDContents.this.getIntent().getIntExtra(
                    "offset", 0);
            int itemId = getFocusItem(totalOffset, offset);
            showUI(itemId);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
        notifyActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only applies when opened from "FileBrowser". Type 1 goes straight to the reader at the saved
     * position and returns true, so the list is never built. Any other type, 2 or a file that did
     * not load (0), shows a toast, finishes and returns true as well.
     */
    private boolean directRead() {
        Boolean skip = false;
        if ((from != null) && from.equals("FileBrowser") && booktype == 1) {
            long location = 0;
            int sectOffset = 0, actualOffset = 0;
            HistoryDatabase db = new HistoryDatabase();
            db.openDatabase();
            // A missing bookmark leaves location and both offsets at 0, so the reader starts at
            // the beginning.
            ReadHistory history = db.getBookmarkByPath(UMDPath);
            if (history != null) {
                location = history.getMarkExcursion();
                sectOffset = history.getSectOffset();
                actualOffset = history.getOffset();
            }
            db.close();
            Intent intent = new Intent(this, TextViewerActivity.class);
            intent.putExtra("from", "FileBrowser");
            intent.putExtra("absolutePath", UMDPath);
            intent.putExtra("location", location);
            intent.putExtra("sectOffset", sectOffset);
            intent.putExtra("actualOffset", actualOffset);
            // The answer comes back to onActivityResult under READ_UMD_EZINEBOOK_REQUEST.
            startActivityForResult(intent, READ_UMD_EZINEBOOK_REQUEST);
            skip = true;
        } else if (from != null && from.equals("FileBrowser") && booktype != 1) {
            ToastUtil.showResShort(R.string.not_support_format);
            finish();
            skip = true;
        }
        return skip;
    }

    /**
     * Returns the start offset of the chapter before or after the one holding the position, or -1
     * when there is none or type is neither PRE_CHAPTER nor NEXT_CHAPTER. getFocusItem adds type
     * to totalOffset. With offsets {0, 100, 250} and totalOffset 120: NEXT_CHAPTER looks up 122,
     * chapter 1, and returns 250; PRE_CHAPTER looks up 121 and returns 0.
     */
    public static int turnPage(long totalOffset, int type) {
        int newOffset = -1;
        int itemId = getFocusItem(totalOffset, type);
        if (itemId != -1) {
            switch (type) {
            case PRE_CHAPTER:
                if (itemId > 0) {
                    newOffset = offsets[itemId - 1];
                }
                break;
            case NEXT_CHAPTER:
                // The pre-increment means the last chapter has no next one and yields -1.
                if (itemId < offsets.length && (++itemId < offsets.length)) {
                    newOffset = offsets[itemId];
                }
                break;
            default:
                break;
            }
        }
        return newOffset;
    }

    /**
     * Title of the chapter holding totalOffset, or an empty string when no chapter matches or
     * reading the title throws.
     */
    public static String getChapterName(long totalOffset) {
        String chapterName = "";
        int id = getFocusItem(totalOffset, 0);
        try {
            if (id != -1 && id < chapters.size()) {
                chapterName = chapters.get(id).getTitle();
            }
        } catch (Exception e) {
            Logger.error(e);
        }
        return chapterName;
    }

    /**
     * If loading throws, offsets and chapters keep whatever the static fields held before, and
     * booktype stays 0, so directRead closes the screen.
     */
    private void initData() {
        // The absolutePath extra must be present; from may be null, which turns off the
        // direct-read path.
        Bundle bundle = this.getIntent().getExtras();
        UMDPath = new String(bundle.getString("absolutePath"));
        from = bundle.getString("from");
        try {
            new BookLoader(UMDPath).load();
            // The returned type decides later behaviour: only type 1 is ever opened in the reader.
            booktype = BookExporter.detectFormat(UMDPath, umd);
            offsets = umd.pageOffsets;
            chapters = umd.getChapters();
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Clamps the requested page to 1..page count and rebuilds the list only when the page changes.
     * With 45 chapters a request for 9 becomes 45/20+1 = 3; with 40 chapters it becomes 40/20 = 2,
     * since the remainder is zero.
     */
    public void jumpPage(int current_page) {
        if (current_page <= 0) {
            current_page = 1;
        }
        if (current_page >= umd.getChapters().size() / PAGESIZE + 1) {
            if (umd.getChapters().size() % PAGESIZE == 0) {
                current_page = umd.getChapters().size() / PAGESIZE;
            } else {
                current_page = umd.getChapters().size() / PAGESIZE + 1;
            }
        }
        if (current_page != this.current_page) {
            this.current_page = current_page;
            changPage(this.current_page);
            setChapterList();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Turns a chapter index into a list page and row: index 45 gives page 45/20+1 = 3 and row
     * 45%20 = 5. Both are kept in last_page and last_selection so later rebuilds of that page keep
     * the highlight. The page footer is shown only when there are more than twenty chapters.
     */
    private void showUI(int itemId) {
        last_page = itemId / PAGESIZE + 1;
        current_page = last_page;
        last_selection = itemId % PAGESIZE;
        changPage(current_page);
        setChapterList();
        if (current_page == last_page) {
            listView.setSelection(last_selection);
            listView.requestFocus();
        }
        skipToTab(0);
        skipContentToTab(0);
        if (umd.getChapterCount() > PAGESIZE) {
            layout_floor.setVisibility(View.VISIBLE);
        } else {
            layout_floor.setVisibility(View.GONE);
        }
    }

    /**
     * Page count is the chapter count divided by twenty, rounded up: 45 chapters give 3 pages, 40
     * give 2.
     */
    private void changPage(int current_page) {
        if (umd.getChapters().size() % PAGESIZE == 0) {
            updatePageInfo(current_page, umd.getChapters().size() / PAGESIZE);
            text_jump.setText(current_page + "/"
                    + umd.getChapters().size() / PAGESIZE);
        } else {
            updatePageInfo(current_page,
                    (umd.getChapters().size() / PAGESIZE + 1));
        }
    }

    /**
     * Builds the rows for current_page: itemId starts at the index just before the page and is
     * incremented before each use, so page 3 of 45 chapters lists titles 40 to 44 and stops early.
     * An empty book gets a single placeholder row instead. A new adapter is made on each call.
     */
    private void setChapterList() {
        totalChapters = chapters.size();
        List<NamedItem> payloadList = new ArrayList<NamedItem>();
        int itemId = (current_page - 1) * PAGESIZE;
        if (!chapters.isEmpty()) {
            for (int j = 0; j < PAGESIZE; j++) {
                itemId = itemId + 1;
                if (itemId <= totalChapters) {
                    NamedItem navItem = new NamedItem(chapters
                            .get(itemId - 1).getTitle());
                    payloadList.add(navItem);
                } else {
                    break;
                }
            }
        } else {
            chaptersIsEmpty = true;
            NamedItem navItem = new NamedItem(getString(R.string.no_chapter));
            payloadList.add(navItem);
        }
        adapter = new NamedItemAdapter(this);
        adapter.setItems(payloadList);
        listView.setAdapter(adapter);
        if (current_page == last_page) {
            adapter.setSelected(last_selection);

        }
    }

    /**
     * Finds the chapter holding position totalOffset + offset. The first start at or past the
     * position is chosen when it equals the position, otherwise the one before it; positions past
     * the last start map to the last chapter. With offsets {0, 100, 250}: 100 gives 1, 120 gives
     * 1, 40 gives 0, 300 gives 2, and a negative position gives 0 through the i == 0 case.
     */
    private static int getFocusItem(long totalOffset, int offset) {
        long curOffset = 0;
        curOffset = totalOffset + offset;
        int size = offsets.length - 1;
        for (int i = 0; i < offsets.length; i++) {
            if (curOffset <= offsets[i]) {
                if (curOffset == offsets[i] || i == 0) {
                    return i;
                }
                return i - 1;
            } else if (i == size && curOffset >= offsets[size]) {
                return size;
            }
        }
        if (offset == 1 && curOffset >= offsets[size]) {
            return size;
        }
        return -1;
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // A reader returning RESULT_JUMPTO_CONTENTS with a position gets the list re-focused on
        // that chapter; any other result, a cancelled one included, closes this screen too.
        if (requestCode == READ_UMD_EZINEBOOK_REQUEST) {
            if (resultCode == RESULT_JUMPTO_CONTENTS) {
                long totalOffset = data.getLongExtra(
                        "totalOffset", 0);
                int offset = data
                        .getIntExtra("offset", 0);
                int itemId = getFocusItem(totalOffset, offset);
                showUI(itemId);
            } else {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void initLayoutContent() {
        super.initLayoutContent();
    }

    @Override
    protected void notifyActivity() {
        super.notifyActivity();
        // When directRead has already opened the reader or closed the screen, the list is never
        // built.
        isDirectRead = directRead();
        if (!isDirectRead) {
            // Sending from a new thread queues the message, so showUI runs later on the activity's
            // thread, after onCreate has returned.
            new Thread() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                }
            }.start();
        }
    }

    protected boolean keyBack() {
        return super.keyBack();
    }

    protected void btnBack() {
        super.btnBack();
        finish();
    }

    /**
     * Steps back one page, wrapping from page 1 to the last: 45 chapters give (45-1)/20+1 = 3.
     */
    protected void pagePre(View v) {
        super.pagePre(v);
        if (current_page > 1) {
            current_page--;
            changPage(current_page);
            setChapterList();
        } else {
            current_page = (umd.getChapters().size() - 1) / PAGESIZE + 1;
            changPage(current_page);
            setChapterList();
        }
    }

    /**
     * Steps forward while chapters remain past this page, else wraps to page 1: with 45 chapters,
     * page 3 reaches 60, so it wraps.
     */
    protected void pageNext(View v) {
        super.pageNext(v);
        if (current_page * PAGESIZE < umd.getChapters().size()) {
            current_page++;
            changPage(current_page);
            setChapterList();
        } else {
            current_page = 1;
            changPage(current_page);
            setChapterList();
        }
    }

    /**
     * Empty input is ignored; input that is not a number counts as past the last page. The value
     * is clamped as jumpPage clamps it, so jumpPage acts only when it differs from current_page.
     */
    protected void pageJump(String text_jumpnum_string) {
        super.pageJump(text_jumpnum_string);
        if (!text_jumpnum_string.equals("")) {
            int j_page = current_page;
            int totalPage;
            try {
                totalPage = Integer.parseInt(text_jumpnum_string);
            } catch (NumberFormatException exception) {
                totalPage = umd.getChapters().size() / PAGESIZE + 1;
                Logger.debug(exception);
            }
            if (totalPage <= 0) {
                totalPage = 1;
            } else if (totalPage >= umd.getChapters().size() / PAGESIZE + 1) {
                if (umd.getChapters().size() % PAGESIZE == 0) {
                    totalPage = umd.getChapters().size() / PAGESIZE;
                }else{
                    totalPage = umd.getChapters().size() / PAGESIZE + 1;
                }
            }
            jumpPage(totalPage);
        }
    }

    /**
     * For type 1, any open text viewer is finished before a new one starts at the offset of
     * chapter (current_page-1)*20 + position; row 4 on page 2 is chapter 24. This screen finishes
     * in both branches of type 1. Type 2 only shows a toast and stays open.
     */
    protected void itemClick(AdapterView<?> parent, View view, int position,
            long id) {
        super.itemClick(parent, view, position, id);
        adapter.setSelected(position);
        adapter.notifyDataSetChanged();
        if (booktype == 1) {
            if (isReading) {
                setResult(SELECTED_CHAPTER);
            } else {
                BaseActivity reading = ActivityStack.getInstance()
                        .findMatching(new ActivityStack.ActivityPredicate() {

                            @Override
                            public boolean matches(BaseActivity activity) {
                                return BaseActivity.ActivityType.text_view.equals(activity
                                        .getActivityType());
                            }
                        });
                if (reading != null) {
                    reading.finish();
                }
                Intent intent = new Intent(this, TextViewerActivity.class);
                Bundle bundle = new Bundle();
                if (!chaptersIsEmpty) {
                    bundle.putLong("location",
                            umd.getPageOffset((current_page - 1) * PAGESIZE
                                    + position));
                } else {
                    bundle.putLong("location", 0);
                }
                bundle.putInt("sectOffset", 0);
                bundle.putString("absolutePath", UMDPath);
                intent.putExtras(bundle);
                startActivityForResult(intent, READ_UMD_EZINEBOOK_REQUEST);
            }
            finish();
        } else if (booktype == 2) {
            ToastUtil.showResShort(R.string.not_support_format);
        }
    }

    protected void itemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        super.itemLongClick(parent, view, position, id);
    }

    protected void onContentResume() {
        super.onContentResume();
    }

    @Override
    protected Bundle getBookMarkData() {

        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        bundle.putString("bookName", this.getIntent().getStringExtra("filepath"));
        bundle.putString("bookID", this.getIntent().getStringExtra("markBookId"));
        bundle.putString("url", this.getIntent().getStringExtra("key_primeval_url"));
        bundle.putInt("chapterIndex", this.getIntent().getIntExtra("chapterIndex", -1));
        bundle.putString("chapterName", this.getIntent().getStringExtra("chapterName"));
        return bundle;
    }

    @Override
    protected Bundle getBookNoteData() {
        Bundle bundle = new Bundle();
        String filePath = this.getIntent().getStringExtra("filepath");
        String bookId = this.getIntent().getStringExtra("markBookId");
        String url = this.getIntent().getStringExtra("key_primeval_url");
        int chapterIndex = this.getIntent().getIntExtra("chapterIndex", -1);
        String chapterName = this.getIntent().getStringExtra("chapterName");
        if (!TextUtils.isEmpty(filePath)) {
            bundle.putInt("type", 1);
            bundle.putString("bookName", filePath);
            bundle.putString("bookID", bookId);
            bundle.putString("url", url);
            bundle.putInt("chapterIndex", chapterIndex);
            bundle.putString("chapterName", chapterName);
        } else {
            bundle.putInt("type", 0);
            bundle.putString("bookName", this.getIntent().getStringExtra("booknoteids"));
        }
        return bundle;
    }

}
