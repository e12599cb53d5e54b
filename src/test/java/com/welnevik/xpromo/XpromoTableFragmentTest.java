/*
 * Robolectric tests of XpromoTableFragment placed in a plain FragmentActivity. add() commits the
 * fragment, CatalogRun runs the transaction and then the fetch it starts, and the tests read the
 * TableLayout at the root of the fragment's view. They check the request, thumbnail width, titles,
 * logged clicks and store intents, and cover unreachable or wrong answers and removal before the
 * fetch finishes.
 */
package com.welnevik.xpromo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XpromoTableFragmentTest {
	@Rule
	public CatalogRun run = new CatalogRun();
	private FragmentActivity host;
	private XpromoTableFragment fragment;

	// the host app's part: its FragmentActivity adds the fragment
	private void add() {
		host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		fragment = new XpromoTableFragment();
		// commit() only schedules the transaction; the first idle in finishTasks runs it and so
		// creates the view.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
	}

	private TableLayout start() {
		add();
		run.finishTasks();
		// The fragment's root view is expected to hold the TableLayout as its first child.
		return (TableLayout) ((ViewGroup) fragment.getView()).getChildAt(0);
	}

	@Test
	public void showsARowPerCatalogAppWithItsTitleAnd80dpThumbnail() throws Exception {
		run.serve();
		TableLayout table = start();

		// This screen asks for at most 20 results, where the activity asks for 50.
		assertEquals(Arrays.asList("channel=AndroidChannel&max_results=20&apk_name=com.welnevik.xpromo"),
				run.server.queries);
		assertEquals(3, table.getChildCount());
		for (int i = 0; i < 3; i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			ImageView image = (ImageView) row.getChildAt(0);
			// This compares the layout-params width, which is in pixels, with 80.
			assertEquals(80, image.getLayoutParams().width);
			CatalogRun.assertShows(image, (TextView) row.getChildAt(1), i, false);
		}
	}

	@Test
	public void tappingARowLogsItsEventAndOpensThatAppsStorePage() throws Exception {
		run.serve();
		TableLayout table = start();

		for (int i = 0; i < 3; i++) {
			CatalogRun.assertClickOpensStore(table.getChildAt(i), host, i);
			// Each click adds one log entry, so the i-th click is the i-th entry under the
			// FlurryAgent tag.
			assertEquals("xpromotablefragment - clicked", ShadowLog.getLogsForTag("FlurryAgent").get(i).msg);
		}
	}

	@Test
	public void staysEmptyWhenTheCatalogServiceIsUnreachable() {
		// Nothing is served; the fragment's view still exists, with an empty table.
		assertEquals(0, start().getChildCount());
	}

	@Test
	public void appWithoutThumbnailKeepsItsRowAndTheRowsAfterItKeepTheirOwn() throws Exception {
		run.serve("src/test/resources/missing-thumb.tsv");
		TableLayout table = start();

		assertEquals(3, table.getChildCount());
		for (int i = 0; i < 3; i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			CatalogRun.assertShows((ImageView) row.getChildAt(0), (TextView) row.getChildAt(1), i, i == 1);
			CatalogRun.assertClickOpensStore(row, host, i);
		}
	}

	@Test
	public void removedBeforeItsTaskRunsDropsTheRowsWithoutCrashing() throws Exception {
		run.serve();
		add();
		// Idling runs the add, which submits the fetch; the removal is then executed at once,
		// while the fetch still waits in the executor.
		shadowOf(Looper.getMainLooper()).idle();
		host.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		host.getSupportFragmentManager().executePendingTransactions();

		// The results now reach a fragment that has been detached; the test passes if that throws
		// nothing and the fragment has no activity.
		run.finishTasks();
		assertNull(fragment.getActivity());
	}

	@Test
	public void staysEmptyWhenTheServiceAnswersNoArray() throws Exception {
		run.answer(CatalogRun.NOT_AN_ARRAY);

		// start() still runs every task; a body that is no array must add no rows.
		assertEquals(0, start().getChildCount());
	}

	@Test
	public void appWithoutApkNameKeepsItsRowAndTheNextOpensItsOwnPage() throws Exception {
		run.answer(CatalogRun.NO_APK_NAME);
		TableLayout table = start();

		// Both apps keep a row, and the second must open its own page, APKS[1].
		assertEquals(2, table.getChildCount());
		CatalogRun.assertClickOpensStore(table.getChildAt(1), host, 1);
	}
}
