/*
 * Starts a purchase from request parameters. Both entry points call pay, which copies the extended
 * parameters into a ReadRecord and hands it to an anonymous PayHandler whose verification starts
 * at once. Whether a purchase is automatic comes from isSameIdPair on the item id string. When the
 * result arrives or the order turns out to be ready, reloadAfterPayment either broadcasts a
 * chapter-specific payment event or reloads the WebView. The view is captured by the handler
 * callbacks, so it is null on the runWithoutView path and no reload can happen there.
 */
package com.cloud.reader.zone.ndaction;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.common.ToastUtil;
import com.cloud.reader.loader.LoaderFacade;
import com.cloud.reader.model.OrderInfo;
import com.cloud.reader.model.PayHandler;
import com.cloud.reader.model.ReadRecord;
import com.cloud.reader.zone.ShowInfoBrowserActivity;
import com.toutiao.reader.R;
import com.obnoren.broadcast.EventBus;

public class PayPandaCoinNdAction extends BaseNdAction {

    @Override
    protected int runWithView(WebView view, ActionRequest entity){
        super.runWithView(view, entity);
        pay(view,entity);
        return 0;
    }

    @Override
    protected int runWithoutView(ActionRequest entity, boolean fromWebView){
        super.runWithoutView(entity, fromWebView);
        pay(null,entity);
        return 0;
    }

    /**
     * Chooses exactly one way to refresh: a broadcast when there is a host activity other than
     * ShowInfoBrowserActivity, otherwise a WebView reload.
     */
    private void reloadAfterPayment(final WebView view, final OrderInfo info){
        boolean handled = false;
        Activity activity = getActivity();
        if(null != activity && !(activity instanceof ShowInfoBrowserActivity)){
            handled = true;
            // The event name carries the chapter id, for example "ACTION_PAYMENT_CHANGED_42" for
            // chapter 42, so only listeners for that chapter react. A null order skips the event
            // but still counts as handled, so no reload follows.
            if(null != info) EventBus.sendEvent(activity, "ACTION_PAYMENT_CHANGED_"
                    + info.getChapterId(),null,true);
        }
        // Reached when there is no activity or the host is ShowInfoBrowserActivity, and a view was
        // passed in.
        if(!handled && null != view){
            view.reload();
        }
    }

    /**
     * Splits on underscores and compares the second and third pieces. "x_5_5" gives true, "x_5_6"
     * gives false, and "5" or an empty or null string gives false because there are fewer than
     * three pieces.
     */
    private boolean isSameIdPair(String idPair){
        boolean is = false;
        if(!TextUtils.isEmpty(idPair)){
            String[] pieces = TextUtils.split(idPair, "_");
            if(null != pieces && pieces.length >= 3){
                is = TextUtils.equals(pieces[1], pieces[2]);
            }
        }

        return is;
    }

    private void pay(final WebView view,ActionRequest entity){
        String chapters = entity.getExtendParameter("book_itemid");
        String bookname = entity.getExtendParameter("book_name");
        String price = entity.getExtendParameter("book_price");
        String msg = entity.getExtendParameter("book_pay_url");
        String chapterId = entity.getExtendParameter("book_id");
        String extra = entity.getExtendParameter("message_recharge_panda_coin");

        String orderNo = entity.getExtendParameter("site_id");
        // The book_itemid value drives the auto-buy flag through isSameIdPair, and it is also
        // stored as the chapter name below.
        boolean autoPayment = isSameIdPair(chapters);
        ReadRecord info = new ReadRecord();
        info.setChapterName(chapters);
        info.setPriceText(price);
        info.setBookName(bookname);
        info.setMessage(msg);
        info.setStatus(8);
        info.setChapterId(chapterId);
        info.setExtra(extra);
        info.setOrderNo(orderNo);
        info.setAutoBuy(autoPayment);

        // The callbacks run after verification, so view stays captured as a final local until
        // then.
        PayHandler handler = new PayHandler(getActivity(), info) {
            @Override
            public boolean checkPayable(OrderInfo order) {
                return false;
            }

            @Override
            public void onPayResult(ApiResult result, OrderInfo order){
                // The success toast appears only for orders marked free whose book type
                // LoaderFacade supports. The refresh below runs for every result.
                if(order.isFree() && LoaderFacade.isSupported(order.getBookType())){
                    ToastUtil.showResShort(R.string.buy_success);
                }
                reloadAfterPayment(view,order);
            }

            @Override
            public void onPayError(ApiResult result, OrderInfo order){
                if(order.isFree() && LoaderFacade.isSupported(order.getBookType())){
                    // An empty server message falls back to the localized subscribe failed or
                    // cancelled text. As with success, the toast is limited to free orders of a
                    // supported type.
                    String msg = result.getMessage();
                    if(TextUtils.isEmpty(msg)){
                        msg = ApplicationInit.appContext
                                .getString(R.string.cmread_subscribe_failed_or_cancelled);
                    }
                    ToastUtil.showShort(msg);
                }
            }

            @Override
            public void onPayReady(OrderInfo order){
                // A ready order gets the same refresh as a completed payment, but without any
                // toast.
                reloadAfterPayment(view,order);
            }
        };
        // Verification is started here; the callbacks above decide everything that happens after
        // it.
        handler.startVerify();
    }
}
