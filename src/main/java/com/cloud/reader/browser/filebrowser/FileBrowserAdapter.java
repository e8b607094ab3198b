/*
 * Binds an array of File objects to a RecyclerView, with one row layout for directories and
 * another for everything else. Row clicks go to a BrowserListener set by the owner. The adapter
 * never refreshes itself, so callers must call notifyDataSetChanged after setFileArrays. Each bind
 * attaches a new click listener holding that row's File, so recycled rows act on the file they
 * currently show.
 */
package com.cloud.reader.browser.filebrowser;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cloud.reader.bookshelf.format.FormatUtils;
import com.toutiao.reader.R;

import java.io.File;
import java.util.Locale;

public class FileBrowserAdapter extends RecyclerView.Adapter<FileBrowserAdapter.BrowserHolder> {
    private static final int VIEW_TYPE_FILE = 0;
    private static final int VIEW_TYPE_DIRECTOR = 1;
    private Context mContext;
    /**
     * Replaced whole by setFileArrays; null counts as an empty list.
     */
    private File[] mFileArrays;
    private BrowserListener mOnBrowserListener;

    public FileBrowserAdapter(Context context) {
        this.mContext = context;
    }

    public void setOnBrowserListener(BrowserListener listener) {
        this.mOnBrowserListener = listener;
    }

    public void setFileArrays(File[] arrays) {
        this.mFileArrays = arrays;
    }

    @Override
    public int getItemCount() {
        return mFileArrays != null ? mFileArrays.length : 0;
    }

    /**
     * No bounds check; positions come from RecyclerView within getItemCount.
     */
    private File getItem(int postion) {
        return mFileArrays[postion];
    }

    @Override
    public int getItemViewType(int position) {
        File file = getItem(position);
        // Only a non-null directory gets the folder row; files, missing paths and null entries all
        // get the file row.
        return file != null && file.isDirectory() ? VIEW_TYPE_DIRECTOR : VIEW_TYPE_FILE;
    }

    @Override
    public BrowserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BrowserHolder holder = null;
        // getItemViewType returns only these two values, so one case always matches.
        switch (viewType) {
            case VIEW_TYPE_FILE:
                holder = new FileHolder(parent.getContext());
                break;

            case VIEW_TYPE_DIRECTOR:
                holder = new DirectorHolder(parent.getContext());
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(BrowserHolder holder, int position) {
        // The listener is read at bind time, so a listener set later applies from the next bind
        // on.
        holder.bindItemUI(getItem(position), this.mOnBrowserListener);
    }

    public abstract static class BrowserHolder extends RecyclerView.ViewHolder {

        public BrowserHolder(View itemView) {
            super(itemView);
        }

        /**
         * Setting a new listener replaces the old one, so a recycled row does not keep the
         * previous file's click.
         */
        public void bindItemListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }

        public abstract void bindItemUI(File file, BrowserListener listener);
    }

    public static class FileHolder extends BrowserHolder {
        private TextView mIcon;
        private TextView mName;
        private TextView mSize;

        public FileHolder(Context context) {
            super(View.inflate(context, R.layout.item_browser_file, null));

            mIcon = (TextView) itemView.findViewById(R.id.icon);
            mName = (TextView) itemView.findViewById(R.id.name);
            mSize = (TextView) itemView.findViewById(R.id.size);
        }

        @Override
        public void bindItemUI(File file, BrowserListener listener) {
            String name = file.getName();
            // For example, "Book.TXT" gives indexDot 4, icon "TXT" and name "Book". A leading-dot
            // name like ".nomedia" gives 0, fails the check, and is shown whole with an empty
            // icon.
            int indexDot = name.lastIndexOf(".");
            if (indexDot > 0) {
                String ext = name.substring(indexDot + 1, name.length());
                // "cro" files show a fixed tag string instead of their extension.
                if (TextUtils.equals(ext.toLowerCase(), "cro")) {
                    mIcon.setText(R.string.book_online_tag);
                } else {
                    mIcon.setText(ext.toUpperCase(Locale.getDefault()));
                }
                mName.setText(name.substring(0, indexDot));
            } else {
                mIcon.setText("");
                mName.setText(name);
            }
            // The byte length is passed as a float to FormatUtils.formatSize for display.
            mSize.setText(FormatUtils.formatSize((float) file.length()));
            bindItemListener(new FileClickListener(file, listener));
        }

        class FileClickListener implements View.OnClickListener {
            private File file;
            private BrowserListener listener;

            public FileClickListener(File file, BrowserListener listener) {
                this.file = file;
                this.listener = listener;
            }


            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFileClick(file);
                }
            }
        }
    }

    public static class DirectorHolder extends BrowserHolder {
        private TextView mName;
        private TextView mInfo;

        public DirectorHolder(Context context) {
            super(View.inflate(context, R.layout.item_browser_directory, null));

            mName = (TextView) itemView.findViewById(R.id.name);
            mInfo = (TextView) itemView.findViewById(R.id.info);
        }

        @Override
        public void bindItemUI(File file, BrowserListener listener) {
            mName.setText(file.getName());
            // Cleared on every bind so a recycled row shows no leftover text.
            mInfo.setText("");
            bindItemListener(new DirectoryClickListener(file, listener));
        }

        class DirectoryClickListener implements View.OnClickListener {
            private File file;
            private BrowserListener listener;

            public DirectoryClickListener(File file, BrowserListener listener) {
                this.file = file;
                this.listener = listener;
            }


            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDirectoryClick(file);
                }
            }
        }
    }


    /**
     * Implemented by the owning screen: folder clicks navigate and file clicks open.
     */
    public interface BrowserListener {
        void onDirectoryClick(File file);

        void onFileClick(File file);
    }


}
