/*
 * Base fragment that owns an EventBus built on its host activity and forwards its lifecycle
 * callbacks to it, as EventBusActivity does. The bus is created in onCreate and destroyed in
 * onDestroy, with start, resume, pause and stop following the matching fragment callbacks.
 * Subclasses must report and perform back navigation through canGoBack and goBack, and can defer
 * work onto the root view with postInit or postDelayed.
 */
package com.obnoren.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnoren.broadcast.EventBus;
import com.obnoren.broadcast.EventListener;
import com.obnoren.broadcast.LifecycleEvent;

public abstract class EventBusFragment extends Fragment
{
    /**
     * General purpose notification handler
     */
    private EventBus mEventBus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // register EventBus
        mEventBus = new EventBus(getActivity());
        // The host activity serves as the bus context; it is available here because onCreate runs
        // after the fragment is attached.
        mEventBus.create();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Subclasses report whether they have a back step of their own to take; goBack performs that
     * step.
     */
    public abstract boolean canGoBack();

    public abstract void goBack();

    protected final void postInit(Runnable action)
    {
        // Waits 300 ms; like postDelayed, it does nothing while the fragment has no view.
        postDelayed(action, 300);
    }

    protected final void postDelayed(Runnable action, long delayMillis)
    {
        // getView is null before onCreateView returns and after onDestroyView; in that case the
        // action is dropped, not queued.
        View root = getView();
        if (root != null)
        {
            root.postDelayed(action, delayMillis);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (mEventBus != null)
        {
            mEventBus.start();
        }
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
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mEventBus != null)
        {
            mEventBus.resume();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mEventBus != null)
        {
            mEventBus.pause();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (mEventBus != null)
        {
            mEventBus.stop();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mEventBus != null)
        {
            mEventBus.destroy();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }
}
