/*
 * Stands in for net.nightwhistler.htmlspanner.SpanStack of the HtmlSpanner library (not served by
 * Maven Central): collects the spans that handlers push, which HtmlSpanner sets once the whole text
 * is built.
 */
package net.nightwhistler.htmlspanner;

import android.text.Spannable;

import java.util.ArrayList;
import java.util.List;

public class SpanStack {
    private final List<Object[]> spans = new ArrayList<Object[]>();

    public void pushSpan(Object span, int start, int end) {
        spans.add(new Object[]{span, start, end});
    }

    /**
     * Empty or out-of-range spans are left out.
     */
    void applySpans(Spannable text) {
        for (Object[] entry : spans) {
            int start = (Integer) entry[1];
            int end = (Integer) entry[2];
            if (start >= 0 && start < end && end <= text.length()) {
                text.setSpan(entry[0], start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
