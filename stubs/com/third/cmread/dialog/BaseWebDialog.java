/*
 * Stands in for com.third.cmread.dialog.BaseWebDialog of the China Mobile reading (CMRead) SDK,
 * which is not served: the order dialog around a web page. Payment is not available here: the
 * dialog never reports an order as done; closing it reports a failure to its callback.
 */
package com.third.cmread.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.third.cmread.CmreadException;
import com.third.cmread.order.CmreadOrder;

public abstract class BaseWebDialog extends Dialog {
    private final String title;
    private final String url;
    private CmreadOrder.OrderCallback callback;

    public BaseWebDialog(Context context, String action, String title, String url, String style) {
        super(context);
        this.title = title;
        this.url = url;
    }

    protected abstract void initContentView(Bundle savedInstanceState);

    protected abstract void setTitleText(String title);

    protected abstract void setBackClickListener(View.OnClickListener listener);

    protected abstract void setCloseClickListener(View.OnClickListener listener);

    protected abstract WebView getWebView();

    public void setCallback(CmreadOrder.OrderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initContentView(savedInstanceState);
        setTitleText(title);
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        setBackClickListener(close);
        setCloseClickListener(close);
    }

    @Override
    public void dismiss() {
        CmreadOrder.OrderCallback cb = callback;
        callback = null;
        if (cb != null) {
            cb.onFailure(new CmreadException("order not completed"));
        }
        super.dismiss();
    }
}
