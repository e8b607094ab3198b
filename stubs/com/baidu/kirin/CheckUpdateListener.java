/*
 * Stand-in for CheckUpdateListener of the Baidu "kirin" update SDK (com.baidu.kirin, not served
 * here; implemented by com.cloud.reader.update.UpdateChecker).
 */
package com.baidu.kirin;

import com.baidu.kirin.objects.KirinCheckState;

import java.util.HashMap;

public interface CheckUpdateListener {

    void checkUpdateResponse(KirinCheckState state, HashMap<String, String> info);
}
