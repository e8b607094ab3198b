/*
 * Search bar popup that slides in from the top with an input field and a search button. Clicks on
 * the button go to a listener supplied by TextViewerActivity. Touches landing on the top view are
 * handed straight to the window's own dispatch. The top view consumes every touch it receives.
 * beginDismiss fires the search button's click, so the search listener runs through the same path
 * as a user tap.
 */
package com.cloud.reader.setting.settingpopmenu;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;

import com.cloud.reader.bookread.text.TextViewerActivity;
import com.cloud.reader.bookread.text.layout.ReadSettingListener;
import com.toutiao.reader.R;

public class SearchPopupMenu extends BasePopupMenu {

	private TextViewerActivity.SearchClickListener searchListener;

	private View topView;
	private View middleView;
	private View searchButton = null;
	private EditText inputField = null;
	

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.search) {
				 // The listener field starts null, so setSearchListener must be called before the
				 // search button is clicked.
				 searchListener.onClick(v);
			}
			if(v.getId() == R.id.middle_view){
			}
		}
	};

	public void removeFromWindow() {
	}

	public SearchPopupMenu(Context context, ReadSettingListener controller) {
		super(context, controller);
		setContentViewRes(R.layout.layout_search_popmenu);
		removeFromWindow();
		beginShow();
	}
	
	public void setSearchListener(TextViewerActivity.SearchClickListener listener) {
		this.searchListener = listener;
	}

	public void beginShow() {
		topView = findView(R.id.top_view);
		// Returning true consumes every touch on the top view, so none reach the view's own
		// handling.
		topView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		searchButton = findView(R.id.search);
		searchButton.setOnClickListener(clickListener);
		inputField = (EditText) findView(R.id.input);
		middleView = findView(R.id.middle_view);
		middleView.setOnClickListener(clickListener);
	}
	
	public void setSearchEnabled(boolean enabled) { 
		// The null check lets this be called before beginShow has found the button.
		if (searchButton != null) {
			searchButton.setEnabled(enabled);
		}
	}

	public void beginDismiss() {
		// The click is fired programmatically, so it reaches searchListener through clickListener
		// like a tap.
		if (searchButton != null) {
			searchButton.performClick();
		}
	}

	public EditText getInputField() {
		return inputField;
	}
	
	@Override
	protected void onShowStart() {
		topView.setVisibility(View.VISIBLE);

		Animation topBarAnim = slideFromTop();
		topBarAnim.setAnimationListener(new ViewAnimationListener(topView));
		topView.startAnimation(topBarAnim);

	}

	@Override
	protected void onDismissStart() {
		topView.setVisibility(View.GONE);

		Animation topBarAnim = slideToTop();
		topBarAnim.setAnimationListener(new ViewAnimationListener(topView));
		topView.startAnimation(topBarAnim);

	}

	private boolean isTouchInside(View view, MotionEvent event) {
		int[] loc = new int[2];
		view.getLocationOnScreen(loc);

		int x = loc[0];
		int y = loc[1];

		// Compares raw screen coordinates with the view's on-screen bounds, edges included. A view
		// at y 100 that is 120 high accepts rawY 100 through 220.
		return (!(event.getRawX() < x || event.getRawX() > (x + view.getWidth()) || event
				.getRawY() < y || event.getRawY() > (y + view.getHeight())));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches inside the top view go directly to the window instead of to
		// super.dispatchTouchEvent; all other touches take the superclass route.
		if (isTouchInside(topView, ev)) {
			return getWindow().superDispatchTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	/*
	 * 动画事件
	 */
	class ViewAnimationListener implements Animation.AnimationListener {
		private View animatedView;

		public ViewAnimationListener(View animatedView) {
			this.animatedView = animatedView;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Only a repeat clears the animation from the top view; start and end do nothing.
			animatedView.clearAnimation();
		}
	}

}
