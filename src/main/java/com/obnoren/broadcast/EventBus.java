/*
 * Keeps named broadcast subscriptions in two maps: one delivers through LocalBroadcastManager
 * inside the app, the other through Context broadcasts. Receiver registration is tied to lifecycle
 * pairs. The host calls create/start/resume and pause/stop/destroy, and each call flips an
 * AtomicBoolean. On a real transition it walks both maps and tells every Subscription to register
 * or unregister for that LifecycleEvent. subscribe and unsubscribe add, replace or remove entries
 * by name. The static sendEvent posts an Intent whose action must match one of a subscription's
 * actions to reach its listener.
 */
package com.obnoren.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 事件注册器<br>
 * <p>
 * 注册类，事件触发增加生命周期配置，直接触发或者手动触发
 */
public class EventBus {
    /**
     * 数据包
     */
    protected static final String KEY_BUNDLE_DATA = "key_event_bus_data";
    /**
     * 是否处于创建状态
     */
    private final AtomicBoolean createDestroyed = new AtomicBoolean(false);
    /**
     * 是否处于开始状态
     */
    private final AtomicBoolean startStopped = new AtomicBoolean(false);
    /**
     * 是否处于恢复状态
     */
    private final AtomicBoolean resumePaused = new AtomicBoolean(false);
    /**
     * 本地订阅通知
     */
    private final Map<String, Subscription> localSubscriptions = new HashMap<String, Subscription>();
    /**
     * 全局订阅通知
     */
    private final Map<String, Subscription> globalSubscriptions = new HashMap<String, Subscription>();
    /**
     * 触发上下文
     */
    private Context context;

    /**
     * 创建事件服务
     */
    public EventBus(Context context) {
        this.context = context;
    }

    /**
     * 通知开始事件
     */
    public void create() {
        // compareAndSet turns a repeated create() without an intervening destroy() into a no-op,
        // so receivers are registered once per transition.
        if (createDestroyed.compareAndSet(false, true)) {
            dispatchEvent(LifecycleEvent.CREATE_DESTROY);
        }
    }

    /**
     * 通知开始事件
     */
    public void start() {
        if (startStopped.compareAndSet(false, true)) {
            dispatchEvent(LifecycleEvent.START_STOP);
        }
    }

    /**
     * 通知开始事件
     */
    public void resume() {
        if (resumePaused.compareAndSet(false, true)) {
            dispatchEvent(LifecycleEvent.RESUME_PAUSE);
        }
    }

    /**
     * 通知终止事件
     */
    public void pause() {
        // Acts only after a matching resume(); a pause() while not resumed dispatches nothing.
        if (resumePaused.compareAndSet(true, false)) {
            dispatchUndo(LifecycleEvent.RESUME_PAUSE);
        }
    }

    /**
     * 通知终止事件
     */
    public void stop() {
        if (startStopped.compareAndSet(true, false)) {
            dispatchUndo(LifecycleEvent.START_STOP);
        }
    }

    /**
     * 通知销毁事件
     */
    public void destroy() {
        if (createDestroyed.compareAndSet(true, false)) {
            dispatchUndo(LifecycleEvent.CREATE_DESTROY);
        }
    }

    /**
     * 触发事件监听
     */
    private void dispatchEvent(LifecycleEvent event) {
        // Registers subscriptions whose lifecycle equals event or is null; EventScope.matches
        // skips the rest.
        EventScope scope = new EventScope(event);
        for (Subscription subscribe : localSubscriptions.values()) {
            subscribe.register(context, scope, true);
        }
        for (Subscription subscribe : globalSubscriptions.values()) {
            subscribe.register(context, scope, false);
        }
    }

    /**
     * 触发退订事件
     */
    private void dispatchUndo(LifecycleEvent event) {
        EventScope scope = new EventScope(event);
        for (Subscription subscribe : localSubscriptions.values()) {
            subscribe.unregister(context, scope, true);
        }
        for (Subscription subscribe : globalSubscriptions.values()) {
            subscribe.unregister(context, scope, false);
        }
    }

    /**
     * 构建事件
     *
     * @param local     是否本地
     * @param event     生命周期
     * @param listener  监听器
     * @param eventName 通知监听
     * @param actions   消息码
     */
    public void subscribe(boolean local, String eventName, LifecycleEvent event, EventListener listener, String... actions) {
        // The scope is built from the subscription's own lifecycle, so the new receiver is
        // registered at once whatever state the bus is in.
        Subscription subscribe = new Subscription(context, eventName, event, listener, actions);
        EventScope scope = new EventScope(event);
        // put returns whatever was stored under the same name in the chosen map only, so one name
        // can exist once locally and once globally.
        Subscription old = local ? localSubscriptions.put(eventName, subscribe) : globalSubscriptions.put(eventName, subscribe);
        // 如果已经存在了,先取消订阅，再订阅
        if (old != null) {
            // A null scope takes the old receiver off regardless of its lifecycle before the
            // replacement registers.
            old.unregister(context, null, local);
        }
        subscribe.register(context, scope, local);
    }

    /**
     * 退订事件
     *
     * @param local 是否本地
     * @param event 事件标记
     */
    public void unsubscribe(boolean local, String event) {
        // A name that is not in the chosen map leaves everything unchanged.
        Subscription subscribe = local ? localSubscriptions.remove(event) : globalSubscriptions.remove(event);
        if (subscribe != null) {
            subscribe.unregister(context, null, local);
        }
    }

    /**
     * 发送事件
     *
     * @param eventName 通知事件
     * @param data      发送参数
     * @param local     {@code true} 本地 {@code false} 全局
     */
    public static void sendEvent(Context ctx, String eventName, Bundle data, boolean local) {
        // The event name becomes the Intent action, so it reaches only subscriptions that listed
        // it among their actions. The Bundle, if any, travels under KEY_BUNDLE_DATA.
        Intent intent = new Intent(eventName);
        if (data != null) {
            intent.putExtra(KEY_BUNDLE_DATA, data);
        }
        if (local) {
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
        } else {
            ctx.sendBroadcast(intent);
        }
    }
}
