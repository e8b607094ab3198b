/*
 * Opens Wi-Fi transfer from the shelf's overflow menu and checks that the transfer screen shows
 * the FTP address. The shadow Wi-Fi connection gets a fixed LAN address, the shelf is built and
 * polled until its overflow button exists, and the menu's FTP item must start
 * FileTransferActivity. The test builds that activity from the recorded intent and starts
 * FtpServerService from its recorded service intent. It then idles the main looper so the screen's
 * status and URL update, and destroys the service in finally.
 */
package com.cloud.reader.ftp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cloud.reader.Screens;
import com.cloud.reader.app.CloudReader;
import com.obnoren.transfer.ftp.FtpServerService;
import com.toutiao.reader.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.concurrent.Callable;

import server.BookServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileTransferTest {

	@BeforeClass
	public static void startServer() throws Exception {
		BookServer.startForApp(); // the shelf's start signs in, over https
	}

	@Test
	public void theShelfMenuOpensWifiTransferWhichShowsTheServersAddress() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		// The expected address at the end is built from this IP and port 2121.
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
		shadowOf(wifi).setConnectionInfo(info);
		final Activity shelf = Robolectric.buildActivity(CloudReader.class).setup().visible().get();
		// Polls for up to 10 seconds for the overflow button before clicking it.
		Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shelf.findViewById(R.id.overflow) != null;
			}
		}, 10000);
		shelf.findViewById(R.id.overflow).performClick();
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.item_ftp).performClick();

		Intent next = shadowOf(shelf).getNextStartedActivity();
		assertEquals(FileTransferActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric only records started activities, so the screen is built from the recorded
		// intent.
		Activity screen = Robolectric.buildActivity(FileTransferActivity.class, next).setup().get();
		ServiceController<FtpServerService> service = Robolectric.buildService(FtpServerService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		try {
			// Running the queued main-thread tasks lets the running server's state reach the two
			// text views before they are read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(R.string.ftp_on), ((TextView) screen.findViewById(R.id.ftp_tips)).getText().toString());
			assertEquals("ftp://192.168.1.23:2121", ((TextView) screen.findViewById(R.id.ftp_url)).getText().toString());
		} finally {
			// Destroyed in finally so the FTP server stops even when an assertion fails.
			service.destroy();
		}
	}
}
