/*
 * Turns HTML strings into Spannables through HtmlSpanner, with custom handlers for a, img, icon
 * and strike tags. It also builds image tags for app resources. getImageTag combines
 * getResourceUri with ImageSizeInfo.format so that ImageTagHandler can later split the size back
 * out. TextViewRefresher redraws a TextView when an image finishes loading. trimSpannable strips
 * leading and trailing blanks.
 */
package com.obnoren.html;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.TextUtils;
import android.widget.TextView;

import com.obnoren.protocol.image.ImageProtocol;

import java.util.Locale;

import net.nightwhistler.htmlspanner.HtmlSpanner;

/**
 * 解析html实现自定义标签
 */
public class HtmlUtils {

    /**
     * Handed to ImageProtocol as the load callback; with a null view the completion is ignored.
     */
    private static class TextViewRefresher implements ImageProtocol.ImageLoadCallback {
        private TextView view;

        public TextViewRefresher(TextView view) {
            this.view = view;
        }

        @Override
        public void onComplete() {
            if (view != null) {
                view.invalidate();
            }
        }
    }

    public static String getResourceUri(Context context, int resId) {
        String packageName = context.getPackageName();
        String resourcePackageName = context.getResources().getResourcePackageName(resId);
        String resType = context.getResources().getResourceTypeName(resId);
        String resName = context.getResources().getResourceEntryName(resId);
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE);
        builder.encodedAuthority(packageName);
        builder.appendEncodedPath(resType);
        if (!TextUtils.equals(packageName, resourcePackageName)) {
            builder.appendEncodedPath(resourcePackageName + ":" + resName);
        } else {
            builder.appendEncodedPath(resName);
        }
        return builder.build().toString();
    }

    public static String getImageTag(Context context, int resId) {
        String source = getResourceUri(context, resId);
        Drawable d = context.getResources().getDrawable(resId);
        // Appends the drawable's intrinsic size, giving for example <uri>&&&width=48,height=48,
        // which ImageSizeInfo.parse reads back.
        source = ImageSizeInfo.format(source, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return String.format(Locale.getDefault(), "<img src='%1$s'/>", source);
    }

    public static Spannable fromHtml(String html, Object source) {
        return fromHtml(html, source, null, null);
    }

    public static Spannable fromHtml(String html, Object source, TextView textView) {
        return fromHtml(html, source, null, textView);
    }

    public static Spannable fromHtml(String html, Object source, LinkSpan.LinkClickListener listener) {
        return fromHtml(html,source,listener,null);
    }

    public static Spannable fromHtml(String html, Object source, LinkSpan.LinkClickListener listener, TextView textView) {
        Spannable s = null;
        // Null or empty html returns null rather than an empty Spannable.
        if (!TextUtils.isEmpty(html)) {
            HtmlSpanner spanner = new HtmlSpanner();
            spanner.registerHandler("a", new LinkTagHandler(listener));
            // One handler instance serves both img and icon tags and shares one refresher.
            ImageTagHandler handler = new ImageTagHandler(source, new TextViewRefresher(textView));
            spanner.registerHandler("img", handler);
            spanner.registerHandler("icon", handler);
            spanner.registerHandler("strike", new StrikethroughHandler());
            // Every "<>" sequence is removed before parsing.
            s = spanner.fromHtml(html.replace("<>", ""));
        }
        return s;
    }

    public static CharSequence trimSpannable(Spannable spannable) {
        int trimStart = 0;
        int trimEnd;
        CharSequence s = spannable;
        if (spannable != null && spannable.length() > 0) {
            int last = spannable.length() - 1;
            // Drops characters up to ' ' (spaces and control codes) from both ends. For two
            // spaces, ab, a space and a newline (length 6), trimStart stops at 2 and trimEnd at 3,
            // so subSequence(2, 4) gives ab.
            while (trimStart <= last && spannable.charAt(trimStart) <= ' ') {
                trimStart++;
            }
            trimEnd = last;
            while (trimEnd >= trimStart && (spannable.charAt(trimEnd) <= ' ')) {
                trimEnd--;
            }
            // An all-blank input ends with trimStart equal to the length and yields an empty
            // sequence; input with nothing to trim is returned as is.
            if (trimStart != 0 || trimEnd != last) {
                s = spannable.subSequence(trimStart, trimEnd + 1);
            }
        }
        return s;
    }

}
