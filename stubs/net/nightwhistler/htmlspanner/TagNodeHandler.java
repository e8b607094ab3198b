/*
 * Stands in for net.nightwhistler.htmlspanner.TagNodeHandler of the HtmlSpanner library (not
 * served by Maven Central): the callback that HtmlSpanner calls for each tag registered with it.
 */
package net.nightwhistler.htmlspanner;

import android.text.SpannableStringBuilder;

import org.htmlcleaner.TagNode;

public abstract class TagNodeHandler {

    /**
     * Called after the tag's content was appended to builder, which then spans start to end. A
     * handler may append more text and pushes its spans on spanStack.
     */
    public abstract void handleTagNode(TagNode node, SpannableStringBuilder builder, int start, int end,
            SpanStack spanStack);
}
