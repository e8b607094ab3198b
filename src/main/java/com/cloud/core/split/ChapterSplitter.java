package com.cloud.core.split;

import android.os.Handler;
import android.os.Message;

import com.cloud.textreader.storage.RandomTextFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Finds the chapters of a plain text file: every short line that starts like a chapter heading
 * ("第十二章 …", "第3回", "卷一", "Chapter 7", "序章", …) becomes a chapter at the byte where the line
 * starts. Progress goes to the handler as message.what, from 0 to 78 percent of the file read.
 */
public class ChapterSplitter {

    /**
     * One chapter: its heading and the byte where its line starts.
     */
    public static class ChapterInfo {
        public String title;
        public long offset;

        public ChapterInfo(String title, long offset) {
            this.title = title;
            this.offset = offset;
        }
    }

    private static final int MAX_TITLE_LENGTH = 40;
    private static final int PROGRESS_END = 78;

    private static final Pattern HEADING = Pattern.compile(
            "^(第[0-9０-９零〇一二三四五六七八九十百千万两]+[章回节卷集部篇幕]"
            + "|[卷][0-9０-９零〇一二三四五六七八九十百千万两]+"
            + "|(序章|序言|序|楔子|引子|前言|尾声|后记|番外)(\\s|$|[：:])"
            + "|(chapter|CHAPTER|Chapter)\\s*[0-9IVXLC]+)");

    private final RandomTextFile file;
    private final int charset;
    private volatile Handler progressHandler;
    private volatile boolean cancelled = false;
    private volatile boolean exited = false;

    public ChapterSplitter(RandomTextFile file, int charset) {
        this.file = file;
        this.charset = charset;
    }

    public void setProgressHandler(Handler handler) {
        this.progressHandler = handler;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setExited(boolean exited) {
        this.exited = exited;
    }

    /**
     * The chapters in file order; null when cancelled or exited before the end, or when the file
     * cannot be read.
     */
    public ArrayList<ChapterInfo> split() {
        ArrayList<ChapterInfo> chapters = new ArrayList<ChapterInfo>();
        long length = file.length();
        int lastPercent = -1;
        try {
            file.seek(0);
            while (true) {
                if (cancelled || exited) {
                    return null;
                }
                long offset = file.getFilePointer();
                String line = file.readLine(charset);
                if (line == null) {
                    break;
                }
                String title = line.trim().replace('\u3000', ' ').trim();
                if (title.length() > 0 && title.length() <= MAX_TITLE_LENGTH && HEADING.matcher(title).find()) {
                    chapters.add(new ChapterInfo(title, offset));
                }
                int percent = length > 0 ? (int) (file.getFilePointer() * PROGRESS_END / length) : PROGRESS_END;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    report(percent);
                }
            }
        } catch (IOException e) {
            return null;
        }
        report(PROGRESS_END);
        return chapters;
    }

    private void report(int percent) {
        Handler handler = progressHandler;
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, percent));
        }
    }
}
