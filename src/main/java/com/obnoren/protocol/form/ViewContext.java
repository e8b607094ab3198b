package com.obnoren.protocol.form;

/**
 * Caption of a form section: the tab label, title bar text or comment header name that the
 * section's holders show.
 */
public class ViewContext {

    private final String caption;
    private final String subCaption;

    public ViewContext(String caption, String subCaption) {
        this.caption = caption;
        this.subCaption = subCaption;
    }

    public String getCaption() {
        return caption;
    }
}
