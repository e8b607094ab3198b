package com.obnoren.shop.page;

import android.support.annotation.NonNull;

import com.obnoren.app.EventBusFragment;
import com.obnoren.protocol.form.FormActionListener;
import com.obnoren.shop.action.ActionHandler;
import com.obnoren.shop.action.ActionParser;
import com.obnoren.shop.action.Transformer;
import com.obnoren.shop.view.ShopView;

import com.obnoren.protocol.image.CacheKeyCreator;

/**
 * Contract for a shop page presenter: it loads a form page by url, renders it into a bound
 * ShopView and routes the view's form events.
 */
public interface ShopPresenter {

    /**
     * Loads the page at the given url.
     * @param replacable if true, a first response flagged as cached is followed by a network request
     * @param pageUrl page url
     */
    void loadPage(String pageUrl, boolean replacable);

    /**
     * Call before loading; responses that arrive with no view attached are not rendered.
     */
    void bind(@NonNull EventBusFragment fragment, @NonNull ShopView view);
    void detachView();

    void setEventListener(FormActionListener listener);

    void setUrlResolver(ActionParser resolver);
    void setUrlFormatter(Transformer formatter);
    void setDispatcher(ActionHandler dispatcher);
    /**
     * When true, the next render scrolls to the comments once and clears the flag.
     */
    void setRefreshPending(boolean pending);
    void setCallFactory(CacheKeyCreator factory);

    void load();
}
