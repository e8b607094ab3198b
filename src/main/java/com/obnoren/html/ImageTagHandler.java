/*
 * Converts img and icon tags into ImageSpans. It reads the image address, splits off the size
 * encoded by ImageSizeInfo, and asks the ImageProtocol singleton for a Drawable, passing the
 * source object and the load callback.
 */
package com.obnoren.html;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.obnoren.protocol.image.ImageProtocol;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

/**
 * 图片标签转换
 */
public class ImageTagHandler extends TagNodeHandler {
    /**
     * 传给图片加载的对象
     */
    private final Object source;
    /**
     * 回调监听器
     */
    private ImageProtocol.ImageLoadCallback listener;

    public ImageTagHandler(Object source, ImageProtocol.ImageLoadCallback listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack stack) {
        // icon tags carry their address in href; img tags carry it in src.
        String source = node.getAttributeByName(TextUtils.equals(node.getName(), "icon") ? "href" : "src");
        Drawable drawable = loadDrawable(source);
        if (drawable != null) {
            // The object replacement character gives the ImageSpan one character to cover. When
            // loading returns null nothing is appended, so the image leaves no trace in the text.
            builder.append("\uFFFC");
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            ImageSpan span = new ImageSpan(drawable);
            stack.pushSpan(span, start, builder.length());
        }
    }

    protected Drawable loadDrawable(String source) {
        Drawable drawable = null;
        if (!TextUtils.isEmpty(source)) {
            ImageSizeInfo sizeInfo = ImageSizeInfo.parse(source);
            drawable = ImageProtocol.getInstance().loadDrawable(sizeInfo.getUrl(), sizeInfo.getWidth(), sizeInfo.getHeight(), this.source, listener);
        }
        return drawable;
    }
}
