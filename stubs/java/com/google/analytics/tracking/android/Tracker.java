// Stand-in for a Google Analytics v2 tracker: logs the views it is given, sends nothing.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void sendView(String view) {
		Log.i("GoogleAnalytics", trackingId + " sendView " + view);
	}
}
