/*
 * Shows toasts on the main thread by posting messages to a lazily created ToastHandler bound to
 * the main looper. Plain text and resource toasts carry their duration in arg1, while the custom
 * methods wrap gravity, offsets, margins and duration in a ToastConfig. pendingConfigs remembers
 * the latest queued ToastConfig per text or resource id so that a newer custom request cancels an
 * older one still waiting. handleMessage drops that entry when it shows the config, and each
 * message kind is told apart by a negative what code.
 */
package com.cloud.reader.common;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.cloud.reader.ApplicationInit;

import java.util.HashMap;
import java.util.Map;

/**
 * Every toast is posted to one main-looper handler, so any thread may call these methods. Each
 * post first removes a pending request with the same what and the same obj instance, or for the
 * custom methods the same resource id or text.
 */
public class ToastUtil {

    public static void showShort(final CharSequence text) {
        postText(text, Toast.LENGTH_SHORT);
    }

    public static void showLong(final CharSequence text) {
        postText(text, Toast.LENGTH_LONG);
    }

    public static void showFormatted(int formatId, Object... arguments) {
        postFormatted(Toast.LENGTH_SHORT, formatId, arguments);
    }

    public static void showResShort(int resId) {
        postRes(resId, Toast.LENGTH_SHORT);
    }

    public static void showResLong(int resId) {
        postRes(resId, Toast.LENGTH_LONG);
    }

    public static void showResWithGravity(int resId, int gravity, int duration) {
        // Zero offsets and margins leave gravity as the only placement setting.
        showResCustom(resId, gravity, 0, 0, 0f, 0f, duration);
    }

    public static void showResCustom(int resId, int gravity, int xOffset, int yOffset, float marginX, float marginY, int duration) {
        ToastConfig config = new ToastConfig();
        config.setResId(resId);
        config.setGravity(gravity);
        config.setXOffset(xOffset);
        config.setYOffset(yOffset);
        config.setMarginX(marginX);
        config.setMarginY(marginY);
        config.setDuration(duration);
        // Keyed by the boxed resource id; Integer keys compare by value in the map, so requests
        // for the same id replace each other.
        sendReplacing(resConfigWhat, Integer.valueOf(resId), config);
    }

    public static void showTextWithGravity(CharSequence text, int gravity, int duration) {
        showTextCustom(text, gravity, 0, 0, 0, 0, duration);
    }

    public static void showTextCustom(CharSequence text, int gravity, int xOffset, int yOffset, float marginX, float marginY, int duration) {
        ToastConfig config = new ToastConfig();
        config.setText(text);
        config.setGravity(gravity);
        config.setXOffset(xOffset);
        config.setYOffset(yOffset);
        config.setMarginX(marginX);
        config.setMarginY(marginY);
        config.setDuration(duration);
        // Keyed by the text itself, so replacement follows the CharSequence's equals; two Strings
        // with the same characters count as the same key.
        sendReplacing(textConfigWhat, text, config);
    }

    /**
     * Forces the holder class to load, so the handler exists before the first toast.
     */
    public static void ensureHandler() {
        handler();
    }

    /**
     * Maps a resource id or text to the ToastConfig most recently posted for it; only touched
     * under the class lock through sendReplacing and clearPending.
     */
    private static final Map<Object, ToastConfig> pendingConfigs = new HashMap<Object, ToastConfig>();

    private static synchronized void sendReplacing(int what, Object key, ToastConfig config) {
        // The previous config is cancelled by its own instance, which is the obj of its message;
        // if it was already shown, removeMessages finds nothing.
        ToastConfig previous = pendingConfigs.put(key, config);
        if (previous != null) {
            handler().removeMessages(what, previous);
        }
        handler().sendMessage(handler().obtainMessage(what, config));
    }

    private static synchronized void clearPending(Object key, ToastConfig config) {
        // Identity check: if a newer config replaced this one in the map after it was queued, the
        // newer entry stays.
        if (pendingConfigs.get(key) == config) {
            pendingConfigs.remove(key);
        }
    }

    private static void postText(final CharSequence text, final int duration) {
        handler().removeMessages(textWhat, text);
        handler().sendWithArg(handler().obtainMessage(textWhat, text), duration);
    }

    private static void postRes(final int resId, final int duration) {
        handler().removeMessages(resIdWhat, Integer.valueOf(resId));
        handler().sendWithArg(handler().obtainMessage(resIdWhat, Integer.valueOf(resId)), duration);
    }

    private static void postFormatted(final int duration, final int formatId, Object... arguments) {
        // Formatted on the calling thread; arg1 is not set on this path, so the obtained message
        // keeps arg1 at 0, which Toast reads as LENGTH_SHORT.
        final CharSequence text = String.format(ApplicationInit.appContext.getString(formatId), arguments);
        handler().removeMessages(textWhat, text);
        handler().sendMessage(handler().obtainMessage(textWhat, text));
    }

