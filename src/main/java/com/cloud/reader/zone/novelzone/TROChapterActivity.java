package com.cloud.reader.zone.novelzone;

/**
 * Transparent variant of ROChapterActivity, opened over the reader for the chapter menu and batch
 * buying (ReaduserdoNdAction with show_Content_Menu). ROChapterActivity and the chapter helpers
 * check for this type to close it once its dialog is done; its manifest entry gives it a
 * translucent theme.
 */
public class TROChapterActivity extends ROChapterActivity {
}
