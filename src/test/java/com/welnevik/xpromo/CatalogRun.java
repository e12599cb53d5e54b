/*
 * A JUnit rule shared by the activity and fragment tests. It holds AsyncTask work in a paused
 * executor until a test releases it, and starts one local HTTP service per test, either from a
 * catalog file or with one fixed body. It stops that service afterwards and keeps the expected
 * rows and the row assertions. A test calls serve or answer first, then builds its screen, then
 * calls finishTasks.
 */
package com.welnevik.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import catalog.CatalogServer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.rules.ExternalResource;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// Runs a test against the catalog stand-in: the AsyncTasks go to an executor that the test runs.
public class CatalogRun extends ExternalResource {
	/**
	 * Index i of TITLES, APKS and COLOURS describes the i-th row the tests expect, and assertShows
	 * and assertClickOpensStore look values up by that same i.
	 */
	static final String[] TITLES = {"Alpha Tiles", "Beta Notes", "Gamma Run"};
	static final String[] APKS = {"com.example.alpha", "com.example.beta", "com.example.gamma"};
	/**
	 * ARGB values that are compared with each thumbnail's top-left pixel.
	 */
	static final int[] COLOURS = {0xffd32f2f, 0xff388e3c, 0xff1976d2};

	CatalogServer server;
	private HttpServer answering;
	/**
	 * Submitted tasks wait here until runAll, so a test can look at the screen before any fetch
	 * has run.
	 */
	final PausedExecutorService background = new PausedExecutorService();

	@Override
	protected void before() {
		// before() runs ahead of each test method, so any AsyncTask the screen starts later is
		// held in background.
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	@Override
	protected void after() {
		// Either service may be null, because a test may start one or neither; stopping frees
		// local port 80 for the next test.
		if (server != null)
			server.stop();
		if (answering != null)
			answering.stop(0);
	}

	void serve(String catalog) throws IOException {
		server = CatalogServer.start(Paths.get(catalog));
	}

	// a catalog service that answers every request with this body
	void answer(String body) throws IOException {
		// This binds the same address and port as CatalogServer, so a test uses answer or serve,
		// never both.
		answering = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		// The "/" context matches every path, thumbnail requests included, so each one gets this
		// same body with status 200.
		answering.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is taken in bytes, not characters, so a multi-byte UTF-8 body declares
			// the right size.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		answering.start();
	}

	void serve() throws IOException {
		serve(CatalogServer.DIR.resolve("catalog.tsv").toString());
	}

	// runs what the main looper holds (a fragment transaction, say), then the tasks it started
	void finishTasks() {
		// The first idle runs pending main-looper work, which starts the task. runAll then runs
		// its background part. The second idle delivers the results that the task posts back to
		// the main thread, and the rows only appear after it.
		shadowOf(Looper.getMainLooper()).idle();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the row shows app i's title and thumbnail, or no image when noImage
	static void assertShows(ImageView image, TextView title, int i, boolean noImage) {
		assertEquals(TITLES[i], title.getText().toString());
		// The cast expects a BitmapDrawable even on a row without a thumbnail; in that case only
		// its bitmap is null.
		Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
		if (noImage)
			assertNull(bitmap);
		else
			assertEquals(COLOURS[i], bitmap.getPixel(0, 0));
	}

	static void assertClickOpensStore(View row, Activity activity, int i) {
		row.performClick();
		// Each call takes the next started intent off the queue, so every click is checked on its
		// own; a click that starts nothing gives null here.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=" + APKS[i], intent.getDataString());
	}

	// the first app has no apk_name, the second is Beta Notes
	static final String NO_APK_NAME = "[{\"name\":\"Alpha Tiles\",\"thumb_url\":\"http://catalog.example/a.png\"},"
			+ "{\"name\":\"Beta Notes\",\"thumb_url\":\"http://catalog.example/b.png\",\"apk_name\":\"com.example.beta\"}]";
	/**
	 * A JSON object rather than an array; both screens are expected to show no rows for it.
	 */
	static final String NOT_AN_ARRAY = "{\"error\":\"unknown channel\"}";
}
