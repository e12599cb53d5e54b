/*
 * Robolectric tests of XpromoActivity's list. Each test builds the activity while CatalogRun holds
 * its fetch, lets the task run against a local service, and then checks row titles, thumbnails,
 * store intents and logged events. The cases are the default catalog, a missing thumbnail, a
 * missing package name, a body that is no array, a service that can't be reached, and rows
 * arriving one at a time.
 */
package com.welnevik.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XpromoActivityTest {
	/**
	 * JUnit needs a public rule field, and it gives each test a fresh CatalogRun with its own
	 * executor and service.
	 */
	@Rule
	public CatalogRun run = new CatalogRun();
	private XpromoActivity activity;

	// the screen as it opens, before its task has run
	private ListView open() {
		// setup() takes the activity through create, start and resume, so its task has been
		// submitted but is still waiting in run.background.
		activity = Robolectric.buildActivity(XpromoActivity.class).setup().get();
		// This expects the content frame's first child to be a RelativeLayout whose first child is
		// the ListView; another activity layout breaks these casts.
		RelativeLayout layout = (RelativeLayout) ((ViewGroup) activity
				.findViewById(android.R.id.content)).getChildAt(0);
		return (ListView) layout.getChildAt(0);
	}

	private ListView start() {
		ListView list = open();
		run.finishTasks();
		return list;
	}

	private static LinearLayout row(ListView list, int i) {
		// getChildAt counts the list's child views, so i equals the adapter position only while
		// the list is unscrolled.
		return (LinearLayout) list.getChildAt(i);
	}

	@Test
	public void showsARowPerCatalogAppWithItsTitleAndThumbnail() throws Exception {
		run.serve();
		ListView list = start();

		// The raw query must match exactly and occur only once: at most 50 results, and the app's
		// own package, which the service leaves out of its answer.
		assertEquals(Arrays.asList("channel=AndroidChannel&max_results=50&apk_name=com.welnevik.xpromo"),
				run.server.queries);
		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++)
			CatalogRun.assertShows((ImageView) row(list, i).getChildAt(0),
					(TextView) row(list, i).getChildAt(1), i, false);
	}

	@Test
	public void tappingARowOpensThatAppsStorePage() throws Exception {
		run.serve();
		ListView list = start();

		for (int i = 0; i < 3; i++)
			CatalogRun.assertClickOpensStore(row(list, i), activity, i);
	}

	@Test
	public void getView2BuildsOrReusesAnOverlayRowThatLogsAndOpensTheStorePage() throws Exception {
		run.serve();
		ListView list = start();
		XpromoRowAdapter adapter = (XpromoRowAdapter) list.getAdapter();

		// With a null convertView, getView2 must build a FrameLayout with the image at child 0 and
		// the title at child 1.
		FrameLayout row = (FrameLayout) adapter.getView2(1, null, list);
		CatalogRun.assertShows((ImageView) row.getChildAt(0), (TextView) row.getChildAt(1), 1, false);
		// When the row comes back as convertView, the same object must be returned and refilled
		// for position 2.
		assertSame(row, adapter.getView2(2, row, list));
		CatalogRun.assertShows((ImageView) row.getChildAt(0), (TextView) row.getChildAt(1), 2, false);
		CatalogRun.assertClickOpensStore(row, activity, 2);
		// get(0) works because this click is the only event logged in this test.
		assertEquals("xpromo more page - clicked", ShadowLog.getLogsForTag("FlurryAgent").get(0).msg);
	}

	@Test
	public void staysEmptyWhenTheCatalogServiceIsUnreachable() {
		// Nothing is served, so the request fails; the list must be left with no adapter at all,
		// not an empty one.
		ListView list = start();

		assertNull(list.getAdapter());
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void appWithoutThumbnailKeepsItsRowAndTheRowsAfterItKeepTheirOwn() throws Exception {
		// This catalog leaves the second app without a thumbnail file, so only the row with i == 1
		// expects a null bitmap, and every row still matches its own index.
		run.serve("src/test/resources/missing-thumb.tsv");
		ListView list = start();

		assertEquals(3, list.getChildCount());
		for (int i = 0; i < 3; i++) {
			CatalogRun.assertShows((ImageView) row(list, i).getChildAt(0),
					(TextView) row(list, i).getChildAt(1), i, i == 1);
			CatalogRun.assertClickOpensStore(row(list, i), activity, i);
		}
	}

	@Test
	public void fillsInOneRowAsEachAppArrives() throws Exception {
		run.serve();
		ListView list = open();
		// The whole background part runs, but runOneTask handles only the first message posted
		// back. With three apps the adapter then holds one, which shows that each app is delivered
		// separately.
		run.background.runAll();
		shadowOf(Looper.getMainLooper()).runOneTask();

		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void staysEmptyWhenTheServiceAnswersNoArray() throws Exception {
		run.answer(CatalogRun.NOT_AN_ARRAY);

		// start() still runs every task; a body that is no array must leave the adapter unset.
		assertNull(start().getAdapter());
	}

	@Test
	public void appWithoutApkNameLeavesTheNextRowOpeningItsOwnPage() throws Exception {
		run.answer(CatalogRun.NO_APK_NAME);
		ListView list = start();

		// Both apps keep a row, and row 1 must open com.example.beta, which is APKS[1].
		assertEquals(2, list.getChildCount());
		CatalogRun.assertClickOpensStore(row(list, 1), activity, 1);
	}
}
