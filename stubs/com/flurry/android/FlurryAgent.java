// Stand-in for the Flurry analytics SDK, which no registry serves: it sends nothing and
// only writes each event to the log under the tag FlurryAgent, where a run can read it.
package com.flurry.android;

import android.util.Log;

public final class FlurryAgent {

	public static void logEvent(String eventId) {
		Log.i("FlurryAgent", eventId);
	}
}
