/*
 * Wraps the content of each a tag in a LinkSpan for its href, with every link sharing the one
 * click listener.
 */
package com.obnoren.html;

import android.text.SpannableStringBuilder;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

/**
 * 链接标签处理
 */
class LinkTagHandler extends TagNodeHandler {
    private LinkSpan.LinkClickListener listener;

    public LinkTagHandler(LinkSpan.LinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack stack) {
        String href = node.getAttributeByName("href");
        LinkSpan span = new LinkSpan(href);
        // A null listener keeps the default URLSpan click behaviour.
        span.setClickListener(listener);
        stack.pushSpan(span, start, end);
    }
}
