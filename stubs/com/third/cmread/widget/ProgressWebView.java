/*
 * Stands in for com.third.cmread.widget.ProgressWebView of the China Mobile reading (CMRead) SDK,
 * which is not served: the WebView of its order page (layout cmread_subscribe).
 */
package com.third.cmread.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ProgressWebView extends WebView {

    public ProgressWebView(Context context) {
        super(context);
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
