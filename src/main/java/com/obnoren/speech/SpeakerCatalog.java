package com.obnoren.speech;

import com.obnoren.player.Voice;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发音人目录：在线发音人列表、默认发音人和“更多发音人”入口
 */
public interface SpeakerCatalog {

    /**
     * Display names by the name a Voice is built with; a speaker listed by the engine passes its
     * accent there.
     */
    Map<String, String> DISPLAY_NAMES = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("mandarin", "普通话");
            put("cantonese", "粤语");
        }
    });

    /**
     * The last tab of the speaker list; choosing it opens the engine's settings.
     */
    Voice MORE_SPEAKERS = new Voice("更多发音人", null, null, null, null);

    /**
     * Aliases are language tags, which the engine speaks in its own voice for that language.
     */
    Voice defaultCloudVoice = new Voice("中国", "zh-CN", null, "zh_cn", "mandarin");

    Voice defaultLocalVoice = new Voice("中国", "zh-CN", null, "zh_cn", "mandarin");

    /**
     * 在线发音人
     */
    List<Voice> voices = Collections.unmodifiableList(Arrays.asList(
            defaultCloudVoice,
            new Voice("台湾", "zh-TW", null, "zh_tw", "mandarin"),
            new Voice("香港", "yue-HK", null, "yue_hk", "cantonese")));
}
