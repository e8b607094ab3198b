/*
 * Runs a download against a local HTTP server that breaks off the first full answer after 40000 of
 * 100000 bytes. It then downloads again into the same temp file and checks that the engine asks
 * for the rest with a Range header and ends up with the whole book. The server records each
 * request's Range header, and Outcome waits on the main looper for the engine's complete or error
 * callback.
 */
package com.cloud.net;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {
	private static final int CUT = 40000;
	private HttpServer server;
	private final byte[] book = new byte[100000];
	/**
	 * Synchronized because the server's handler thread adds to it while the test thread reads it;
	 * a missing header is stored as "null".
	 */
	private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void startServer() throws IOException {
		for (int i = 0; i < book.length; i++) {
			// Varied bytes make a resume from the wrong offset show up in the final byte
			// comparison.
			book[i] = (byte) (i * 31 + i / 251);
		}
		// Port 0 lets the system pick a free port, read back through getAddress when the URL is
		// built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/book.zip", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String range = exchange.getRequestHeaders().getFirst("Range");
				ranges.add(String.valueOf(range));
				OutputStream out = exchange.getResponseBody();
				if (range == null) {
					// The connection drops after the first CUT bytes of the announced whole.
					exchange.sendResponseHeaders(200, book.length);
					out.write(book, 0, CUT);
					out.flush();
				} else {
					// For "bytes=40000-" this parses 40000 and answers 206 with the 60000
					// remaining bytes and Content-Range "bytes 40000-99999/100000".
					int from = Integer.parseInt(range.substring("bytes=".length(), range.indexOf('-')));
					exchange.getResponseHeaders().set("Content-Range",
							"bytes " + from + "-" + (book.length - 1) + "/" + book.length);
					exchange.sendResponseHeaders(206, book.length - from);
					out.write(book, from, book.length - from);
				}
				// Short of the announced length, close() drops the connection.
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		// The resume flag switched on in the test is switched off again, so later tests start
		// without it.
		DownloadEngineManager.getInstance().setResumeEnabled(false);
		server.stop(0);
	}

	@Test
	public void anInterruptedDownloadIsResumedWithRangeToTheWholeFile() throws Exception {
		File temp = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.zip.temp");
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/book.zip";
		DownloadEngineManager manager = DownloadEngineManager.getInstance();
		manager.setResumeEnabled(true);
		Outcome first = new Outcome();
		manager.setStartPosition(0);
		manager.startDownload(url, temp.getPath(), false, null, first.engine, RuntimeEnvironment.getApplication());
		first.await();
		assertEquals("the cut-off answer is an error", -1, first.code);
		// The 40000 bytes received before the break stay in the temp file.
		assertEquals(CUT, temp.length());

		Outcome second = new Outcome();
		manager.setStartPosition(0);
		manager.startDownload(url, temp.getPath(), false, null, second.engine, RuntimeEnvironment.getApplication());
		second.await();
		assertEquals(0, second.code);
		// The start position is 0 again, yet the second request must ask from byte 40000, the temp
		// file's length.
		assertEquals(Arrays.asList("null", "bytes=" + CUT + "-"), ranges);
		assertArrayEquals(book, Files.readAllBytes(temp.toPath()));
	}

	/** Listens as DownloadManagerService does, on the main looper. */
	private static class Outcome {
		final DownloadEngine engine = new DownloadEngine();
		boolean done;
		int code;

		Outcome() {
			engine.setCompleteListener(new DownloadEngine.CompleteListener() {
				@Override
				public void onComplete(int sessionId, int errorCode) {
					code = errorCode;
					done = true;
				}
			});
			engine.setErrorListener(new DownloadEngine.ErrorListener() {
				@Override
				public void onError(int sessionId, int errorCode, Exception exception) {
					code = errorCode;
					done = true;
				}
			});
		}

		void await() throws InterruptedException {
			long deadline = System.currentTimeMillis() + 10000;
			// Idling the main looper delivers the callbacks posted to it, and the short sleep lets
			// real time pass for the server and the network; after 10 seconds without an outcome
			// the assertion below fails.
			while (!done && System.currentTimeMillis() < deadline) {
				shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
				Thread.sleep(20);
			}
			assertTrue("the engine reported an outcome", done);
		}
	}
}
