package com.cloud.reader;

/**
 * 阅读相关界面（内容目录、图片、护眼提示）的基类，公共行为都在 BaseActivity 中。
 */
public class SuperViewerActivity extends BaseActivity {
}
