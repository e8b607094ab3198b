/*
 * Stand-in for the Google Play in-app billing client (Google's billing service and this app's
 * wrapper of it, com.obnoren.pay.googlepay; not served here), as
 * com.cloud.reader.zone.ShowInfoBrowserActivity makes it and com.cloud.reader.zone.js.PayAccessor
 * starts payments with it. There is no Google Play billing on this device: every payment is
 * reported as failed, no purchase screen is started, so no activity result is ever this client's,
 * and the OrderProvider is never asked for an order.
 */
package com.obnoren.pay.googlepay;

import android.app.Activity;
import android.content.Intent;

import java.util.Map;

public class PaymentManager {

    /**
     * Builds the app's order for a Google purchase and the parameters that report a finished
     * purchase to the pay service.
     */
    public interface OrderProvider {
        String buildOrderInfo(String productId, String price, String ordernumber, String qdbsid);

        Map<String, String> buildOrderParams(String orderId, String packageName, String productId, String purchaseToken);
    }

    public interface PaymentCallback {
        void onSuccess();

        void onFailure();
    }

    public PaymentManager(Activity activity, OrderProvider orderProvider) {
    }

    public void startPayment(String base64EncodedPublicKey, String productId, String fee, String extras,
                             PaymentCallback callback) {
        callback.onFailure();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void release() {
    }
}
