/*
 * Runs a shop page screen: it resolves the page URL, fetches a form response through HttpProtocol,
 * builds form groups from it and pushes the header, title, top and bottom groups and items to the
 * bound ShopView. bind comes first, attaching the fragment and view and giving the view the
 * ActionListener and the refresh listener. loadPage stores the page URL that load, pull-to-refresh
 * and post-action reloads reuse later. Responses arrive in refreshCallback or pageCallback, which
 * render the form or report the failure. detachView sets view to null, so every callback checks it
 * before use.
 */
package com.obnoren.shop.page;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.obnoren.app.EventBusFragment;
import com.obnoren.broadcast.EventListener;
import com.obnoren.protocol.action.callback.ActionRequestCallback;
import com.obnoren.protocol.action.callback.FormRequestCallback;
import com.obnoren.protocol.action.callback.SimpleActionCallback;
import com.obnoren.protocol.action.item.Form21Item;
import com.obnoren.protocol.action.item.FavoriteFlowerHandler;
import com.obnoren.protocol.binary.BaseNdData;
import com.obnoren.protocol.binary.FormEntity;
import com.obnoren.protocol.binary.NdStyleFormData;
import com.obnoren.protocol.form.FormActionListener;
import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.form.FormItemBuilder;
import com.obnoren.protocol.image.Converter;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ImageProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.ProtocolParser;
import com.obnoren.shop.R;
import com.obnoren.shop.action.ActionHandler;
import com.obnoren.shop.action.ActionParser;
import com.obnoren.shop.action.ActionRequest;
import com.obnoren.shop.action.Transformer;
import com.obnoren.shop.view.ShopView;
import com.obnoren.support.v4.widget.RefreshLayout;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import com.obnoren.protocol.image.CacheKeyCreator;

public class ShopPresenterImpl implements ShopPresenter {

    private ShopView view;
    /**
     * Package-visible so ActionListener can reach it; the setters swap a null argument for
     * DEFAULT, so it is never null.
     */
    ActionHandler dispatcher = ActionHandler.DEFAULT;
    ActionParser urlResolver = ActionParser.DEFAULT;
    private Transformer urlFormatter = Transformer.DEFAULT;
    FormActionListener eventListener;
    /**
     * Set only by loadPage; load and onRefresh parse it again on each call.
     */
    private String pageUrl;//页面链接！
    /**
     * Passed as the tag to ImageProtocol.cancelRequests in detachView.
     */
    private final Object lock = new Object();
    private CacheKeyCreator callFactory = CacheKeyCreator.DEFAULT;

    EventBusFragment fragment;

    /**
     * Set through setRefreshPending and consumed by renderForm, so at most one render per set
     * triggers scrollToComment.
     */
    private final AtomicBoolean refreshPending = new AtomicBoolean(false);
    private Context context;
    /**
     * One-shot receiver: it unregisters its event type on the first event and reloads only when
     * the event carries a non-null bundle.
     */
    EventListener eventReceiver = new EventListener() {

        @Override
        public void onEvent(String eventType, String eventName, Bundle bundle) {
            if (fragment != null) {
                fragment.unregisterEventReceiver(true, eventType);
            }

            if (null != bundle) {
                // Request New Data
                load();
            }
        }
    };

    private FormEventListener actionListener = new ActionListener(this);

