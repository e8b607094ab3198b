package com.obnoren.broadcast;

/**
 * 事件监听范围
 * <p>
 * 决定是否进行注册
 */
class EventScope {
    /**
     * 作用域
     */
    private LifecycleEvent event;

    public EventScope(LifecycleEvent event) {
        this.event = event;
    }

    /**
     * 判断是否符合作用域
     *
     * @param event 待判断的生命周期
     * @return 返回true符合false不符合
     */
    public boolean matches(LifecycleEvent event) {
        // A null lifecycle matches every scope, so unbound subscriptions follow all transitions.
        return event == null || event.equals(this.event);
    }
}
