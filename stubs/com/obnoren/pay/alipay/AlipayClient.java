/*
 * Stand-in for the Alipay payment client (the Alipay SDK and this app's wrapper of it,
 * com.obnoren.pay.alipay; the SDK is not served here), as com.cloud.reader.zone.js.PayAccessor
 * calls it from the pay page. There is no Alipay app or Alipay service on this device: Alipay is
 * never available, and every payment is reported as failed, so nothing is ever paid.
 */
package com.obnoren.pay.alipay;

import android.app.Activity;
import android.content.Context;

public class AlipayClient {

    public enum PayStatus {
        STATUS_SUCCESS, STATUS_CHECK, STATUS_FAIL
    }

    public static AlipayClient create() {
        return new AlipayClient();
    }

    public boolean isAvailable(Context context) {
        return false;
    }

    public PayStatus pay(Activity activity, String orderInfo, String rsaPrivate) {
        return PayStatus.STATUS_FAIL;
    }
}
