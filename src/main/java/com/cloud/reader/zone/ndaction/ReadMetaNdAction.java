/*
 * Base for reading actions. Both entry points record fromWebView and go through processAction,
 * which may post a show-waiting message, calls the subclass hook onProcess, and then posts a
 * delayed check that hides the indicator. Subclasses put their work in onProcess; the waiting
 * indicator is driven by messages to the shared handler.
 */
package com.cloud.reader.zone.ndaction;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

import com.cloud.reader.BaseActivity;
import com.cloud.reader.app.CloudReader;
import com.cloud.reader.bookshop.BookShopActivity;

public abstract class ReadMetaNdAction extends BaseNdAction {

	protected boolean fromWebView = false;
	/**
	 * Built with the no-argument Handler constructor, which binds to the creating thread's Looper,
	 * so instances must be created on a thread that has one. Message 1 shows the indicator, 0
	 * hides it, and 3 hides it only when a CloudReader host reports isEnable() as false.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showWaiting();
				break;
			case 0:
				hideWaiting();
				break;
			case 3:
				if (getActivity() != null) {
					if(getActivity() instanceof CloudReader){
						if (!((BaseActivity) getActivity()).isEnable()) {
							hideWaiting();
						}
					}
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	@Override
	protected int runWithView(WebView view, ActionRequest entity) {
		// A non-null view means the request came from a WebView; runWithoutView then stores the
		// same value in the field.
		fromWebView = view != null;
		return runWithoutView(entity, fromWebView);
	}

	@Override
	protected int runWithoutView(ActionRequest entity, boolean fromWebView) {
		super.runWithoutView(entity, fromWebView);
		this.fromWebView = fromWebView;
		processAction(entity, fromWebView);
		return 0;
	}

	protected void showWaiting() {
		Activity activity = getActivity();
		if (activity != null) {
			// BookShopActivity is tested first and gets its own three-argument form. Any other
			// BaseActivity gets the two-argument form, and any other activity shows nothing.
			if (activity instanceof BookShopActivity) {
				((BookShopActivity) activity).showWaiting(false, true, 1);
			} else if (activity instanceof BaseActivity) {
				((BaseActivity) activity).showWaiting(true, 1);
			}
		}
	}

	protected void hideWaiting() {
		Activity activity = getActivity();
		if (activity != null && activity instanceof BaseActivity) {
			((BaseActivity) activity).hideWaiting();
		}
	}
	
	protected void processAction(ActionRequest entity, boolean fromWebView){
		// No indicator is shown when ChapterOpener.skipUi is set or the request's execute type is
		// anything but 0.
		if(!ChapterOpener.skipUi && handler != null && entity.getExecuteType() == 0){
			handler.sendEmptyMessage(1);
		}
		onProcess(entity, fromWebView);
		if(handler != null){
			// The 800 ms check runs after onProcess returns, even when no indicator was shown. No
			// message 0 is posted here.
			handler.sendEmptyMessageDelayed(3, 800);
		}
	}
	
	protected void onProcess(ActionRequest entity, boolean fromWebView){
		
	}
}
