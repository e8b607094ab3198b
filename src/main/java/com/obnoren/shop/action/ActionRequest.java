/*
 * Holds the value taken from an action URL and, when recognized, its action type; only the value
 * can be read back.
 */
package com.obnoren.shop.action;

public class ActionRequest {
    private String type;
    private String value;

    public ActionRequest(String value) {
        this.value = value;
    }


    public String getValue() {
        return value;
    }

    public void setType(String type) {
        this.type = type;
    }
}