    private RefreshLayout.OnRefreshListener refreshListener = new RefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh()
        {
            // A refresh resolves pageUrl again and always goes through enqueue into pageCallback,
            // whatever flag loadPage was given.
            ActionRequest action = urlResolver.parse(pageUrl);
            if (action != null) {
                enqueue(action.getValue(), false, new ProtocolParser<NdStyleFormData>(NdStyleFormData.class), pageCallback);
            } else {
                Log.e("TAG", "error url!");
            }
        }
    };

    /**
     * Used only when loadPage gets replacable true. Any response is rendered first; if it was
     * flagged cached, the same URL is fetched again with enqueue into pageCallback, so a cached
     * page is shown and then replaced by the second result. An error also falls back to that
     * second fetch.
     */
    private ResponseCallback<NdStyleFormData> refreshCallback = new ResponseCallback<NdStyleFormData>() {

        @Override
        public void onSuccess(String requestUrl, Object tag, Date resultDate, NdStyleFormData response, boolean cached) {
            if (response != null) {
                renderForm(resultDate, response);
            }

            if (cached)
            {
                // enqueue network request
                enqueue(requestUrl, false, new ProtocolParser<NdStyleFormData>(NdStyleFormData.class), pageCallback);
            } else {
                // Only a non-cached first response calls startRefreshing here; on the cached path
                // pageCallback does it later.
                if (view != null) {
                    view.startRefreshing();
                }
            }
        }

        @Override
        public void onError(String requestUrl, Object tag, Exception error)
        {
            // enqueue network request
            enqueue(requestUrl, false, new ProtocolParser<NdStyleFormData>(NdStyleFormData.class), pageCallback);
        }
    };

    /**
     * The final handler for page loads, refreshes and load(): it calls startRefreshing on the view
     * whether the request succeeded or failed.
     */
    private ResponseCallback<NdStyleFormData> pageCallback = new ResponseCallback<NdStyleFormData>() {

        @Override
        public void onSuccess(String requestUrl, Object tag, Date resultDate,
                              NdStyleFormData response, boolean cached)
        {
            if (view != null) {
                view.startRefreshing();
            }

            if (response != null) {
                renderForm(resultDate, response);
            }
        }

        @Override
        public void onError(String requestUrl, Object tag, Exception error)
        {
            if (view != null) {
                view.startRefreshing();
            }
            // When the view already shows data, a failure only shows a centered toast; with no
            // data the error title from showLoadError is shown instead.
            if (view != null && view.hasData()) {
                // Toast
                Toast toast = Toast.makeText(context, R.string.tag_net_connect_error,
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                showLoadError();
            }
        }
    };

    public ShopPresenterImpl(Context context) {
        this.context = context;
    }

    @Override
    public void setRefreshPending(boolean pending) {
        refreshPending.set(pending);
    }

    @Override
    public void bind(@NonNull EventBusFragment fragment, @NonNull ShopView view) {
        this.fragment = fragment;
        this.view = view;
        this.view.setListeners(actionListener, refreshListener);
    }

    @Override
    public void setDispatcher(ActionHandler dispatcher) {
        // A null dispatcher falls back to ActionHandler.DEFAULT, so ActionListener can call handle
        // without a null check.
        this.dispatcher = (dispatcher == null) ? ActionHandler.DEFAULT : dispatcher;
    }

    @Override
    public void setUrlResolver(ActionParser resolver)
    {
        this.urlResolver = (resolver == null) ? ActionParser.DEFAULT : resolver;
    }

    @Override
    public void setUrlFormatter(Transformer formatter) {
        this.urlFormatter = (formatter == null) ? Transformer.DEFAULT : formatter;
    }

    @Override
    public void setCallFactory(CacheKeyCreator factory) {
        this.callFactory = (factory == null) ? CacheKeyCreator.DEFAULT : factory;
    }

    @Override
    public void setEventListener(FormActionListener listener) {
        this.eventListener = listener;
    }

    @Override
    public void loadPage(String pageUrl, boolean replacable) {
        // Stored before parsing, so a URL that fails to parse is still the one later reloads use.
        this.pageUrl = pageUrl;

        if (view != null) {
            view.stopRefreshing();
        }

        ActionRequest request = urlResolver.parse(this.pageUrl);

        // A null parse result is only logged; the view has already had stopRefreshing called and
        // gets no further update.
        if (request == null) {
            Log.e("TAG", "error url!");
        } else if (replacable) {
            // replacable only chooses the callback and the request method; buildUrl gets false on
            // both branches.
            request(request.getValue(), false, new ProtocolParser<NdStyleFormData>(NdStyleFormData.class), refreshCallback);
        } else {
            enqueue(request.getValue(), false, new ProtocolParser<NdStyleFormData>(NdStyleFormData.class), pageCallback);
        }
    }

    private synchronized void showLoadError() {
        Log.e("TAG", "Request Failure!");
        if (view != null)
        {
            view.setTitle(context.getResources().getString(R.string.shop_error_title));
            view.stopLoadingMore();
        }
    }

    private synchronized void renderForm(Date date, NdStyleFormData response) {
        // An empty or null response title falls back to the shop_title string resource.
        String title = TextUtils.isEmpty(response.title) ? context.getResources().getString(R.string.shop_title)
                : response.title;

        List<FormGroup> groups = new FormItemBuilder().buildFormItems(date, response, false);
        boolean isSelf = false;
        if (!groups.isEmpty())
        {
            FormGroup formGroup = groups.get(0);
            if (!formGroup.isEmpty())
            {
                // items of style 3 and 22 at the top of the first group become the page header
                FormItem item = formGroup.getItem(0);
                if (item.getViewType() == 3)
                {
                    // View type 3 is assumed to always be a FavoriteFlowerHandler; the cast fails
                    // if the builder produces another class for it.
                    FavoriteFlowerHandler head = (FavoriteFlowerHandler) item;

                    if (view != null)
                    {
                        final FormEntity.StyleForm8 form8 = head.getForm();
                        // The background image URL is preferred and img is used only when it is
                        // empty; the type-22 branch below does the same with blurBGUrl and
                        // headImgUrl.
                        if (!TextUtils.isEmpty(form8.imageBGUrl)) {
                            view.bindHeader(head, head.getViewType(), form8.imageBGUrl);
                        } else {
                            view.bindHeader(head, head.getViewType(), form8.img);
                        }
                    }
                } else if (item.getViewType() == 22) {
                    Form21Item head = (Form21Item) item;
                    if (view != null)
                    {
                        final FormEntity.StyleForm21 form21 = head.getForm();
                        // isSelf is read only when a view is bound and the first item is type 22;
                        // a true value stops the overflow groups from being built below.
                        isSelf = form21.isSelf;
                        if (!TextUtils.isEmpty(form21.blurBGUrl)) {
                            view.bindHeader(head, head.getViewType(), form21.blurBGUrl);
                        } else {
                            view.bindHeader(head, head.getViewType(), form21.headImgUrl);
                        }
                    }
                }
            }
        }

        List<FormGroup> extras = new FormItemBuilder().buildFabItems(date, response);
        // With isSelf true, bindBottomData gets an empty list rather than null.
        List<FormGroup> overflows = Collections.emptyList();
        if (!isSelf) {
            overflows = new FormItemBuilder().buildOverflowItems(date, response);
        }

        if (view != null) {
            view.setTitle(title);

            view.bindTopData(extras);
            view.bindBottomData(overflows);

            // Groups are set before updateItems so the redraw uses the new data.
            view.setFormGroups(groups);
            view.updateItems();

            // compareAndSet clears the flag atomically, so a second render does not scroll again
            // until setRefreshPending(true) is called.
            if (refreshPending.compareAndSet(true, false)) {
                view.scrollToComment();
            }
        }
    }

    //region Http I/O
    protected final <T extends BaseNdData> void request(String url, boolean replacable, Converter<T, byte[]> converter, ResponseCallback<T> callback) {
        // Used only by loadPage's replacable branch; results go to refreshCallback.
        HttpProtocol.getInstance().getBytes(buildUrl(url, replacable), callFactory, converter, callback);
    }

    protected final <T extends BaseNdData> void requestWithRetry(String url, boolean replacable, Converter<T, byte[]> converter, ResponseCallback<T> callback) {
        // Both trailing flags are passed as true; load and every ActionListener request go through
        // this method.
        HttpProtocol.getInstance().getBytesWithOptions(buildUrl(url, replacable), callFactory, converter, callback, true, true);
    }

    protected final <T extends BaseNdData> void enqueue(String url, boolean replacable, Converter<T, byte[]> converter, ResponseCallback<T> callback) {
        // Used for refreshes and for the second fetch after a cached or failed first response.
        HttpProtocol.getInstance().getBytesUncached(buildUrl(url, replacable), callFactory, converter, callback);
    }

    private String buildUrl(String url, boolean replacable)
    {
        // Every request URL passes through urlFormatter, with the replacable flag the caller gave.
        return urlFormatter.transform(url, replacable);
    }
    //endregion

    @Override
    public void load()
    {
        // stop refreshing
        if (view != null) {
            // Called by eventReceiver and ActionTask as well as from outside, so each reload
            // starts with stopRefreshing.
            view.stopRefreshing();
        }

        ActionRequest request = urlResolver.parse(pageUrl);

        if (request != null) {
            // Unlike loadPage, a reload always uses requestWithRetry with pageCallback and never
            // takes the cached-first path.
            requestWithRetry(request.getValue(), false, new ProtocolParser<NdStyleFormData>(NdStyleFormData.class), pageCallback);
        } else {
            Log.e("TAG", "error url!");
        }
    }

    @Override
    public void detachView() {
        // Cancels requests tagged with lock, then drops the view so later callbacks skip all view
        // updates.
        ImageProtocol.getInstance().cancelRequests(lock);
        this.view = null;
    }

    /**
     * Handles a page of items for a form group; the superclass gets the item, group, index, page
     * and count, and this class only redraws items when done.
     */
    class PageTask extends FormRequestCallback {
        public PageTask(@NonNull FormItem item, @NonNull FormGroup group, int groupId, int index, int page, int count)
        {
            super(item, group, groupId, index, page, count);
        }

        @Override
        protected void onComplete() {
            if (view != null) {
                view.updateItems();
            }
        }
    }

    class ActionTask extends ActionRequestCallback {
        public ActionTask(@NonNull FormItem item, int groupId, boolean clear) {
            super(item, groupId, clear);
        }

        @Override
        protected void onActionSuccess() {
            // A successful item action fetches the whole page again through load().
            load();
        }

        @Override
        protected void onMessage(String msg) {
            // Toast
            if (context != null) {
                // Server messages are shown as centered short toasts; a null context skips them.
                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }

        @Override
        protected void onComplete() {
            if (view != null) {
                view.updateItems();
            }
        }
    }

    /**
     * Result handler for item commands; unlike ActionTask it never reloads the page, and it only
     * redraws items and shows messages.
     */
    class CommandTask extends SimpleActionCallback {
        public CommandTask(@NonNull FormItem item, int groupId) {
            super(item, groupId);
        }

        @Override
        protected void onComplete() {
            if (view != null) {
                view.updateItems();
            }
        }

        @Override
        protected void onMessage(String msg) {
            // Toast
            if (context != null) {
                Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }
}
