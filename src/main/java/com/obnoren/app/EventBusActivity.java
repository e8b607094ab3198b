/*
 * Base activity that ties an EventBus to the activity lifecycle and adds a swipe-right gesture
 * that closes the activity. onCreate pins the font scale, creates the bus and a FlingExitHelper,
 * and plays the enter transition. Each later lifecycle callback forwards to the matching bus
 * method, so subscriptions made through registerEventReceiver follow the activity's state. Touches
 * pass through dispatchTouchEvent to the helper first; on a qualifying fling the helper calls back
 * into onFlingExitExcute, which hides the keyboard and finishes, and finish then plays the exit
 * transition.
 */
package com.obnoren.app;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.talvevik.android.support.app.SupportActivity;
import com.obnoren.broadcast.EventBus;
import com.obnoren.broadcast.EventListener;
import com.obnoren.broadcast.LifecycleEvent;
import com.obnoren.support.R;

import java.lang.reflect.Field;

/**
 * <p>
 * 适合EventBus的管理
 */
public class EventBusActivity extends SupportActivity
{
    private static final String TAG = "EventBusActivity";

    /**
     * Fallback key of the saved fragment state in the support library.
     */
    private static final String FRAGMENTS_TAG = "android:support:fragments";

    /**
     * Created in onCreate and used until onDestroy; the null checks below make bus calls made
     * before onCreate do nothing.
     */
    private EventBus mEventBus;

    private FlingExitHelper mFlingExit;
    /**
     * Gates the hand-off to the fling helper in dispatchTouchEvent; true by default and toggled by
     * enableFlingExit and disableFlingExit.
     */
    private boolean mFilingExitEnable = true;

