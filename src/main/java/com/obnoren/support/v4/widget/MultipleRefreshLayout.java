/*
 * Adds error, empty and loading overlays on top of a pull-to-refresh layout. The constructor
 * installs the default filter and the wizard header, then inflates each overlay, hides it with
 * GONE and adds it as a child. Showing loading or error turns pull refresh off, and hiding either
 * turns it back on; the empty overlay leaves refresh alone. The retry button hides the error,
 * shows loading and calls the listener captured by setOnRefreshListener.
 */
package com.obnoren.support.v4.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.obnoren.support.R;
import com.obnoren.util.AppInfoUtils;

/**
 * RefreshLayout with the states: empty, loading and error added.
 */
public class MultipleRefreshLayout extends RefreshLayout {

    private View errorView;
    private View emptyView;
    private View loadingView;
    private View loadingLogo;

    private ImageView emptyImage;
    private TextView emptyText;

    /**
     * Copy of the listener given to setOnRefreshListener, so retry can start the same refresh.
     */
    private OnRefreshListener refreshListener;

    private View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideError();
            showLoadingView();
            if (refreshListener != null) {
                refreshListener.onRefresh();
            }
        }
    };

    /**
     * Returning true consumes every touch, so views under the loading overlay get no events while
     * this is attached.
     */
    private View.OnTouchListener touchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };

    public MultipleRefreshLayout(Context context) {
        this(context, null);
    }

    public MultipleRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The wizard adds its header child in its own constructor, so the header is added before the
     * overlays that inflateStates adds.
     */
    public MultipleRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setRefreshFilter(new DefaultRefreshFilter());
        setRefreshWizard(new RefreshWizardView(this));
        init();
        inflateStates();
    }

    private void init() {
    }

    /**
     * Overlays are inflated without a parent and added with default layout params. They start
     * GONE, so nothing covers the content until a show method runs.
     */
    private void inflateStates() {
        errorView = inflate(getContext(), R.layout.multiple_refresh_error, null);
        errorView.setVisibility(GONE);
        addView(errorView, generateDefaultLayoutParams());

        TextView appName = (TextView) errorView.findViewById(R.id.app_name);
        // Skipped in the layout editor preview.
        if (!isInEditMode()) {
            appName.setText(AppInfoUtils.getAppName(getContext()));
        }
        errorView.findViewById(R.id.retry).setOnClickListener(retryListener);

        emptyView = inflate(getContext(), R.layout.multiple_refresh_empty, null);
        emptyView.setVisibility(GONE);
        addView(emptyView, generateDefaultLayoutParams());
        emptyImage = (ImageView) emptyView.findViewById(R.id.image);
        emptyText = (TextView) emptyView.findViewById(R.id.text);

        loadingView = inflate(getContext(), R.layout.multiple_refresh_loading, null);
        loadingView.setVisibility(GONE);
        addView(loadingView, generateDefaultLayoutParams());
        loadingLogo = loadingView.findViewById(R.id.loading_logo);
        // The logo inside the loading overlay starts hidden, and nothing in this class makes it
        // visible.
        loadingLogo.setVisibility(GONE);
    }

    /**
     * Children declared in XML are added after the constructor, so the overlays are raised again.
     * The last call ends topmost, so the stacking order is error over empty over loading.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (loadingView != null) {
            loadingView.bringToFront();
        }
        if (emptyView != null) {
            emptyView.bringToFront();
        }
        if (errorView != null) {
            errorView.bringToFront();
        }
    }

    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        this.refreshListener = listener;
    }

    /**
     * The image and the text share one listener, so a tap on either triggers it.
     */
    public void setOnEmptyClickListener(OnClickListener listener) {
        if (emptyImage != null) {
            emptyImage.setOnClickListener(listener);
        }
        if (emptyText != null) {
            emptyText.setOnClickListener(listener);
        }
    }

    public void setEmptyText(CharSequence text) {
        if (emptyText != null) {
            emptyText.setText(text);
        }
    }

    /**
     * Ids of 0 or below are ignored and leave the current text. The resource overload of
     * setEmptyImage follows the same rule.
     */
    public void setEmptyText(int textResId) {
        if (emptyText != null && textResId > 0) {
            emptyText.setText(textResId);
        }
    }

    public void setEmptyImage(Drawable image) {
        if (emptyImage != null) {
            emptyImage.setImageDrawable(image);
        }
    }

    public void setEmptyImage(int imageResId) {
        if (emptyImage != null && imageResId > 0) {
            emptyImage.setImageResource(imageResId);
        }
    }

    public void showEmpty() {
        if (emptyView != null) {
            emptyView.setVisibility(VISIBLE);
        }
    }

    public void hideEmpty() {
        if (emptyView != null) {
            emptyView.setVisibility(GONE);
        }
    }

    /**
     * With blockInput false this is the same as showLoadingView. The retry path uses that form, so
     * it does not block touches.
     */
    public void showLoading(boolean blockInput) {
        showLoadingView();
        if (loadingView != null && blockInput) {
            loadingView.setOnTouchListener(touchBlocker);
        }
    }

    public void showLoadingView() {
        setRefreshEnable(false);
        if (loadingView != null) {
            loadingView.setVisibility(VISIBLE);
        }
    }

    /**
     * Turns refresh back on and detaches any touch blocker that showLoading installed.
     */
    public void hideLoading() {
        setRefreshEnable(true);
        if (loadingView != null) {
            loadingView.setVisibility(GONE);
        }
        if (loadingView != null) {
            loadingView.setOnTouchListener(null);
        }
    }

    public void showError() {
        setRefreshEnable(false);
        if (errorView != null) {
            errorView.setVisibility(VISIBLE);
        }
    }

    /**
     * Also called by retry before loading is shown; showLoadingView then turns refresh off again.
     */
    public void hideError() {
        setRefreshEnable(true);
        if (errorView != null) {
            errorView.setVisibility(GONE);
        }
    }

    public boolean isErrorShown() {
        return errorView != null && errorView.getVisibility() == VISIBLE;
    }

}
