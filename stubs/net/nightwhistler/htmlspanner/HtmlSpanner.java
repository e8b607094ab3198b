/*
 * Stands in for net.nightwhistler.htmlspanner.HtmlSpanner of the HtmlSpanner library (not served
 * by Maven Central): parses an HTML snippet with HtmlCleaner and walks the tag tree into a
 * SpannableStringBuilder. Registered handlers style their tags; any other tag gives its text, with
 * line breaks for br and block tags.
 */
package net.nightwhistler.htmlspanner;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.ContentNode;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HtmlSpanner {
    private static final Set<String> BLOCK_TAGS = new HashSet<String>(Arrays.asList("p", "div", "li", "ul", "ol",
            "h1", "h2", "h3", "h4", "h5", "h6", "blockquote", "pre", "table", "tr", "dl", "dt", "dd", "hr"));
    private static final Set<String> SKIPPED_TAGS = new HashSet<String>(Arrays.asList("head", "script", "style"));

    private final Map<String, TagNodeHandler> handlers = new HashMap<String, TagNodeHandler>();
    private final HtmlCleaner cleaner;

    public HtmlSpanner() {
        cleaner = new HtmlCleaner();
        CleanerProperties props = cleaner.getProperties();
        props.setOmitComments(true);
        props.setRecognizeUnicodeChars(true);
        props.setTranslateSpecialEntities(true);
        props.setDeserializeEntities(true);
    }

    public void registerHandler(String tagName, TagNodeHandler handler) {
        handlers.put(tagName, handler);
    }

    public Spannable fromHtml(String html) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpanStack stack = new SpanStack();
        walk(cleaner.clean(html), builder, stack);
        stack.applySpans(builder);
        return builder;
    }

    private void walk(TagNode node, SpannableStringBuilder builder, SpanStack stack) {
        String name = node.getName();
        if (SKIPPED_TAGS.contains(name)) {
            return;
        }
        if ("br".equals(name)) {
            builder.append('\n');
            return;
        }
        boolean block = BLOCK_TAGS.contains(name);
        if (block) {
            newLine(builder);
        }
        int start = builder.length();
        for (Object child : node.getAllChildren()) {
            if (child instanceof ContentNode) {
                // Blank text at the start of a line only lays out the source, e.g. between blocks.
                if (((ContentNode) child).isBlank() && atLineStart(builder)) {
                    continue;
                }
                builder.append(((ContentNode) child).getContent());
            } else if (child instanceof TagNode) {
                walk((TagNode) child, builder, stack);
            }
        }
        TagNodeHandler handler = handlers.get(name);
        if (handler != null) {
            handler.handleTagNode(node, builder, start, builder.length(), stack);
        }
        if (block) {
            newLine(builder);
        }
    }

    /**
     * Starts a new line unless the text is empty or already ends a line.
     */
    private static void newLine(SpannableStringBuilder builder) {
        if (!atLineStart(builder)) {
            builder.append('\n');
        }
    }

    private static boolean atLineStart(SpannableStringBuilder builder) {
        int length = builder.length();
        return length == 0 || builder.charAt(length - 1) == '\n';
    }
}
