package com.cloud.reader;

/**
 * 阅读界面的基类。
 */
public class ReaderActivity extends SuperViewerActivity {
}
