/*
 * Stand-in for PostChoiceListener of the Baidu "kirin" update SDK (com.baidu.kirin, not served
 * here; implemented in com.obnoren.analytics.UpdateAgent).
 */
package com.baidu.kirin;

import org.json.JSONObject;

public interface PostChoiceListener {

    void postUpdateChoiceResponse(JSONObject response);
}
