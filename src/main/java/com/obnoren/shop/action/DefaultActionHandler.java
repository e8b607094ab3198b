/*
 * Default handler that skips onBegin and calls onComplete at once when a callback is given.
 */
package com.obnoren.shop.action;

class DefaultActionHandler implements ActionHandler {

    @Override
    public void handle(ActionCallback callback) {
        if (callback != null) callback.onComplete();
    }
}
