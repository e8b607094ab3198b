/*
 * Marks the text of each strike tag, from start to end, with a StrikethroughSpan.
 */
package com.obnoren.html;

import android.text.SpannableStringBuilder;
import android.text.style.StrikethroughSpan;

import net.nightwhistler.htmlspanner.SpanStack;
import net.nightwhistler.htmlspanner.TagNodeHandler;

import org.htmlcleaner.TagNode;

/**
 * 删除线标签转换
 */
class StrikethroughHandler extends TagNodeHandler {
    @Override
    public void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end, SpanStack stack) {
        stack.pushSpan(new StrikethroughSpan(), start, end);
    }
}
