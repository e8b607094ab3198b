/*
 * Exercises DownloadUtils' GET request and RemoteXmlLoader against local servers. A JDK HttpServer
 * on a free loopback port answers paths ending in /1.txt with a fixed UTF-8 text and every other
 * path with 503. The tests check the fetched string and the chapter file that openRequest saves.
 * They also expect an empty string or code -9 on server errors and refused connections, and fewer
 * than ten attempts when an upload's connection keeps being dropped. Every request runs on the
 * single caller thread, and the test waits at most 20 seconds for it.
 */
package com.cloud.reader.download;

import com.cloud.base.util.file.PathUtil;
import com.cloud.reader.common.ApiResult;
import com.cloud.reader.http.RemoteXmlLoader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.w3c.dom.Document;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadUtilsTest {
	/**
	 * Mixes a tag with non-ASCII text, and both fetchString and the saved file must return it
	 * unchanged as UTF-8.
	 */
	private static final String TEXT = "<sessionid>s-42</sessionid> 第一章";
	private HttpServer server;
	/**
	 * One thread per test instance runs the blocking calls, and stopServer shuts it down.
	 */
	private final ExecutorService caller = Executors.newSingleThreadExecutor();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which url() reads back for each request.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getPath().endsWith("/1.txt")) {
					byte[] body = TEXT.getBytes(StandardCharsets.UTF_8);
					exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
					// The length is the byte count, not the char count: each of the three Chinese
					// characters takes three bytes in UTF-8.
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
				} else {
					// A length of -1 sends a 503 with no body.
					exchange.sendResponseHeaders(503, -1);
				}
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// shutdownNow interrupts any call still running before the server is stopped.
		caller.shutdownNow();
		server.stop(0);
	}

	@Test
	public void aTextIsFetchedAndAChapterFileSaved() throws Exception {
		assertEquals(TEXT, fetchString(url("/book/1.txt")));

		// The destination is an app path, so the check resolves it with the same
		// PathUtil.resolvePath the download uses.
		ApiResult saved = openRequest(url("/book/1.txt"), "/temp/chapters/1.txt");
		assertEquals(0, saved.getCode());
		assertEquals(TEXT, new String(Files.readAllBytes(new File(PathUtil.resolvePath("/temp/chapters/1.txt")).toPath()),
				StandardCharsets.UTF_8));
	}

	@Test
	public void serverErrorsAndARefusedConnectionEndTheRequestEmpty() throws Exception {
		assertEquals("", fetchString(url("/book/busy.txt")));
		// On a 503, openRequest reports -9 and must not leave a partial file behind.
		assertEquals(-9, openRequest(url("/book/busy.txt"), "/temp/chapters/busy.txt").getCode());
		assertFalse(new File(PathUtil.resolvePath("/temp/chapters/busy.txt")).exists());

		// Binding and then closing leaves a port with nothing listening, so the connection is
		// refused.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		assertEquals("", fetchString("http://127.0.0.1:" + closedPort + "/book/1.txt"));
	}

	@Test
	public void anUploadToAServerThatDropsTheConnectionGivesUpAfterAFewTries() throws Exception {
		// Accepts each connection and closes it at once, counting how many arrive. The backlog of
		// 50 keeps quick retries from being refused instead of dropped.
		final ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger connections = new AtomicInteger();
		Executors.newSingleThreadExecutor().submit(new Callable<Void>() {
			@Override
			public Void call() throws IOException {
				while (!dropping.isClosed()) {
					dropping.accept().close();
					connections.incrementAndGet();
				}
				return null;
			}
		});
		final RemoteXmlLoader upload = new RemoteXmlLoader();
		upload.setUrl("http://127.0.0.1:" + dropping.getLocalPort() + "/Service/ShakeShareService.aspx?qt=3001");
		final HashMap<Object, Object> params = new HashMap<Object, Object>();
		params.put("img", new byte[] {1, 2, 3});
		// A null document and fewer than 10 connections show that the loader gives up after a
		// bounded number of tries rather than looping.
		Document reply = caller.submit(new Callable<Document>() {
			@Override
			public Document call() {
				return upload.getDocument(params);
			}
		}).get(20, TimeUnit.SECONDS);
		// Closing the socket makes the pending accept throw, which ends the background loop.
		dropping.close();
		assertNull(reply);
		assertTrue(connections.get() + " connections", connections.get() < 10);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The requests block until their engine answers, so they run off the test thread with a deadline. */
	private String fetchString(final String url) throws Exception {
		return caller.submit(new Callable<String>() {
			@Override
			public String call() {
				return DownloadUtils.selectRequest(DownloadFactory.RequestMethod.get).fetchString(url, -1);
			}
		}).get(20, TimeUnit.SECONDS);
	}

	private ApiResult openRequest(final String url, final String path) throws Exception {
		return caller.submit(new Callable<ApiResult>() {
			@Override
			public ApiResult call() {
				return DownloadUtils.selectRequest(DownloadFactory.RequestMethod.get).openRequest(url, path, 0);
			}
		}).get(20, TimeUnit.SECONDS);
	}
}
