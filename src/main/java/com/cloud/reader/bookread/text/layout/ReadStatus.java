/*
 * Holds mutable state for one reading task: a position, running and paused flags, an integer
 * state, an Android Message with its what code, and a size in pixels derived from 40 dp.
 */
package com.cloud.reader.bookread.text.layout;

import android.content.Context;
import android.os.Message;

public class ReadStatus {
    private int position = 0;
    private boolean running;
    private boolean paused;
    private int state;

    /**
     * Defaults to -1001 until setMessageWhat changes it.
     */
    private int messageWhat = -1001;
    private Message msage;

    private int sizePx = 0;

    public ReadStatus(Context context) {
        float scale = 1.0f;
        if (context != null) {
            scale = context.getResources().getDisplayMetrics().density;
        }
        // 40 dp scaled by screen density and rounded. Example: density 2.0 gives 80 px, and a null
        // context gives 40 px.
        sizePx = (int) (BASE_SIZE_DP * scale + 0.5f);
    }

    private static int BASE_SIZE_DP = 40;

    public int getSizePx() {
        return sizePx;
    }

    public int getMessageWhat() {
        return messageWhat;
    }

    public void setMessageWhat(int messageWhat) {
        this.messageWhat = messageWhat;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return paused;
    }

    public int getState() {
        return state;
    }

    public void setMessage(Message message) {
        msage = message;
    }

    public Message getMessage() {
        return msage;
    }

}
