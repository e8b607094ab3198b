/*
 * Lists a reader's book notes and lets the user open, edit or delete them. onCreate inflates the
 * layout, binds the list listeners and then calls onBackPressed, which reloads the notes from the
 * Bundle kept in arguments: either by note ids (type 0) or by book and chapter (type 1). Clicks
 * and long-clicks go through showNoteAction, which shows dialogs that lead to openNote,
 * openNoteFile, deleteNote, deleteAllNotes or a content update. Each database change ends with
 * onBackPressed, so the list, the adapter and the empty or non-empty layout are rebuilt from
 * HistoryDatabase after every change.
 */
package com.cloud.reader.favorite;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.reader.book.BookLoader;
import com.cloud.base.util.file.PathUtil;
import com.cloud.logging.Logger;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookshelf.BookShelf;
import com.cloud.reader.browser.compressfile.CompressFile;
import com.cloud.reader.browser.compressfile.CompressFileFactory;
import com.cloud.reader.browser.list.ChapterItem;
import com.cloud.reader.browser.sort.PinyinNameComparator;
import com.cloud.reader.common.ActivityStack;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.favorite.note.BookNote;
import com.cloud.reader.favorite.note.NoteEdit;
import com.cloud.reader.favorite.noteadapter.NoteAdapter;
import com.cloud.reader.zone.ndaction.ActionDispatcher;
import com.cloud.reader.zone.novelzone.ChapterReader;
import com.cloud.reader.zone.novelzone.ROChapterActivity;
import com.cloud.reader.util.AppUtils;
import com.cloud.reader.util.CompressFileLauncher;
import com.toutiao.reader.R;
import com.obnoren.dialog.CommonDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class FavoriteNoteView extends FavoriteBaseFragment {
    /**
     * Action codes for showNoteAction. Any other value falls into its default branch and shows
     * nothing.
     */
    private static final int ACTION_DELETE_ONE = 0;
    private static final int ACTION_DELETE_ALL = 1;
    private static final int ACTION_OPERATION_DIALOG = 2; // 操作对话框
    private static final int ACTION_EDIT = 3;
    private static final int ACTION_LONG_CLICK_DIALOG = 4; // 长按对话框
    /**
     * State codes for updateEmptyState. STATE_NONE shows the empty layout and STATE_HAS shows the
     * list layout.
     */
    private static final int STATE_NONE = 1; // 空
    private static final int STATE_HAS = 2; // 非空

    private View rootView;
    private ListView listView;
    private NoteAdapter adapter;
    /**
     * Notes currently shown, in sorted order. onBackPressed replaces this list on each reload. It
     * is null before the first load, when the query finds nothing, or when the query fails before
     * any row is read.
     */
    private ArrayList<BookNote> notes;
    /**
     * When true, a plain click opens the edit dialog instead of the book. onBackPressed sets it
     * from the "editMode" key of arguments, or to false when there are no arguments.
     */
    private boolean editMode;
    private View hasLayout;
    private View noneLayout;
    private TextView emptyText;
    private ImageView emptyImage;
    private TextView emptyDetail;

    /**
     * Rows carry their BookNote as the view tag. A row whose tag is missing or is not a BookNote
     * ignores the click.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Object tag = view.getTag();

            if (tag != null && tag instanceof BookNote) {
                BookNote note = (BookNote) tag;

                if (editMode) {
                    showNoteAction(ACTION_EDIT, note);
                } else {
                    openNote(note);
                }
            }
        }
    };
    /**
     * Bundle passed to onCreate. Its "type", "ids", book keys and "editMode" drive both loading
     * and delete-all.
     */
    private Bundle arguments;
    private AdapterView.OnItemLongClickListener itemLongClickListener
            = new AdapterView.OnItemLongClickListener() {
        // Returning true consumes the long press, so the plain click listener does not also fire
        // for the same gesture.
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                       int position, long id) {
            Object tag = view.getTag();

            if (tag != null && tag instanceof BookNote) {
                BookNote note = (BookNote) tag;
                showNoteAction(ACTION_LONG_CLICK_DIALOG, note);
            }

            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Keep the bundle first, because onBackPressed at the end of onCreate reads it to load the
        // notes.
        this.arguments = savedState;
        // The layout must be inflated before initViews, which looks up every child view in
        // rootView.
        rootView = View.inflate(activity, R.layout.label_nddata,null);
        resetEditMode();
        initViews();
        // The views and listeners exist by this point. The first load therefore can attach the
        // adapter to listView and toggle the layouts.
        onBackPressed();
    }

    private void resetEditMode() {
        this.editMode = false;
    }

    private void initViews() {
        // The empty layout starts visible and the list layout hidden. updateEmptyState switches
        // them once the notes are loaded.
        noneLayout = rootView.findViewById(R.id.layout_none);
        noneLayout.setVisibility(View.VISIBLE);
        emptyImage = (ImageView) rootView.findViewById(R.id.image);
        emptyImage.setImageResource(R.drawable.empty_ic_note);
        emptyText = (TextView) rootView.findViewById(R.id.text);
        emptyText.setText(R.string.booknote_none);
        emptyDetail = (TextView) rootView.findViewById(R.id.detail);
        emptyDetail.setText(R.string.booknote_detail);
        emptyDetail.setVisibility(View.VISIBLE);

        hasLayout = rootView.findViewById(R.id.layout_has);
        hasLayout.setVisibility(View.GONE);

        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
    }

    /**
     * Opens the book at the note, then finishes the hosting activity. In a text chapter page, a
     * .txt note is instead returned to that page as a result.
     */
    private void openNote(BookNote note) {
        if (note != null) {
            // 当前为文本章节页时，txt 文件直接带结果返回阅读页
            if (((BaseActivity)(this.activity)).getActivityType().equals(BaseActivity.ActivityType.text_chapter)) {
                String bookID = note.getBookID();

                // 在书架中添加书籍
                if(TextUtils.isEmpty(bookID)) {
                    BookShelf.addBookItem(note.getBookName(), bookID);
                } else {
                    BookShelf.resetState(note.getBookName());
                }
                Bundle bundle = new Bundle();
                String filePath = note.getBookName();
                // Takes the text from the last dot onward, in lower case. For "/sdcard/a.TXT" this
                // gives ".txt". With no dot, lastIndexOf returns -1, the max makes it 0, and the
                // whole path becomes the suffix, so no .txt branch matches.
                String fileSuffix = filePath.substring(Math.max(0, filePath.lastIndexOf('.'))).toLowerCase(Locale.getDefault());

                if (fileSuffix.equals(".txt")) {
                    Intent intent = new Intent(this.activity,
                            TextViewerActivity.class);
                    bundle.putString("absolutePath", note.getBookName());

                    bundle.putLong("location", note.getMarkExcursion());
                    bundle.putInt("sectOffset",
                            note.getSectOffset());
                    // The long note start location is narrowed to int for the "actualOffset"
                    // extra.
                    bundle.putInt("actualOffset", (int)note.getNoteBeginLocation());
                    intent.putExtras(bundle);
                    ChapterReader.clearInstance();
                    // Hands the note position back through the activity result, with code 45, and
                    // closes this screen instead of starting a new reader.
                    this.activity.setResult(45, intent);
                    this.activity.finish();
                    return;
                }
            }

            if (!(activity instanceof ROChapterActivity)){
                /** 该跳转关闭阅读页 */
                BaseActivity activity = ActivityStack.getInstance().findMatching(new ActivityStack.ActivityPredicate() {
                    @Override
                    public boolean matches(BaseActivity activity) {
                        return BaseActivity.ActivityType.text_view.equals(activity.getActivityType());
                    }
                });
                if (activity != null) {
                    activity.finish();
                }
            }
            // Runs after any open text_view activity has been finished. The new reader activity is
            // started before the host itself finishes below.
            openNoteFile(note);

            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Starts the right reader for the note. Notes with a non-empty chapter URL go to
     * ActionDispatcher. Local notes are opened by file suffix, and a toast is shown if the file is
     * gone. A suffix outside the handled set does nothing.
     */
    private void openNoteFile(BookNote note) {
        if (note == null) {
            return;
        }
        // 非本地图书的笔记交给 ActionDispatcher 处理
        if (note.getChapterURL() != null && !note.getChapterURL().equals("")) {
            ActionDispatcher.create(this.activity).dispatchBookNote(note);
        } else {
            String filePath = note.getBookName();
            File file = new File(filePath);
            if (!file.exists()) {
                ToastUtil.showResShort(R.string.common_message_fileNotExist);
            } else {
                Bundle bundle = new Bundle();
                filePath = note.getBookName();
                // Same suffix rule as in openNote, such as ".epub" for "book.epub".
                String fileSuffix = filePath.substring(Math.max(0, filePath.lastIndexOf('.'))).toLowerCase(Locale.getDefault());
                if (fileSuffix.equals(".txt")) {
                    Intent intent = new Intent(this.activity,
                            TextViewerActivity.class);
                    bundle.putString("absolutePath", note.getBookName());

                    bundle.putLong("location", note.getMarkExcursion());
                    bundle.putInt("sectOffset",
                            note.getSectOffset());
                    bundle.putInt("actualOffset", (int)note.getNoteBeginLocation());

                    intent.putExtras(bundle);
                    ChapterReader.clearInstance();
                    // Only the .txt branch starts the reader for a result. The other branches use
                    // plain startActivity.
                    activity.startActivityForResult(intent, 0);

                } else if (fileSuffix.equals(".zip")) {
                    CompressFile zipFile = CompressFileFactory
                            .createCompressFile(filePath);

                    ArrayList<ChapterItem> viewerList = new ArrayList<ChapterItem>();
                    ArrayList<String> txtViewerPathList = new ArrayList<String>();
                    ArrayList<String> entryIdList = new ArrayList<String>();
                    // Remains -1 when no text or HTML entry has an entry index equal to the note's
                    // chapter index.
                    int startPositon = -1;
                    ArrayList<String> fileNames = zipFile.getFileNames();
                    ArrayList<String> entryNames = zipFile.getEntryNames();

                    // Nothing is launched when the archive reports no names.
                    if (fileNames != null && entryNames != null) {

                        Collections.sort(fileNames, new PinyinNameComparator(
                                this.activity));

                        // 将电子文档文件加入到viewerList中
                        for (int i = 0; i < entryNames.size(); i++) {
                            String fileName = entryNames.get(i);

                            if (AppUtils.endsWithAnySuffix(fileName,
                                    R.array.fileEndingText)
                                    || AppUtils.endsWithAnySuffix(fileName,
                                    R.array.fileEndingHTML)) {
                                ChapterItem fileItem = new ChapterItem(
                                        fileName, fileName);
                                fileItem.setSelection(i);
                                viewerList.add(fileItem);
                            }
                        }

                        // After the pinyin sort, each list position maps to a name and to its
                        // original entry index. For example, if entry 5 sorts to position 0 and
                        // the chapter index is 5, the reader starts at position 0.
                        Collections.sort(viewerList, new PinyinNameComparator(
                                this.activity));
                        for (int j = 0; j < viewerList.size(); j++) {
                            txtViewerPathList.add(viewerList.get(j).getName());
                            int id = viewerList.get(j).getSelection();
                            entryIdList.add(Integer.toString(id));
                            if (id == note.getChapterIndex()) {
                                startPositon = j;
                            }
                        }

                        Intent intent = new Intent(this.activity,
                                TextViewerActivity.class);
                        bundle.putString("chapterName", note.getChapterName());
                        bundle.putString("absolutePath", note.getBookName());

                        bundle.putLong("location", note.getMarkExcursion());
                        bundle.putInt("sectOffset",
                                note.getSectOffset());
                        bundle.putInt("actualOffset", (int)note.getNoteBeginLocation());
                        bundle.putInt("chapterIndex",
                                note.getChapterIndex());
                        bundle.putString("from", "RARBrowser");
                        bundle.putStringArrayList("filePathList",
                                txtViewerPathList);
                        bundle.putStringArrayList("fileList",
                                fileNames);
                        bundle.putStringArrayList("compressEntryIdList",
                                entryIdList);
                        bundle.putInt("filePosition", startPositon);
                        bundle.putString("compressFileAbsolutePath",
                                filePath);
                        intent.putExtras(bundle);
                        this.activity.startActivity(intent);
                    }
                } else if (fileSuffix.equals(".rar")) {
                    // RAR archives are opened by CompressFileLauncher from the note. The
                    // completion callback takes no further action.
                    CompressFileLauncher.launchFromBookmark(activity, note, new CompressFileLauncher.OpenCallback() {
                        @Override
                        public void onComplete() {

                        }
                    });
                } else if (fileSuffix.equals(".html")
                        || fileSuffix.equals(".htm")) {
                    Intent intent = new Intent(this.activity,
                            TextViewerActivity.class);
                    bundle.putString("absolutePath", note.getBookName());

                    bundle.putLong("location", note.getMarkExcursion());
                    bundle.putInt("sectOffset",
                            note.getSectOffset());
                    bundle.putInt("actualOffset", (int)note.getNoteBeginLocation());
                    intent.putExtras(bundle);
                    this.activity.startActivity(intent);

                } else if (fileSuffix.equals(".chm")) {

                    Intent intent = new Intent(this.activity,
                            TextViewerActivity.class);
                    bundle.putString("absolutePath", note.getBookName());

                    bundle.putLong("location", note.getMarkExcursion());
                    bundle.putInt("sectOffset",
                            note.getSectOffset());
                    // CHM and EPUB readers also get "chapterIndex", which the plain HTML branch
                    // does not send.
                    bundle.putInt("chapterIndex", note.getChapterIndex());
                    bundle.putInt("actualOffset", (int)note.getNoteBeginLocation());
                    intent.putExtras(bundle);
                    this.activity.startActivity(intent);

                } else if (fileSuffix.endsWith(".umd")) {
                    // The reader is opened only when BookLoader.load returns 1. Any other result
                    // leaves the screen unchanged.
                    int resultCode = new BookLoader(note.getBookName())
                            .load();

                    switch (resultCode) {
                        case 1:
                            Intent intent = new Intent(this.activity,
                                    TextViewerActivity.class);
                            bundle.putString("chapterName",
                                    note.getChapterName());
                            bundle.putString("absolutePath",
                                    note.getBookName());

                            bundle.putLong("location",
                                    note.getMarkExcursion());
                            bundle.putInt("sectOffset",
                                    note.getSectOffset());
                            bundle.putInt("actualOffset", (int)note.getNoteBeginLocation());
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                            break;
                    }
                } else if (fileSuffix.endsWith(".epub")) {
                    Intent intent = new Intent(this.activity,
                            TextViewerActivity.class);
                    bundle.putString("absolutePath", note.getBookName());

                    bundle.putLong("location", note.getMarkExcursion());
                    bundle.putInt("sectOffset",
                            note.getSectOffset());
                    bundle.putInt("chapterIndex", note.getChapterIndex());
                    bundle.putInt("actualOffset", (int)note.getNoteBeginLocation());
                    intent.putExtras(bundle);
                    this.activity.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Shows the dialog for one action code. The operation and long-press menus feed their choices
     * back into this method as delete actions. The delete-all choice acts on the whole loaded set,
     * not on the note passed in.
     */
    public void showNoteAction(int action, final BookNote note) {
        CommonDialog.AlertDialogBuilder builder;
        switch (action) {
            case ACTION_DELETE_ONE:
                builder = new CommonDialog.AlertDialogBuilder(this.activity);
                builder.setTitle(R.string.bookMark_message_isDelTheBookNote);
                builder.setPositiveButton(R.string.common_btn_confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                // The dialog is dismissed before deleting, and deleteNote then
                                // reloads the list.
                                deleteNote(note);
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                break;
            case ACTION_DELETE_ALL:
                builder = new CommonDialog.AlertDialogBuilder(this.activity);
                builder.setTitle(R.string.bookMark_message_isDelAllBookNote);
                builder.setPositiveButton(R.string.common_btn_confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                deleteAllNotes();
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                break;
            case ACTION_OPERATION_DIALOG:
                builder = new CommonDialog.AlertDialogBuilder(this.activity);
                builder.setTitle(R.string.fileoperationtitle);
                // Menu items by position: 0 opens through openNote, which also finishes the host;
                // 1 deletes this note; 2 deletes all. Any other index is ignored.
                builder.setItems(R.array.history_operation,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        openNote(note);
                                        break;
                                    case 1:
                                        showNoteAction(ACTION_DELETE_ONE, note);
                                        break;
                                    case 2:
                                        showNoteAction(ACTION_DELETE_ALL, note);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancel here calls onRestart rather than dismissing the dialog
                                // directly.
                                onRestart();
                            }
                        });
                builder.create().show();
                break;

            case ACTION_EDIT:
                if (note != null) {
                    // Builds a three-line input for the note text, capped at 250 characters by the
                    // length filter. Longer typed or pasted input is cut at entry.
                    final EditText editText = new EditText(this.activity);

                    editText.setLines(3);
                    editText.setGravity(Gravity.TOP);
                    editText.setHint(this.activity.getString(R.string.hint_booknote));
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});

                    // The stored content is trimmed before it is shown for editing.
                    String content = note.getNoteContent() == null ? ""
                            : note.getNoteContent().trim();
                    editText.setText(content);

                    builder = new CommonDialog.AlertDialogBuilder(this.activity)
                            .setTitle(R.string.note_mark);
                    builder.setView(editText);
                    builder.setPositiveButton(R.string.common_btn_confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                    dialog.dismiss();
                                    // Only the content comes from the input. The id, range and
                                    // color are copied from the note, so the update keeps the
                                    // note's position and highlight.
                                    NoteEdit edit = new NoteEdit();
                                    edit.setId(note.getId());
                                    edit.setBeginLocation(note
                                            .getNoteBeginLocation());
                                    edit.setEndLocation(note
                                            .getNoteEndLocation());
                                    edit.setColor(note.getColor());
                                    edit.setContent(editText.getText()
                                            .toString());
                                    HistoryDatabase hd = null;

                                    try {
                                        hd = new HistoryDatabase();
                                        hd.openDatabase();

                                        // A failure is only logged. The database is closed in
                                        // finally, and the list is still reloaded below.
                                        hd.updateNoteContent(edit);
                                    } catch (Exception e) {
                                        Logger.error(e);
                                    } finally {
                                        if (hd != null) {
                                            hd.close();
                                        }
                                    }

                                    // Reloads from the database so the row shows the saved text.
                                    onBackPressed();
                                }
                            });
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
                break;
            case ACTION_LONG_CLICK_DIALOG:
                builder = new CommonDialog.AlertDialogBuilder(this.activity);
                builder.setTitle(R.string.fileoperationtitle);
                // Same layout as the operation menu, but item 0 calls openNoteFile directly. The
                // host activity stays open and no reader page is closed.
                builder.setItems(R.array.history_operation_2,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                switch (which) {
                                    case 0:
                                        openNoteFile(note);
                                        break;
                                    case 1:
                                        showNoteAction(ACTION_DELETE_ONE, note);
                                        break;
                                    case 2:
                                        showNoteAction(ACTION_DELETE_ALL, note);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });
                builder.show();
                break;
            default:
                break;
        }

    }

    /**
     * Deletes one note by id. The reload sits in finally, so the list is rebuilt even when opening
     * the database or the delete throws. A null note deletes nothing but still reloads.
     */
    public void deleteNote(BookNote note) {
        HistoryDatabase hd = null;

        try {
            hd = new HistoryDatabase();
            hd.openDatabase();

            if (note != null) {
                hd.deleteNote(note.getId());
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            // close is skipped when openDatabase failed to leave the database open.
            if (hd != null && hd.isOpen()) {
                hd.close();
            }
            onBackPressed();
        }
    }

    /**
     * Removes every note that matches the current arguments, then reloads. With no arguments
     * nothing is deleted, and the reload shows the empty state.
     */
    public void deleteAllNotes() {
        HistoryDatabase hd = null;

        try {
            hd = new HistoryDatabase();
            hd.openDatabase();

            // A type 1 bundle uses the same book and chapter keys as queryNotesByBook. A type 0
            // bundle deletes the listed notes one by one.
            if (arguments != null) {
                switch (arguments.getInt("type", 0)) {
                    case 0:
                        if (notes != null) {
                            // Type 0 relies on notes already loaded by onBackPressed. If nothing
                            // is loaded, nothing is deleted.
                            for (BookNote listed : notes) {
                                hd.deleteNote(listed.getId());
                            }
                        }
                        break;
                    case 1:
                        // A missing "chapterIndex" is passed as -1, the same default that
                        // onBackPressed uses for this key.
                        hd.markNotesDeletedByBook(arguments.getString("bookName"), arguments.getString("bookID"),
                                arguments.getString("url"), arguments.getInt("chapterIndex", -1),
                                arguments.getString("chapterName"));
                        break;
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (hd != null && hd.isOpen()) {
                hd.close();
            }

            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The old list is emptied and dropped before the new query, so the adapter never keeps
        // stale rows once setItems is called.
        if (notes != null) {
            notes.clear();
            notes = null;
        }

        if (arguments != null) {
            int type = arguments.getInt("type", 0);
            this.editMode = arguments.getBoolean("editMode", false);
            // Any type other than 0 or 1 leaves notes null, so the adapter receives null items.
            switch (type) {
                case 0:
                    notes = queryNotesByIds(arguments.getString("ids"));
                    break;
                case 1:// 按章节
                    notes = queryNotesByBook(arguments.getString("bookName"), arguments.getString("bookID"),
                            arguments.getString("url"), arguments.getInt("chapterIndex", -1),
                            arguments.getString("chapterName"));
                    break;
            }

            // The adapter is created once. Its change listener calls back into this method, so any
            // change it reports triggers a full reload.
            if (adapter == null) {
                adapter = new NoteAdapter(this.activity);
                adapter.setListener(new NoteAdapter.NoteChangeListener() {
                    public void onChanged() {
                        onBackPressed();
                    }
                });
                adapter.setItems(notes);
                // listView exists only after initViews, which onCreate runs before its first call
                // here.
                if (listView != null) {
                    listView.setAdapter(adapter);
                }
            } else {
                adapter.setItems(notes);
                adapter.notifyDataSetChanged();
            }
            // The list layout is shown only if the adapter reports at least one row. Otherwise the
            // empty layout stays.
            updateEmptyState(adapter != null && adapter.getCount() > 0 ? STATE_HAS : STATE_NONE);
        } else {
            this.editMode = false;
            updateEmptyState(STATE_NONE);
        }
    }

    /**
     * Switches between the empty layout and the list layout. A state other than the two constants
     * changes nothing, and null views are skipped.
     */
    private void updateEmptyState(int state) {
        switch (state) {
            case STATE_NONE:
                if (noneLayout != null) {
                    noneLayout.setVisibility(View.VISIBLE);
                }
                if (hasLayout != null) {
                    hasLayout.setVisibility(View.GONE);
                }
                break;
            case STATE_HAS:
                if (noneLayout != null) {
                    noneLayout.setVisibility(View.GONE);
                }
                if (hasLayout != null) {
                    hasLayout.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Loads the notes whose ids are in the ids string and returns them sorted. Returns null when
     * the cursor is null or empty, or when an error occurs before the first row. An error midway
     * returns the rows read so far.
     */
    private ArrayList<BookNote> queryNotesByIds(final String ids) {
        Cursor cursor = null;
        ArrayList<BookNote> result = null;
        HistoryDatabase db = null;

        try {
            db = new HistoryDatabase();
            db.openDatabase();

            // The ids string is passed through unchanged. Its format is whatever
            // HistoryDatabase.queryNotesByIds accepts.
            cursor = db.queryNotesByIds(ids);

            if (cursor != null && cursor.getCount() > 0) {
                BookNote note;
                int total = cursor.getCount();

                // Rows are read from the last to the first. The stable sort below keeps this
                // reversed order for notes that compare equal, for example when a time fails to
                // parse.
                cursor.moveToLast();
                // result is always null here, so this always creates a new list.
                result = null == result ? new ArrayList<BookNote>() : null;

                for (int i = 0; i < total; i++) {
                    note = new BookNote();

                    // Column 1 holds the book path, and the raw value is kept when decodePath
                    // yields null. The column numbers below must match those in queryNotesByBook
                    // and the query's column layout.
                    String bookPath = PathUtil.decodePath(cursor
                            .getString(1));

                    if (bookPath == null) {
                        bookPath = cursor.getString(1);
                    }

                    note.setId(cursor.getInt(0));
                    note.setBookID(cursor.getString(12));
                    note.setBookName(bookPath);
                    note.setPercentum(cursor.getInt(8));
                    note.setTime(cursor.getLong(6));
                    note.setMarkExcursion(cursor.getLong(3));
                    note.setSummary(cursor.getString(2));
                    note.setSectOffset(cursor.getInt(4));

                    note.setChapterName(cursor.getString(9));
                    note.setChapterIndex(cursor.getInt(10));
                    note.setLastReadTime(cursor.getString(14));
                    note.setNoteBeginLocation(cursor.getLong(17));
                    note.setNoteEndLocation(cursor.getLong(18));
                    note.setColor(cursor.getInt(19));
                    note.setNoteContent(cursor.getString(20));
                    note.setChapterURL(cursor.getString(15));
                    result.add(note);
                    cursor.moveToPrevious();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        sortNotes(result);

        return result;
    }

    /**
     * Loads the notes for one book, found by name, id or URL, and maps each row the same way as
     * queryNotesByIds. The return and failure behavior are also the same.
     */
    private ArrayList<BookNote> queryNotesByBook(String bookName, String bookID,
                                                 String bookURL, int chapterIndex, String chapterName) {

        Cursor cursor = null;
        ArrayList<BookNote> result = null;
        HistoryDatabase db = null;

        try {
            db = new HistoryDatabase();
            db.openDatabase();

            cursor = db.queryNotes(bookName, bookID, bookURL);

            if (cursor != null && cursor.getCount() > 0) {
                BookNote note;
                int total = cursor.getCount();

                cursor.moveToLast();
                result = null == result ? new ArrayList<BookNote>() : null;

                for (int i = 0; i < total; i++) {
                    note = new BookNote();
                    String path;
                    // Online books take their display path from bookName, or from the URL through
                    // AppUtils.getBookName when bookName is empty. Local books use the decoded
                    // path from column 1, falling back to the raw value.
                    if (bookURL != null && !bookURL.equals("")) {
                        path = TextUtils.isEmpty(bookName) ? AppUtils.getBookName(bookURL) : bookName;
                    } else {
                        path = PathUtil.decodePath(cursor
                                .getString(1));

                        if (path == null) {
                            path = cursor.getString(1);
                        }
                    }

                    note.setId(cursor.getInt(0));
                    note.setBookID(cursor.getString(12));
                    note.setBookName(path);
                    note.setPercentum(cursor.getInt(8));
                    note.setTime(cursor.getLong(6));
                    note.setMarkExcursion(cursor.getLong(3));
                    note.setSummary(cursor.getString(2));
                    note.setSectOffset(cursor.getInt(4));

                    note.setChapterName(cursor.getString(9));
                    note.setChapterIndex(cursor.getInt(10));
                    note.setLastReadTime(cursor.getString(14));

                    note.setNoteBeginLocation(cursor.getLong(17));
                    note.setNoteEndLocation(cursor.getLong(18));
                    note.setColor(cursor.getInt(19));
                    note.setNoteContent(cursor.getString(20));
                    note.setChapterURL(cursor.getString(15));
                    result.add(note);
                    cursor.moveToPrevious();
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            if (db != null && db.isOpen()) {
                db.close();
            }
        }

        sortNotes(result);

        return result;
    }

    /**
     * Sorts in place: the latest last-read time comes first, and ties put the higher id first. A
     * null list is left alone.
     */
    private void sortNotes(ArrayList<BookNote> list) {
        final SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Comparator<BookNote> cmp = new Comparator<BookNote>() {
            public int compare(BookNote b1, BookNote b2) {
                int result = 0;

                try {
                    // Stored times may use '/' as the date separator. Replacing it lets
                    // "2020/01/02 10:00:00" parse with the dash pattern.
                    String s1 = b1.getLastReadTime().replace('/', '-');
                    String s2 = b2.getLastReadTime().replace('/', '-');
                    Date d1 = format.parse(s1);
                    Date d2 = format.parse(s2);
                    long t1 = d1.getTime();
                    long t2 = d2.getTime();

                    // 按阅读时间倒序，时间相同时按 id 倒序
                    result = t1 != t2 ? (t2 > t1 ? 1 : -1) : b2.getId() - b1.getId();
                } catch (ParseException e) {
                    // On a parse failure the pair compares as equal (0), so both notes keep their
                    // relative order.
                    Logger.error(e);
                }

                return result;
            }
        };

        if (list != null) {
            Collections.sort(list, cmp);
        }
    }

    @Override
    public View getContentView() {
        return rootView;
    }
}
