/*
 * Contract for running an action and reporting begin and completion through a callback.
 */
package com.obnoren.shop.action;

public interface ActionHandler {

    ActionHandler DEFAULT = new DefaultActionHandler();

    void handle(ActionCallback callback);

    interface ActionCallback {

        void onBegin();

        void onComplete();
    }
}