    /**
     * Bound to the thread that constructs the activity; used to delay finish while the keyboard
     * hides.
     */
    private Handler mHandler = new Handler();
    /**
     * Routes the helper's fling detection to onFlingExitExcute; the returned value tells the
     * helper whether to consume the touch event that ended the fling.
     */
    private FlingExitHelper.FlingExitCallback callBack = new FlingExitHelper.FlingExitCallback()
    {
        @Override
        public boolean onFlingExit()
        {
            return onFlingExitExcute();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs before any layout a subclass inflates after calling super.onCreate, so those views
        // get the fixed font scale.
        requestDefaultScaledDensity();

        // register EventBus
        mEventBus = new EventBus(this);
        mEventBus.create();

        mFlingExit = new FlingExitHelper(this, callBack);

        enterAnimation();
    }

    private void requestDefaultScaledDensity()
    {
        // 设置font缩放大小，禁止根据系统字体大小动态改变
        Resources resources = getResources();
        // Works on a copy so only fontScale changes; pushing it back through updateConfiguration
        // makes later sp sizes resolve at a scale of 1.
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.fontScale = 1;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public void enableFlingExit()
    {
        mFilingExitEnable = true;
    }

    public void disableFlingExit()
    {
        mFilingExitEnable = false;
    }

    /**
     * Subclasses override this to veto the fling exit; returning false makes onFlingExitExcute do
     * nothing and return false, so the touch goes on to the views.
     */
    public boolean isNeedExcuteFlingExit()
    {
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // When the helper reports an accepted fling exit, the event is consumed and the views
        // never see it; otherwise normal dispatch continues.
        if (mFilingExitEnable)
        {
            if (mFlingExit.handleTouchEvent(ev))
            {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Returns true whenever the exit was accepted, even if finishing is delayed or left to
     * finishSpecify.
     */
    public boolean onFlingExitExcute()
    {
        boolean isCallBacked = false;

        if (isNeedExcuteFlingExit())
        {
            isCallBacked = true;
            {
                // A subclass that closes itself returns true here and skips the keyboard and
                // finish steps below.
                if (finishSpecify())
                {
                    return isCallBacked;
                }
            }
            // Only the adjust bits of the soft input mode are compared; with adjustResize the hide
            // request is followed by a finish 150 ms later, and any other mode finishes at once.
            if (isSoftInputModeAdjustmentOptions(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE))
            {
                hiddenKeyboard();
                // finish after the keyboard has had time to hide
                if (mHandler != null)
                {
                    mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    }, 150);
                }
            } else
            {
                hiddenKeyboard();
                finish();
            }
        }
        return isCallBacked;
    }

    private boolean isSoftInputModeAdjustmentOptions(int mode)
    {
        // Masks out the state bits so only the adjust part is compared; the fallback mode 0 never
        // matches adjustResize.
        return (getSoftInputMode() & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) == mode;
    }

    private int getSoftInputMode()
    {
        // Falls back to 0 when the activity has no window or no window attributes.
        int mode = 0;
        Window window = getWindow();
        if (window != null)
        {
            WindowManager.LayoutParams attr = window.getAttributes();
            if (attr != null)
            {
                mode = attr.softInputMode;
            }
        }

        return mode;
    }

    private void hiddenKeyboard()
    {
        try
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Uses the window token of the focused view; HIDE_NOT_ALWAYS leaves alone a keyboard
            // the user opened explicitly.
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception ex)
        {
            // ignored, e.g. when nothing has focus
        }
    }

    /**
     * @return true when the subclass takes care of finishing itself
     */
    protected boolean finishSpecify()
    {
        // 暂时不做处理
        return false;
    }

    @Override
    public void finish()
    {
        super.finish();

        // The transition override must follow super.finish so the system applies it to this
        // closing activity; subclasses may replace exitAnimation.
        exitAnimation();
    }

    public final void registerEventReceiver(boolean needHandlerSubscribe, String receiverName,
                                            LifecycleEvent lifecycleEvent, EventListener receiver, String... actions)
    {
        if (mEventBus != null)
        {
            // Calls made before onCreate are dropped because the bus is still null.
            mEventBus.subscribe(needHandlerSubscribe, receiverName, lifecycleEvent, receiver, actions);
        }
    }

    public final void unregisterEventReceiver(boolean needHandlerSubscribe, String receiverName)
    {
        if (mEventBus != null)
        {
            mEventBus.unsubscribe(needHandlerSubscribe, receiverName);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Each lifecycle callback forwards to the bus after the framework call, so the bus state
        // tracks the activity state.
        if (mEventBus != null)
        {
            mEventBus.start();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mEventBus != null)
        {
            mEventBus.resume();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if (mEventBus != null)
        {
            mEventBus.pause();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // drop the saved fragment state so fragments are not restored
        String fragmentsTag = null;
        try
        {
            // Reads the private static FRAGMENTS_TAG of FragmentActivity by reflection so the key
            // matches the support library in use; get(null) works because the field is static.
            Field field = FragmentActivity.class.getDeclaredField("FRAGMENTS_TAG");
            if (field != null)
            {
                field.setAccessible(true);
                Object tag = field.get(null);
                if (tag != null)
                {
                    fragmentsTag = tag.toString();
                    Log.e(TAG, "fragmentsTag: " + fragmentsTag);
                }
            }
        } catch (NoSuchFieldException e)
        {
            // FragmentActivity没有FRAGMENTS_TAG
            Log.d(TAG, "$$$ No Such Field.");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // Removing the entry after super has written it leaves a restored activity with no
        // fragment state; when the reflected name is missing or empty, the FRAGMENTS_TAG constant
        // of this class is used as the key.
        outState.remove(TextUtils.isEmpty(fragmentsTag) ? FRAGMENTS_TAG : fragmentsTag);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (mEventBus != null)
        {
            mEventBus.stop();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (mEventBus != null)
        {
            mEventBus.destroy();
        }
    }

    protected void enterAnimation()
    {
        // Slides this activity in from the right while the previous one holds; subclasses may
        // override for another transition.
        overridePendingTransition(R.anim.in_from_right, R.anim.hold);
    }

    protected void exitAnimation()
    {
        overridePendingTransition(R.anim.hold, R.anim.out_to_right);
    }
}
