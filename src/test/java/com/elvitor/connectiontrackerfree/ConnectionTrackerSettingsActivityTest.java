/*
 * Robolectric tests of the settings screen. Each test seeds the default preferences when it needs
 * to, opens a fresh activity, drives its widgets and checks the stored values, toasts, started
 * activities and what the service does next. Two tests run the real service, using
 * receiveBroadcasts from the service tests and open loopback sockets, to show that a changed
 * setting takes effect.
 */
package com.elvitor.connectiontrackerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerSettingsActivityTest {

	private static final String PRO_OFFER = "market://details?id=com.elvitor.connectiontrackerpro";

	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private ConnectionTrackerSettingsActivity open() {
		// setup() runs the full start-up, so the widgets already show what onCreate read from the
		// preferences.
		return Robolectric.buildActivity(ConnectionTrackerSettingsActivity.class).setup().get();
	}

	private static String label(ConnectionTrackerSettingsActivity settings) {
		return settings.current_refresh_speed_tv.getText().toString();
	}

	@Test
	public void openingShowsTheStoredSettingsInTheAssetFont() {
		// Values opposite to the defaults prove the screen reads what is stored rather than
		// showing defaults.
		prefs.edit().putInt(PrefVar.PREF_INT_REFRESH_SPEED, 7).putBoolean(PrefVar.PREF_BOOLEAN_CAN_RUN_SERVICE_BACKGROUND, false)
				.putBoolean(PrefVar.PREF_BOOLEAN_CAN_SHOW_NOTIFICATION, false).commit();
		ConnectionTrackerSettingsActivity settings = open();

		assertEquals(1, settings.adslot.getChildCount());
		assertNotNull(settings.helveticaSRegular);
		assertSame(settings.helveticaSRegular, settings.close_settings_button.getTypeface());
		assertSame(settings.helveticaSRegular, settings.mail_logs_button.getTypeface());
		assertEquals(7, settings.refreshseekbar.getProgress());
		assertEquals("Refresh Speed :7sec", label(settings));
		assertFalse(settings.runbckcheckbox.isChecked());
		assertFalse(settings.notifycheckbox.isChecked());
		// The two pro-only boxes always start unchecked, whatever is stored.
		assertFalse(settings.logsdcheckbox.isChecked());
		assertFalse(settings.auto_start_boot_checkbox.isChecked());
	}

	@Test
	public void openingWithNothingStoredShowsOneSecondAndBothChoicesOn() {
		ConnectionTrackerSettingsActivity settings = open();

		// With nothing stored, the speed shows as 1 second and both choices are on.
		assertEquals(1, settings.refreshseekbar.getProgress());
		assertEquals("Refresh Speed :1sec", label(settings));
		assertTrue(settings.runbckcheckbox.isChecked());
		assertTrue(settings.notifycheckbox.isChecked());
	}

	@Test
	public void refreshDragStopsTheServiceStoresPositiveValuesAndRestartsItAtTheNewSpeed() throws Exception {
		ConnectionTrackerSettingsActivity settings = open();
		// setProgress alone doesn't call the touch callbacks, so the listener is fetched to call
		// start and stop tracking directly.
		SeekBar.OnSeekBarChangeListener drag = shadowOf(settings.refreshseekbar).getOnSeekBarChangeListener();

		// Starting a drag stops the service before any value changes.
		drag.onStartTrackingTouch(settings.refreshseekbar);
		assertEquals(ConnectionTrackerService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		settings.refreshseekbar.setProgress(3);
		assertEquals(3, prefs.getInt(PrefVar.PREF_INT_REFRESH_SPEED, 0));
		// Progress 0 isn't stored; both the preference and the label keep 3 seconds.
		settings.refreshseekbar.setProgress(0);
		assertEquals(3, prefs.getInt(PrefVar.PREF_INT_REFRESH_SPEED, 0));
		assertEquals("Refresh Speed :3sec", label(settings));
		// One second is chosen before the drag ends, so the restarted service should refresh every
		// second.
		settings.refreshseekbar.setProgress(1);
		drag.onStopTrackingTouch(settings.refreshseekbar);

		List<ArrayList<String>> broadcasts = ConnectionTrackerServiceTest.receiveBroadcasts(app);
		long start = System.currentTimeMillis();
		ServiceController<ConnectionTrackerService> service =
				Robolectric.buildService(ConnectionTrackerService.class, shadowOf(app).getNextStartedService()).create();
		LoopbackSockets.idleUntil(() -> broadcasts.size() >= 2);
		service.destroy();
		// Two broadcasts inside 4 seconds show the service picked up the 1-second speed.
		assertTrue(System.currentTimeMillis() - start < 4000);
	}

	@Test
	public void notificationsOffRemovesTheNotificationAndTheServicePostsNoNewOne() throws Exception {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted under the service's id so the test can show that unchecking removes it.
		notifications.notify(R.layout.custom_list_view_lay, new Notification());
		ConnectionTrackerSettingsActivity settings = open();

		settings.notifycheckbox.performClick();
		assertFalse(prefs.getBoolean(PrefVar.PREF_BOOLEAN_CAN_SHOW_NOTIFICATION, true));
		assertNull(shadowOf(notifications).getNotification(R.layout.custom_list_view_lay));

		try (LoopbackSockets sockets = new LoopbackSockets()) {
			List<ArrayList<String>> broadcasts = ConnectionTrackerServiceTest.receiveBroadcasts(app);
			ServiceController<ConnectionTrackerService> service = Robolectric.buildService(ConnectionTrackerService.class).create();
			LoopbackSockets.idleUntil(() -> !broadcasts.isEmpty());
			service.destroy();
			// A CONNECTED row was broadcast, so a notification would have been due; none appears
			// while the choice is off.
			assertTrue(broadcasts.get(0).stream().anyMatch(row -> row.contains("#CONNECTED#")));
			assertNull(shadowOf(notifications).getNotification(R.layout.custom_list_view_lay));
		}

		settings.notifycheckbox.performClick();
		assertTrue(prefs.getBoolean(PrefVar.PREF_BOOLEAN_CAN_SHOW_NOTIFICATION, false));
	}

	@Test
	public void runInBackgroundCheckboxStoresTheChoice() {
		ConnectionTrackerSettingsActivity settings = open();

		settings.runbckcheckbox.performClick();
		assertFalse(prefs.getBoolean(PrefVar.PREF_BOOLEAN_CAN_RUN_SERVICE_BACKGROUND, true));
		settings.runbckcheckbox.performClick();
		assertTrue(prefs.getBoolean(PrefVar.PREF_BOOLEAN_CAN_RUN_SERVICE_BACKGROUND, false));
	}

	@Test
	public void proOnlyControlsStayUncheckedAndOpenTheProOffer() {
		ConnectionTrackerSettingsActivity settings = open();

		// Each pro-only control stays unchecked and opens the pro offer page instead.
		settings.logsdcheckbox.performClick();
		assertFalse(settings.logsdcheckbox.isChecked());
		assertEquals(PRO_OFFER, shadowOf(settings).getNextStartedActivity().getDataString());
		settings.auto_start_boot_checkbox.performClick();
		assertFalse(settings.auto_start_boot_checkbox.isChecked());
		assertEquals(PRO_OFFER, shadowOf(settings).getNextStartedActivity().getDataString());
		settings.mail_logs_button.performClick();
		assertEquals(PRO_OFFER, shadowOf(settings).getNextStartedActivity().getDataString());
	}

	@Test
	public void goProOpensTheMarketPageAndCloseFinishes() {
		ConnectionTrackerSettingsActivity settings = open();

		settings.gopro.performClick();
		Intent market = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// gopro opens the store page through a different link form than the pro-only controls use,
		// and shows its own toast.
		assertEquals("http://market.android.com/details?id=com.elvitor.connectiontrackerpro", market.getDataString());
		assertEquals("Hurrah GOING TO MARKET...", ShadowToast.getTextOfLatestToast());

		settings.close_settings_button.performClick();
		assertTrue(settings.isFinishing());
	}

	@Test
	public void getLogFilesListsTheServicesLogFilesOnceTheFolderExists() {
		ConnectionTrackerSettingsActivity settings = open();
		settings.getLogFiles();
		// No log folder exists yet, so the list stays empty and no adapter is set.
		assertTrue(settings.logFilesArrayList.isEmpty());
		assertNull(settings.logs_list_view.getAdapter());

		// With the loop off the service only starts up, and logToFile is called by hand to create
		// the folder and a file.
		prefs.edit().putBoolean(PrefVar.PREF_BOOLEAN_CAN_START_SERVICE_LOOP, false).commit();
		ServiceController<ConnectionTrackerService> service = Robolectric.buildService(ConnectionTrackerService.class).create();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service.get().logToFile("now", "App", "pkg", "::1:1", "::1:2", "1B", "2B", "CONNECTED");
		service.destroy();

		settings.getLogFiles();
		// The second call finds the file the service wrote and sets an adapter listing it.
		assertEquals(1, settings.logs_list_view.getAdapter().getCount());
		assertTrue(settings.logs_list_view.getAdapter().getItem(0).toString().startsWith("LOG"));
	}
}
