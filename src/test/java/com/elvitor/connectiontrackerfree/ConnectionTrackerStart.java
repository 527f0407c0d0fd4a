/*
 * Runs the launcher screen end to end under Robolectric and prints what its connection list holds.
 * The activity is set up first. Its recorded service intent is then used to create the service.
 * The main looper is pumped until the adapter has rows, because results only reach the list
 * through looper work. Each row's seven text views are joined with " | ", and the service is
 * destroyed last.
 */
package com.elvitor.connectiontrackerfree;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: plays the Android host for the launcher screen. It builds ConnectionTrackerActivity
 * through its lifecycle, creates the service the screen asked for, waits on the main looper for the
 * service's first broadcast and prints every row the list view shows.
 * Run with: mvn -q test -Dtest=ConnectionTrackerStart
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerStart {

	private static final int[] ROW_VIEWS = {R.id.app_name_tv, R.id.app_package_name_tv, R.id.local_ip_port_tv,
			R.id.remote_ip_port_tv, R.id.connection_status_tv, R.id.app_data_in_tv, R.id.app_data_out_tv};

	@Test
	public void start() throws InterruptedException {
		ConnectionTrackerActivity screen = Robolectric.buildActivity(ConnectionTrackerActivity.class).setup().get();
		// Robolectric records startService calls instead of running them, so the service is built
		// by hand from the exact intent the screen sent.
		Intent asked = shadowOf(screen).getNextStartedService();
		// Only create is driven here; no start command is delivered to the service.
		ServiceController<ConnectionTrackerService> service =
				Robolectric.buildService(ConnectionTrackerService.class, asked).create();
		ListView list = screen.connections_list_view;
		// Returns when the first row appears or after about 20 seconds; on timeout the count stays
		// 0 and nothing is printed.
		LoopbackSockets.idleUntil(() -> list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView makes the adapter build a fresh row view for each index.
			View row = list.getAdapter().getView(i, null, list);
			StringBuilder line = new StringBuilder();
			for (int id : ROW_VIEWS) {
				// The separator is skipped before the first field, so fields "a" and "b" give "a |
				// b".
				line.append(line.length() == 0 ? "" : " | ").append(((TextView) row.findViewById(id)).getText());
			}
			System.out.println(line);
		}
		service.destroy();
	}
}
