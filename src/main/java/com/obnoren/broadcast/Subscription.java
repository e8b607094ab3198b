/*
 * Wraps one listener in a BroadcastReceiver and an IntentFilter built from its actions. It
 * registers or unregisters that receiver with either LocalBroadcastManager or the Context. The
 * registered flag keeps both calls idempotent, and the lifecycle stored in scope decides, through
 * EventScope, whether a dispatched event applies. Equality and hash code follow eventName only.
 */
package com.obnoren.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 事件订阅者
 * <p>
 * 管理封装事件
 */
class Subscription {
    /**
     * 触发上下文
     */
    final Context context;
    /**
     * 监听集合
     */
    final String[] actions;
    /**
     * 成功回调的监听器
     */
    final EventListener listener;
    /**
     * 事件绑定生命周期
     */
    final LifecycleEvent scope;
    /**
     * 事件标记
     */
    final String eventName;
    /**
     * 标记是否注册
     */
    final AtomicBoolean registered = new AtomicBoolean(false);
    /**
     * 广播接收器
     */
    BroadcastReceiver receiver;
    /**
     * 广播过滤器
     */
    IntentFilter filter;

    Subscription(Context context, String eventName, LifecycleEvent event, EventListener eventListener,
                 String... actions) {
        this.context = context;
        this.eventName = eventName;
        this.scope = event;
        this.listener = eventListener;
        this.actions = actions;
        // Receiver and filter are created once here and reused by every later register call.
        ensureReceiver();
        ensureFilter();
    }

    /**
     * 创建广播接收器
     */
    void ensureReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // The listener gets the subscription's name, the received action and the
                    // Bundle stored under KEY_BUNDLE_DATA, which is null when the sender passed
                    // none.
                    listener.onEvent(eventName, action, intent.getBundleExtra(EventBus.KEY_BUNDLE_DATA));
                }
            };
        }
    }

    /**
     * 创建过滤器
     */
    public void ensureFilter() {
        if (filter == null) {
            filter = new IntentFilter();
            // A null actions array yields a filter with no actions, so the receiver can be
            // registered but matches no broadcast.
            for (int i = 0, length = actions != null ? actions.length : 0; i < length; i++) {
                filter.addAction(actions[i]);
            }
        }
    }

    /**
     * 注册广播
     *
     * @param context 注册使用的上下文
     * @param scope   触发的作用域，为null时直接注册
     * @param local   是否本地
     */
    void register(Context context, EventScope scope, boolean local) {
        if (scope == null || scope.matches(this.scope)) {
            // When the receiver is already registered the call returns early, so it is never added
            // twice.
            if (!registered.compareAndSet(false, true)) {
                return;
            }
            if (local) {
                LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            } else {
                context.registerReceiver(receiver, filter);
            }
        }
    }

    /**
     * 取消注册广播
     *
     * @param context 注销使用的上下文
     * @param scope   触发的作用域，为null时直接注销
     * @param local   是否本地
     */
    void unregister(Context context, EventScope scope, boolean local) {
        if (scope == null || scope.matches(this.scope)) {
            // Returns early for a receiver that is not registered, so a second unregister does
            // nothing.
            if (!registered.compareAndSet(true, false)) {
                return;
            }
            if (local) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            } else {
                context.unregisterReceiver(receiver);
            }
        }
    }

    @Override
    public int hashCode() {
        // A null or empty name hashes like the string "null".
        return !TextUtils.isEmpty(eventName) ? eventName.hashCode() : "null".hashCode();
    }

    @Override
    public boolean equals(Object o) {
        boolean r = super.equals(o);
        if (!r && o != null && o instanceof Subscription) {
            Subscription s = (Subscription) o;
            // Two distinct instances are equal when their names match, and two null names count as
            // equal.
            r = TextUtils.equals(eventName, s.eventName);
        }
        return r;
    }
}
