/*
 * Robolectric tests of the main screen. setUp runs the activity through its full start-up, so the
 * opening toast and the service start are already recorded. broadcast() sends a list of
 * '#'-separated rows the way the service does and drains the main looper so the receiver and the
 * list adapter have run before any assertion. The fields are app name, package, local ip:port,
 * remote ip:port, status, data in and data out. One test runs the real service against open
 * loopback sockets.
 */
package com.elvitor.connectiontrackerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerActivityTest {

	/**
	 * Seven fields in broadcast order; a row with an empty package, like SYSTEM_ROW, gets the
	 * default process icon.
	 */
	private static final String APP_ROW = "Connection Tracker#com.elvitor.connectiontrackerfree#::1:8765#::1:40000#CONNECTED#1KB#2KB";
	private static final String SYSTEM_ROW = "System#System Process#127.0.0.1:53#0.0.0.0:0#LISTENING#0B#0B";

	private Application app;
	private SharedPreferences prefs;
	private ActivityController<ConnectionTrackerActivity> controller;
	private ConnectionTrackerActivity screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// setup() drives create, start and resume, so the screen is showing before each test.
		controller = Robolectric.buildActivity(ConnectionTrackerActivity.class).setup();
		screen = controller.get();
	}

	private void broadcast(String... rows) {
		app.sendBroadcast(new Intent(BroadcastVar.CONNECTION_UPDATE_INTENT_SERVICE_BROADCAST)
				.putStringArrayListExtra("EXTRA_CONNECTIONS_LIST", new ArrayList<>(Arrays.asList(rows))));
		// Until the main looper is idled, the queued broadcast hasn't reached the activity's
		// receiver.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(ListView list, int position) {
		// Passing a null convertView builds a fresh row view from the adapter's current data each
		// time.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void openingShowsTheAdSlotAndToastAndStartsTheServiceLoop() {
		assertEquals(1, screen.adslot.getChildCount());
		assertEquals("Checking Connections...", ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.getBoolean(PrefVar.PREF_BOOLEAN_CAN_START_SERVICE_LOOP, false));
		// getNextStartedService consumes the recorded intent, so a later call in the same test
		// sees the next one.
		assertEquals(ConnectionTrackerService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void showsARowOfTheTestsOwnSocketFromTheRealService() throws Exception {
		try (LoopbackSockets sockets = new LoopbackSockets()) {
			ServiceController<ConnectionTrackerService> service =
					Robolectric.buildService(ConnectionTrackerService.class, shadowOf(app).getNextStartedService()).create();
			// Wrapping both endpoints in separators matches only a row whose local field is the
			// connecting end and whose remote field is the listening end.
			String connection = "#" + sockets.connecting() + "#" + sockets.listening() + "#";
			LoopbackSockets.idleUntil(() -> screen.connectionsList.stream().anyMatch(row -> row.contains(connection)));
			// The service is destroyed before the asserts so its loop stops replacing the list
			// mid-check.
			service.destroy();

			int position = screen.connectionsList.indexOf(
					screen.connectionsList.stream().filter(row -> row.contains(connection)).findFirst().get());
			View row = row(screen.connections_list_view, position);
			assertEquals(sockets.connecting(), text(row, R.id.local_ip_port_tv));
			assertEquals(sockets.listening(), text(row, R.id.remote_ip_port_tv));
			assertEquals("CONNECTED", text(row, R.id.connection_status_tv));
		}
	}

	@Test
	public void listShowsEachBroadcastRowAndTheNextBroadcastReplacesThem() {
		Drawable installedIcon = app.getDrawable(R.drawable.icon);
		// Registers an icon for this package so the row's icon lookup finds it; the system row has
		// no package and falls back to defaultprocess.
		shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), installedIcon);
		broadcast(APP_ROW, SYSTEM_ROW);

		assertEquals(2, screen.connections_list_view.getAdapter().getCount());
		View row = row(screen.connections_list_view, 0);
		assertEquals(Arrays.asList("Connection Tracker", "com.elvitor.connectiontrackerfree", "::1:8765", "::1:40000",
				"CONNECTED", "App Data In :1KB", "App Data Out :2KB", "Local/Ip Port      :", "Remote/Ip Port  :",
				"City/Country      :", "Company           :"),
				Arrays.asList(text(row, R.id.app_name_tv), text(row, R.id.app_package_name_tv),
						text(row, R.id.local_ip_port_tv), text(row, R.id.remote_ip_port_tv),
						text(row, R.id.connection_status_tv), text(row, R.id.app_data_in_tv),
						text(row, R.id.app_data_out_tv), text(row, R.id.local_ip_port_text_tv),
						text(row, R.id.remote_ip_port_text_tv), text(row, R.id.city_country_text_tv),
						text(row, R.id.company_text_tv)));
		assertSame(installedIcon, ((ImageView) row.findViewById(R.id.app_icon_image_view)).getDrawable());
		ImageView systemIcon = row(screen.connections_list_view, 1).findViewById(R.id.app_icon_image_view);
		assertEquals(R.drawable.defaultprocess, shadowOf(systemIcon.getDrawable()).getCreatedFromResId());

		// A new broadcast replaces the whole list rather than adding to it: two rows become one.
		broadcast(SYSTEM_ROW);
		assertEquals(1, screen.connections_list_view.getAdapter().getCount());
		assertEquals("System", text(row(screen.connections_list_view, 0), R.id.app_name_tv));

		// A row whose last field is empty still renders, with the label and no value.
		broadcast("System#System Process#127.0.0.1:53#0.0.0.0:0#LISTENING#0B#");
		assertEquals("App Data Out :", text(row(screen.connections_list_view, 0), R.id.app_data_out_tv));
	}

	@Test
	public void tappingARowCopiesTheChosenRemoteAddressButNotPastTheEndOfAShrunkList() {
		broadcast(SYSTEM_ROW, APP_ROW);
		// Tapping a row opens the copy dialog. Position 1 in its list copies the remote address of
		// the second broadcast row, APP_ROW.
		screen.connections_list_view.performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Copy To Clipboard", shadowOf(dialog).getTitle());
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

		screen.saved_connections_list_view.performItemClick(null, 1, 1);
		assertEquals("::1:40000", clipboard.getText().toString());
		assertEquals("Remote Ip And Port : ::1:40000 Copied to Clipboard", ShadowToast.getTextOfLatestToast());

		// Once the list shrinks to one row, a click at the old position 1 leaves the clipboard
		// unchanged and throws nothing.
		broadcast(SYSTEM_ROW);
		assertEquals(1, screen.connections_list_view.getCount());
		screen.saved_connections_list_view.performItemClick(null, 1, 1);
		assertEquals("::1:40000", clipboard.getText().toString());

		screen.close_saved_connections_dialog_button.performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void mapButtonOpensTheProStorePage() {
		broadcast(APP_ROW);
		row(screen.connections_list_view, 0).findViewById(R.id.map_button).performClick();
		// The map button starts a view intent for the pro store page instead of showing a map.
		Intent offer = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, offer.getAction());
		assertEquals("market://details?id=com.elvitor.connectiontrackerpro", offer.getDataString());
	}

	@Test
	public void refreshButtonShowsItsToast() {
		screen.refreshmore.performClick();
		assertEquals("Refreshing..", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsButtonOpensTheSettingsScreen() {
		// The button held in the field named back opens the settings screen.
		screen.back.performClick();
		assertEquals(ConnectionTrackerSettingsActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void closeWithBackgroundOffStopsTheServiceAndItsNotification() {
		prefs.edit().putBoolean(PrefVar.PREF_BOOLEAN_CAN_RUN_SERVICE_BACKGROUND, false).commit();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts a notification under the id the service uses, so the test can show that closing
		// removes it.
		notifications.notify(R.layout.custom_list_view_lay, new Notification());

		screen.closemore.performClick();
		assertTrue(screen.isFinishing());
		// Some shutdown work runs only in pause, stop and destroy, so the rest of the lifecycle
		// must be driven by hand.
		controller.pause().stop().destroy();

		assertFalse(prefs.getBoolean(PrefVar.PREF_BOOLEAN_CAN_SHOW_NOTIFICATION, true));
		assertFalse(prefs.getBoolean(PrefVar.PREF_BOOLEAN_CAN_START_SERVICE_LOOP, true));
		assertNull(shadowOf(notifications).getNotification(R.layout.custom_list_view_lay));
		assertEquals(ConnectionTrackerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void closeWithBackgroundOnKeepsTheServiceRunning() {
		// With nothing stored the background preference counts as on, so closing stops nothing and
		// the loop flag stays set.
		screen.closemore.performClick();
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();

		assertNull(shadowOf(app).getNextStoppedService());
		assertTrue(prefs.getBoolean(PrefVar.PREF_BOOLEAN_CAN_START_SERVICE_LOOP, false));
	}

	@Test
	public void pauseTakesTheAdPlaceholderOutAndResumeBringsItBack() {
		// The ad placeholder is removed on pause and added back on resume, so the slot always
		// holds at most one child.
		controller.pause();
		assertEquals(0, screen.adslot.getChildCount());
		controller.resume();
		assertEquals(1, screen.adslot.getChildCount());
	}
}
