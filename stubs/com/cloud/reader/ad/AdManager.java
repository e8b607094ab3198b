/*
 * Stand-in for the splash ad service (an ad service is not rebuilt here): it never has an ad to show, so the
 * launcher goes straight on with its start (onAdLoaded(null)) and showAd has nothing to draw.
 */
package com.cloud.reader.ad;

import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.obnoren.protocol.binary.NdAdData;

public class AdManager {

	public interface AdListener {
		void onAdLoaded(NdAdData.AdvInfo info);
	}

	private static final AdManager INSTANCE = new AdManager();

	public static AdManager getInstance() {
		return INSTANCE;
	}

	public void loadSplashAd(final AdListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onAdLoaded(null);
			}
		});
	}

	public void showAd(NdAdData.AdvInfo info, ImageView view) {
	}
}
