package com.cloud.reader.download;

/**
 * Marks the reader screen that a chapter load works for. ViewerActivity implements it and hands
 * itself to ChapterPageLoader.loadChapter; no method is called through it.
 */
public interface ReaderCallback {
}
