/*
 * Shows a navigable list of files and folders, starting at PathUtil.getRootDir(). The user can
 * step into folders, go up a level, open files through FileOpener, or start a whole-disk search by
 * a type picked from a dialog. Every listing goes through searchFile, which wraps a FileSearchTask
 * and hands it to showWaiting. The task asks FileOpener for the files and posts a FileListUpdater
 * to the UI thread, which fills FileBrowserAdapter. PathHolder keeps the current directory, and
 * the path bar's visibility marks whether a directory listing (visible) or search results (hidden)
 * are on screen.
 */
package com.cloud.reader.browser.filebrowser;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.BaseActivity;
import com.cloud.reader.bookshelf.BookShelf;
import com.toutiao.reader.R;
import com.talvevik.android.support.recyclerview.decor.FlexibleItemDecoration;
import com.obnoren.dialog.CommonDialog.AlertDialogBuilder;
import com.obnoren.support.v4.widget.MultipleRefreshLayout;

import java.io.File;

public class FileBrowserActivity extends BaseActivity{

    private MultipleRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * Rows are inflated without a parent, so they take these default params: full list width and
     * height wrapping their content.
     */
    private LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
        @Override
        public RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    };

    private FileBrowserAdapter mBrowserAdapter;
    private FileOpener mFileBrowserHelper;
    private PathHolder mFilePathManager;
    private View mPathInfo;
    private View mPathHead;
    private TextView mPath;
    private View mUpLevel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser);
        //设置Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(mOnNavigationClickListener);
        //设置菜单事件
        findViewById(R.id.search).setOnClickListener(mOnClickListener);
        //设置列表
        mRefreshLayout = (MultipleRefreshLayout) findViewById(R.id.refresh_layout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        mRecyclerView.setHasFixedSize(true);
        FlexibleItemDecoration decoration = new FlexibleItemDecoration.Builder(this)
                .setDefaultDecor(new com.talvevik.android.support.recyclerview.decor.DividerDecor.Builder(this).setSkipLast(true).build()).build();
        mRecyclerView.addItemDecoration(decoration);
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        //设置适配器
        mBrowserAdapter = new FileBrowserAdapter(this);
        mBrowserAdapter.setOnBrowserListener(mOnBrowserListener);
        mRecyclerView.setAdapter(mBrowserAdapter);
        //设置路径
        mPathInfo = findViewById(R.id.path_info);
        mPathHead = findViewById(R.id.path_head);
        mPath = (TextView)findViewById(R.id.path);
        mUpLevel = findViewById(R.id.up_level);
        mUpLevel.setOnClickListener(mOnClickListener);
        //设置文件操作器
        mFilePathManager = new PathHolder();
        // The start path goes into PathHolder first and is read back, so the first listing and the
        // stored path agree.
        mFilePathManager.setPath(PathUtil.getRootDir());
        // Must be created before the first browse, because FileSearchTask does nothing while
        // mFileBrowserHelper is null.
        mFileBrowserHelper = FileOpener.newInstance(this);
        browseNewDir(new File(mFilePathManager.getPath()));
    }

    /**
     * Records the directory, shows the path bar and lists the directory's direct contents with
     * mode 0, no keyword and no recursion.
     */
    private void browseNewDir(File dir){
        if(mFilePathManager != null){
            mFilePathManager.setPath(dir.getAbsolutePath());
        }
        // A visible path bar marks a directory listing; onBackPressed depends on this.
        mPathInfo.setVisibility(View.VISIBLE);
        mPath.setText(dir.getAbsolutePath());
        searchFile(dir, 0, null,false,false);
        BookShelf.resetFileState(dir);
    }

    private View.OnClickListener mOnNavigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.up_level:
                    if(mFilePathManager != null) {
                        // At a top-level directory there is no parent, so the up button does
                        // nothing.
                        if (mFilePathManager.hasParent()) {
                            browseNewDir(new File(mFilePathManager.getParentPath()));
                        }
                    }
                    break;
                case R.id.search:
                    AlertDialogBuilder builder = new AlertDialogBuilder(FileBrowserActivity.this);
                    //设置一个标题
                    builder.setTitle(R.string.menu_search_whole_disk);
                    //设置一个列表
                    builder.setItems(R.array.list_search, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //关闭提示框
                            dialog.dismiss();
                            // which is the zero-based index of the chosen list_search item, so the
                            // first item gives mode 1. The search scans the external root
                            // recursively, and the last argument true hides the path bar while
                            // results show.
                            searchFile(new File(PathUtil.getExternalRoot()), (which+1), "", true,true);
                        }
                    });
                    //设置一个取消按钮
                    builder.setNegativeButton(R.string.opt_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    //构建Dialog并且展示
                    builder.show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Folder rows navigate within the browser, while file rows are handed to FileOpener.
     */
    private FileBrowserAdapter.BrowserListener mOnBrowserListener = new FileBrowserAdapter.BrowserListener() {
        @Override
        public void onDirectoryClick(File file) {
            browseNewDir(file);
        }

        @Override
        public void onFileClick(File file) {
            if(mFileBrowserHelper != null){
                mFileBrowserHelper.openFile(file, false);
            }
        }
    };

    /**
     * The last flag ends up as FileSearchTask.hidePathInfo: true hides the path bar once results
     * arrive.
     */
    private void searchFile(File directory, int mode, String name, boolean recursive, boolean havePathInfo){
        showWaiting(new FileSearchTask(directory, mode, name, recursive, havePathInfo));
    }

    /**
     * Applies a finished listing on the UI thread. It hides the path bar first when asked, then
     * swaps the adapter's whole array.
     */
    class FileListUpdater implements Runnable{
        private File[] files;
        private boolean hidePathInfo;
        public FileListUpdater(File files[], boolean hidePahInfo){
            this.files = files;
            this.hidePathInfo = hidePahInfo;
        }

        @Override
        public void run() {
            if(hidePathInfo) {
                if(mPathInfo != null){
                    mPathInfo.setVisibility(View.GONE);
                }
            }
            if(mBrowserAdapter != null) {
                mBrowserAdapter.setFileArrays(files);
                // The whole array is replaced with no diff, so the entire list is redrawn.
                mBrowserAdapter.notifyDataSetChanged();
            }
        }
    }

    private class FileSearchTask implements Runnable {
        private File directory;
        private int mode;
        private String keyword;
        private boolean recursive;
        private boolean hidePathInfo;

        public FileSearchTask(File directory, int mode, String keyword, boolean recursive, boolean hidePathInfo){
            this.directory = directory;
            this.mode = mode;
            this.keyword = keyword;
            this.recursive = recursive;
            this.hidePathInfo = hidePathInfo;
        }

        @Override
        public void run() {
            // Without a FileOpener the task returns early and the list keeps its current contents.
            if (mFileBrowserHelper != null) {
                File[] files;
                // mode 0 with a keyword lists by keyword, otherwise by mode
                if(mode == 0 &&
                        !TextUtils.isEmpty(keyword)){
                    files = mFileBrowserHelper.listMatchingFiles(directory, keyword);
                }else{
                    // A normal browse arrives here as listFilesByFilter(dir, 0, false), since its
                    // keyword is null; a disk search arrives as (externalRoot, which+1, true).
                    files = mFileBrowserHelper.listFilesByFilter(directory, mode, recursive);
                }
                // A null result becomes an empty array, so the updater always hands over a
                // non-null array and the old rows are cleared.
                files = files == null ? new File[0] : files;
                // Views may only be touched on the UI thread, and this task is not guaranteed to
                // run there.
                runOnUiThread(new FileListUpdater(files, hidePathInfo));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A hidden path bar means search results are shown. PathHolder still holds the last
        // browsed directory, so Back returns to it instead of closing.
        if(mPathInfo.getVisibility() != View.VISIBLE){
            browseNewDir(new File(mFilePathManager.getPath()));
        }else{
            super.onBackPressed();
        }
    }
}
