package com.cloud.reader.zone.session;

import com.cloud.reader.ApplicationInit;
import com.cloud.reader.Screens;
import com.cloud.reader.app.AppAccount;
import com.cloud.reader.zone.personal.PersonalUtils;
import com.cloud.reader.zone.session.login.LoginTask;
import com.obnoren.protocol.binary.NdPersonalData;
import com.obnoren.protocol.image.HttpProtocol;
import com.obnoren.protocol.image.ResponseCallback;
import com.obnoren.protocol.response.ProtocolParser;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import server.BookServer;
import server.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ServiceLoginTest {
	private static BookServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BookServer.startForApp();
	}

	@Test
	public void theStartUpLoginAndTheProfileComeFromTheServerThroughTheProxySetting() throws Exception {
		ApplicationInit app = (ApplicationInit) RuntimeEnvironment.getApplication();
		app.buildRequestUrl();
		app.loginAutomatically();
		assertFalse(ApplicationInit.sessionId == null || ApplicationInit.sessionId.isEmpty());

		assertEquals(1, LoginTask.login(app, false).getCode());
		Data.User user = server.data.users.get(SessionManager.getUserId());
		assertNotNull("the server made the account that the app signed in with", user);

		final AtomicReference<NdPersonalData> profile = new AtomicReference<NdPersonalData>();
		HttpProtocol.getInstance().getBytesWithOptions(PersonalUtils.buildContentUrl(1001, null), AppAccount.getCurrent(),
				new ProtocolParser(NdPersonalData.class), new ResponseCallback<NdPersonalData>() {
					@Override
					public void onError(String url, Object param, Exception exception) {
					}

					@Override
					public void onSuccess(String url, Object param, Date newestDate, NdPersonalData data, boolean fromCache) {
						profile.set(data);
					}
				}, true, true);
		assertTrue(Screens.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return profile.get() != null;
			}
		}, 10000));
		assertEquals(user.nickname, profile.get().nickName);
		assertEquals(user.coins, profile.get().userPandaCoin, 0.001);
	}
}
