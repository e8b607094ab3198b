/*
 * Base holder for title bars; its TitleClickListener passes a fixed href to scheduleClick with no
 * parameters when clicked.
 */
package com.obnoren.shop.adapter.impl;

import android.view.View;

import com.obnoren.shop.adapter.ShopHolder;

public abstract class TitleBarHolder extends ShopHolder {

    public TitleBarHolder(View view) {
        super(view);
    }

    /** 标题点击事件监听器 */
    public class TitleClickListener implements View.OnClickListener {

        private String href;

        public TitleClickListener(String href) {
            this.href = href;
        }

        @Override
        public void onClick(View v) {
            scheduleClick(href, null);
        }
    }
}
