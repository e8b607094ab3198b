/*
 * Stands in for com.iflytek.cloud.SpeechConstant of the iFlyTek speech SDK (not served by Maven
 * Central): the parameter names and values that SpeechUtility and SpeechSynthesizer take.
 */
package com.iflytek.cloud;

public class SpeechConstant {
    public static final String APPID = "appid";
    public static final String ENGINE_MODE = "engine_mode";
    public static final String ENGINE_TYPE = "engine_type";
    public static final String MODE_MSC = "msc";
    public static final String MODE_PLUS = "plus";
    public static final String PARAMS = "params";
    public static final String PITCH = "pitch";
    public static final String SPEED = "speed";
    public static final String TTS = "tts";
    public static final String TYPE_CLOUD = "cloud";
    public static final String TYPE_LOCAL = "local";
    public static final String VOICE_NAME = "voice_name";
    public static final String VOLUME = "volume";
}
