/*
 * URLSpan whose color and underline can each be turned off, and whose click goes to a
 * LinkClickListener when one is set.
 */
package com.obnoren.html;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class LinkSpan extends URLSpan {
    private LinkClickListener clickListener;
    private boolean colored = true;
    private boolean underlined = true;

    public LinkSpan(String url) {
        super(url);
    }

    public void setColored(boolean colored) {
        this.colored = colored;
    }

    public void setUnderlined(boolean underlined) {
        this.underlined = underlined;
    }

    public void setClickListener(LinkClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // super.updateDrawState is not called, so these two flags alone decide how the link is
        // painted.
        if (colored) ds.setColor(ds.linkColor);
        ds.setUnderlineText(this.underlined);
    }

    @Override
    public void onClick(View widget) {
        if (clickListener != null) {
            clickListener.onLinkClick(widget, getURL());
        } else {
            // Without a listener the standard URLSpan click handling runs.
            super.onClick(widget);
        }
    }

    /**
     * Builds a new span from the URL of link only; no other state of link is carried over.
     */
    public static LinkSpan copyOf(URLSpan link, boolean coloured, boolean underlined, LinkClickListener clickListener) {
        LinkSpan n = new LinkSpan(link.getURL());
        n.setColored(coloured);
        n.setUnderlined(underlined);
        n.setClickListener(clickListener);
        return n;
    }

    public interface LinkClickListener {
        void onLinkClick(View widget, String link);
    }
}
