package com.obnoren.protocol.form;

/**
 * Countdown of a form section: the device time the page was built, the server's time of the
 * answer and the countdown length in milliseconds. CountDownHolder starts its chronometer from it.
 */
public class ItemListener {

    public final long serverTime;
    public final long startTime;
    public final long endTime;

    public ItemListener(long serverTime, long startTime, long endTime) {
        this.serverTime = serverTime;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * True while time is left, counted as CountDownHolder counts it.
     */
    public boolean isActive() {
        return endTime - (serverTime - startTime) > 0;
    }
}
