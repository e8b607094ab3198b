/*
 * Shows an eye-strain reminder screen that fades in over the current activity and fades out on
 * every finish. Tapping the outer layout only closes it. Tapping eye_click sets EyestrainManager's
 * ignoring flag, finishes the first stack activity of a note-share, chapter, epub or chm type,
 * then closes. A tip panel starts hidden; 500 ms after creation it is shown if a text_view
 * activity is in the stack and getFromTop(1) is not a VipImage. Each resume re-checks it against
 * TextViewerActivity only.
 */
package com.cloud.reader.bookread;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.SuperViewerActivity;
import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.vipimage.VipImage;
import com.cloud.reader.common.ActivityStack;
import com.toutiao.reader.R;

/**
 * Eye Strain Reminder Activity
 */
public class EyestrainActivity extends SuperViewerActivity {

    /**
     * Reporting eye_strain keeps EyestrainManager.canRemind false while this screen is on top,
     * because that type is not in its list.
     */
    @Override
    public ActivityType getActivityType() {
        return ActivityType.eye_strain;
    }

    /**
     * Tip panel whose visibility follows the activity stack; its click listener does nothing.
     */
    private View panelListenGoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eyestrain);

        findViewById(R.id.eye_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.eye_click).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // EyestrainManager only stores this flag and returns it through isIgnoring.
                EyestrainManager.setIgnoring(true);

                BaseActivity topActivity = ActivityStack.getInstance().findMatching(
                        new ActivityStack.ActivityPredicate() {

                            @Override
                            public boolean matches(BaseActivity activity) {
                                ActivityType acType = activity.getActivityType();
                                return activity != null
                                        && (acType == ActivityType.note_share
                                        || acType == ActivityType.ro_chapter
                                        || acType == ActivityType.epub_info
                                        || acType == ActivityType.chm_viewer2);
                            }

                        });
                // findMatching can yield null when no stack entry matches, so finish is called
                // only on a found activity.
                if (topActivity != null) {
                    topActivity.finish();
                }
                finish();
            }
        });
        panelListenGoto = findViewById(R.id.eye_tips_3);
        // Hidden until the delayed check or onResume decides, so it never flashes visible on
        // creation.
        panelListenGoto.setVisibility(View.GONE);
        panelListenGoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The Handler binds to the creating thread's looper, so the check runs on that thread 500
        // ms after onCreate.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                BaseActivity activity = ActivityStack.getInstance().findMatching(
                        new ActivityStack.ActivityPredicate() {

                            @Override
                            public boolean matches(BaseActivity activity) {
                                ActivityType acType = activity.getActivityType();

                                return activity != null
                                        && acType == ActivityType.text_view;
                            }

                        });
                BaseActivity activity2 = ActivityStack.getInstance().getFromTop(1);
                boolean isTextView = activity != null;
                // Example: a text_view activity in the stack with a VipImage at getFromTop(1)
                // gives true and true, so the panel is GONE; without the VipImage it is VISIBLE.
                boolean isVipImage = activity2 != null && activity2 instanceof VipImage;
                if (panelListenGoto != null) {
                    panelListenGoto
                            .setVisibility(isTextView && !isVipImage ? View.VISIBLE : View.GONE);
                }
            }
        }.sendEmptyMessageDelayed(0, 500);

        // fade_in_eye animates this screen in while hold keeps the screen beneath it still.
        overridePendingTransition(R.anim.fade_in_eye, R.anim.hold);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This test uses instanceof TextViewerActivity and ignores VipImage, so it can disagree
        // with the delayed check; whichever runs last sets the visibility.
        BaseActivity activity = ActivityStack.getInstance().findMatching(
                new ActivityStack.ActivityPredicate() {

                    @Override
                    public boolean matches(BaseActivity activity) {
                        return activity != null
                                && activity instanceof TextViewerActivity;
                    }

                });
        if (null != panelListenGoto) {
            panelListenGoto.setVisibility(activity != null ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // Placed in finish so both click handlers and any other finish get the fade-out.
        overridePendingTransition(R.anim.hold, R.anim.fade_out_eye);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