    private static final class ToastHandler extends Handler {

        public ToastHandler(Looper looper) {
            super(looper);
        }

        /**
         * The duration rides in arg1, so text and resource toasts need no config object.
         */
        public final boolean sendWithArg(Message message, int duration) {
            if (message != null) {
                message.arg1 = duration;
            }
            return sendMessage(message);
        }

        @Override
        public void handleMessage(Message message) {
            // The base Handler.handleMessage does nothing, so this call does not affect the
            // branches below.
            super.handleMessage(message);
            // Null or empty text is dropped silently.
            if (textWhat == message.what && !TextUtils.isEmpty((CharSequence) message.obj)) {
                Toast.makeText(ApplicationInit.appContext, (CharSequence) message.obj, message.arg1).show();
            } else if (resIdWhat == message.what) {
                // Unboxes the Integer posted by postRes; any other obj type under this what would
                // throw ClassCastException.
                int resId = (Integer) message.obj;
                Toast.makeText(ApplicationInit.appContext, resId, message.arg1).show();
            } else if (viewWhat == message.what && message.obj != null) {

                ToastConfig config = (ToastConfig) message.obj;
                // Built from the config's view with no text, unlike the two config branches below,
                // which use makeText.
                Toast toast = new Toast(ApplicationInit.appContext);
                toast.setView(config.getView());
                toast.setDuration(config.getDuration());
                toast.setGravity(config.getGravity(), config.getXOffset(), config.getYOffset());
                toast.setMargin(config.marginX, config.marginY);
                toast.show();

            } else if (resConfigWhat == message.what && message.obj != null) {

                ToastConfig config = (ToastConfig) message.obj;
                // Cleared before the toast is shown, so a request posted from now on queues its
                // own message instead of cancelling this one.
                clearPending(Integer.valueOf(config.getResId()), config);
                Toast toast = Toast.makeText(ApplicationInit.appContext, config.getResId(), config.getDuration());
                toast.setGravity(config.getGravity(), config.getXOffset(), config.getYOffset());
                toast.setMargin(config.marginX, config.marginY);
                toast.show();

            } else if (textConfigWhat == message.what && message.obj != null) {

                ToastConfig config = (ToastConfig) message.obj;
                clearPending(config.getText(), config);
                Toast toast = Toast.makeText(ApplicationInit.appContext, config.getText(), config.getDuration());
                toast.setGravity(config.getGravity(), config.getXOffset(), config.getYOffset());
                toast.setMargin(config.marginX, config.marginY);
                toast.show();
            }
        }
    }

    private static ToastHandler handler() {
        return ToastHolder.INSTANCE;
    }

    private static class ToastHolder {
        /**
         * Lazy-holder idiom: the JVM creates the handler on the first handler() call, once and
         * without explicit locking, bound to the main looper whatever thread asks.
         */
        private static final ToastHandler INSTANCE = new ToastHandler(Looper.getMainLooper());
    }

    /**
     * Message codes compared with message.what in handleMessage and used as the what filter when
     * removing queued messages.
     */
    private static int textWhat = -1000;
    private static int resIdWhat = -1010;
    private static int viewWhat = -1020;
    private static int resConfigWhat = -1030;
    private static int textConfigWhat = -1040;


    /**
     * 自定义配置 非线程安全
     *
     */
    public static final class ToastConfig {
        /**
         * Each show call builds a fresh instance, and that instance is both the message payload
         * and the identity used to cancel it while queued.
         */
        private int duration;
        private int gravity;
        private int xOffset;
        private int yOffset;
        private float marginX;
        private float marginY;
        private View view;
        private int resId;
        private CharSequence text;

        protected int getResId() {
            return resId;
        }

        protected void setResId(int resId) {
            this.resId = resId;
        }

        protected CharSequence getText() {
            return text;
        }

        protected void setText(CharSequence text) {
            this.text = text;
        }

        public View getView() {
            return view;
        }

        public int getGravity() {
            return gravity;
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public int getXOffset() {
            return xOffset;
        }

        public void setXOffset(int xOffset) {
            this.xOffset = xOffset;
        }

        public int getYOffset() {
            return yOffset;
        }

        public void setYOffset(int yOffset) {
            this.yOffset = yOffset;
        }

        public void setMarginX(float marginX) {
            this.marginX = marginX;
        }

        public void setMarginY(float marginY) {
            this.marginY = marginY;
        }

        protected int getDuration() {
            return duration;
        }

        protected void setDuration(int duration) {
            this.duration = duration;
        }
    }
}
