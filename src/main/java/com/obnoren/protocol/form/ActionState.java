/*
 * One server action: a key, a URL, a type2 kind and counters that decide whether the action may
 * still fire. baseValue stays -1 until a positive base is recorded. For type2 1, isSatisfied
 * compares maxValue against baseValue times count.
 */
package com.obnoren.protocol.form;

import android.text.TextUtils;

public class ActionState {

    private String key;
    private String url;
    private int count;
    private int baseValue = -1;
    private int maxValue;
    private final int type2;

    private boolean enabled;

    public ActionState(String key, String url, int type2) {
        this.key = key;
        this.url = url;
        this.type2 = type2;
    }

    public ActionState(String key, String url, int count, int type2) {
        this.key = key;
        this.url = url;
        this.count = count;
        this.type2 = type2;
    }

    public boolean matchesType(int type2) {
        return type2 == this.type2;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public int getCount() {
        return count;
    }

    public int getBaseValue() {
        return baseValue;
    }

    public void incrementCount() {
        this.count ++;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void recordValues(int baseValue, int maxValue) {
        // Only the first positive base is kept; maxValue only grows.
        if (this.baseValue == -1 && baseValue > 0) {
            this.baseValue = baseValue;
        }
        this.maxValue = Math.max(maxValue, this.maxValue);
    }

    public void reset() {
        // baseValue becomes 0, not -1, so later recordValues calls store no new base and
        // isSatisfied returns false for type2 1.
        this.baseValue = 0;
        this.count = 0;
        this.maxValue = 0;
    }

    public boolean isSatisfied() {
        boolean result = !TextUtils.isEmpty(url);
        if(result) {
            switch (type2) {
                case 0:
                    break;
                case 1:
                    // 未记录基准值时保持可用
                    if (baseValue != -1) {
                        // With base 20 and count 2, max 50 passes since 50 > 40; at count 3 it
                        // fails since 50 < 60.
                        result = baseValue > 0 && maxValue > 0 && maxValue > baseValue * count;
                    }
                    break;
            }
        }
        return result;
    }
}
