/*
 * Connects form events from the shop view to the presenter that owns it. Tracking requests
 * re-register the presenter's event receiver on its fragment. Action and event callbacks are
 * passed on to presenter.eventListener when one is set. Item insert, add and update callbacks
 * resolve a URL with presenter.urlResolver, extend it, and send it through
 * presenter.requestWithRetry with a task class from the presenter. The async variants run that
 * work only when presenter.dispatcher calls onBegin.
 */
package com.obnoren.shop.page;

import android.os.Bundle;
import android.text.TextUtils;

import com.obnoren.broadcast.LifecycleEvent;
import com.obnoren.protocol.binary.NdActionData;
import com.obnoren.protocol.binary.NdStyleFormData;
import com.obnoren.protocol.form.FormEventListener;
import com.obnoren.protocol.form.FormEvents;
import com.obnoren.protocol.form.FormGroup;
import com.obnoren.protocol.form.FormItem;
import com.obnoren.protocol.response.ProtocolParser;
import com.obnoren.shop.action.ActionHandler;
import com.obnoren.shop.action.ActionRequest;

import java.util.Map;

class ActionListener implements FormEventListener {

    /**
     * The only state held; every callback reads the presenter's package-visible fields at call
     * time, so setters called after bind still take effect.
     */
    final ShopPresenterImpl presenter;

    ActionListener(ShopPresenterImpl presenter)
    {
        this.presenter = presenter;
    }

    @Override
    public void onTrack(String eventType, String... extras) {
        // Drops any earlier registration for eventType before registering presenter.eventReceiver
        // with the new extras; that receiver unregisters itself on its first event, so each
        // onTrack arms it for one delivery.
        if (presenter.fragment != null) {
            presenter.fragment.unregisterEventReceiver(true, eventType);
            presenter.fragment.registerEventReceiver(true, eventType,
                    LifecycleEvent.CREATE_DESTROY, presenter.eventReceiver, extras);
        }
    }

    @Override
    public void onAction(FormItem sender, FormEvents.FormAction action, Bundle bundle)
    {
        if (presenter.eventListener != null) {
            presenter.eventListener.onAction(sender, action, bundle);
        }
    }

    @Override
    public void onEvent(FormItem sender, String eventName, Map<String, String> attrs) {
        if (presenter.eventListener != null) {
            presenter.eventListener.onEvent(sender, eventName, attrs);
        }
    }

    @Override
    public void onEventSent(FormItem sender, String eventName, Map<String, String> attrs) {
        if (presenter.eventListener != null) {
            presenter.eventListener.onEventSent(sender, eventName, attrs);
        }
    }

    /**
     * Selection changes are ignored here; nothing reaches eventListener for them.
     */
    @Override
    public void onItemSelected(FormItem sender, FormGroup group, int groupId) {
        // Not Impl
    }

    @Override
    public void onItemInserted(final FormItem sender,
                               final FormGroup group,
                               final String urlAction,
                               final String confirm,
                               final boolean replace, final int groupId,
                               final boolean clear, boolean async)
    {
        // When async, runAction runs only if the dispatcher calls onBegin; onComplete is empty, so
        // nothing happens after the request is sent.
        if (async) {
            presenter.dispatcher.handle(new ActionHandler.ActionCallback() {

                @Override
                public void onBegin() {
                    runAction(sender, group, urlAction, confirm, replace, groupId, clear);
                }

                @Override
                public void onComplete() {
                }
            });
        } else {
            runAction(sender, group, urlAction, confirm, replace, groupId, clear);
        }
    }

    private void runAction(final FormItem sender,
                           final FormGroup group,
                           final String urlAction,
                           final String confirm,
                           final boolean replace, final int groupId,
                           final boolean clear)
    {
        // A null or empty urlAction ends the call without a request.
        if (TextUtils.isEmpty(urlAction)) {
            return;
        }

        final ActionRequest request = presenter.urlResolver.parse(urlAction);

        // confirm is appended as is, with no separator: a resolved value "a?x=1" with confirm
        // "&c=2" becomes "a?x=1&c=2".
        StringBuilder builder = new StringBuilder(request.getValue());
        if (!TextUtils.isEmpty(confirm)) {
            builder.append(confirm);
        }
        // replace reaches urlFormatter through buildUrl; on success ActionTask calls
        // presenter.load(), which fetches the whole page again.
        presenter.requestWithRetry(builder.toString(), replace, new ProtocolParser<NdActionData>(NdActionData.class),
                presenter.new ActionTask(sender, groupId, clear));
    }

    @Override
    public void onItemAdded(final FormItem sender, final FormGroup group,
                            final String urlAction, final String postData,
                            final int groupId, boolean async)
    {
        // Same deferral as onItemInserted: runCommand waits for the dispatcher's onBegin.
        if (async) {
            presenter.dispatcher.handle(new ActionHandler.ActionCallback() {

                @Override
                public void onBegin() {
                    runCommand(sender, group, urlAction, postData, groupId);
                }

                @Override
                public void onComplete() {
                }
            });
        } else {
            runCommand(sender, group, urlAction, postData, groupId);
        }
    }

    private void runCommand(FormItem sender, FormGroup group, String urlAction,
                            String postData, int groupId)
    {
        if (TextUtils.isEmpty(urlAction)) {
            return;
        }

        final ActionRequest request = presenter.urlResolver.parse(urlAction);

        StringBuilder builder = new StringBuilder(request.getValue());
        // postData is appended directly to the resolved value, in the same way as confirm in
        // runAction.
        if (!TextUtils.isEmpty(postData)) {
            builder.append(postData);
        }
        // Commands always pass false for the URL flag, and CommandTask only redraws items instead
        // of reloading the page.
        presenter.requestWithRetry(builder.toString(), false, new ProtocolParser<NdActionData>(NdActionData.class),
                presenter.new CommandTask(sender, groupId));
    }

    @Override
    public void onItemUpdated(FormItem item, FormGroup group, int groupId, int index, String action,
                              int page, int pageSize, int count) {
        // Unlike runAction and runCommand, there is no empty-URL check before parsing here.
        final ActionRequest request = presenter.urlResolver.parse(action);

        StringBuilder builder = new StringBuilder(request.getValue());
        // The page argument is zero-based and pi is one-based: page 0 gives "&pi=1", page 2 gives
        // "&pi=3".
        builder.append("&pi=" + (page + 1));
        // ps is sent only for a positive pageSize; 0 or a negative size leaves it out of the URL.
        if (pageSize > 0) {
            builder.append("&ps=" + pageSize);
        }

        // The response is parsed as a form, not an action result, and PageTask redraws the view's
        // items when it completes.
        presenter.requestWithRetry(builder.toString(), false, new ProtocolParser<NdStyleFormData>(NdStyleFormData.class),
                presenter.new PageTask(item, group, groupId, index, page, count));
    }
}
