package com.obnoren.protocol.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageProtocolTest {
	private HttpServer server;
	private byte[] png;

	@Before
	public void startServer() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", out);
		png = out.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				if (exchange.getRequestURI().getPath().equals("/cover.png")) {
					exchange.getResponseHeaders().set("Content-Type", "image/png");
					exchange.sendResponseHeaders(200, png.length);
					exchange.getResponseBody().write(png);
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void anImageUrlIsLoadedIntoABitmapAndAMissingOneFails() {
		Loaded cover = load("/cover.png");
		assertNull(String.valueOf(cover.error), cover.error);
		assertEquals(30, cover.bitmap.getWidth());
		assertEquals(20, cover.bitmap.getHeight());

		Loaded missing = load("/missing.png");
		assertNull(missing.bitmap);
		assertNotNull("a 404 reaches onBitmapFailed", missing.error);
	}

	private Loaded load(String path) {
		Loaded target = new Loaded();
		ImageProtocol.getInstance().loadUrl("http://127.0.0.1:" + server.getAddress().getPort() + path).into(target);
		long deadline = System.currentTimeMillis() + 10000;
		while (!target.done && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertTrue("Picasso answered", target.done);
		return target;
	}

	private static class Loaded implements Target {
		boolean done;
		Bitmap bitmap;
		Exception error;

		@Override
		public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
			this.bitmap = bitmap;
			done = true;
		}

		@Override
		public void onBitmapFailed(Exception e, Drawable errorDrawable) {
			error = e;
			done = true;
		}

		@Override
		public void onPrepareLoad(Drawable placeHolderDrawable) {
		}
	}
}
