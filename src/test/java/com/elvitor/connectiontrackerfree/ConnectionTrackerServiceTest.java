/*
 * Robolectric tests of the connection service. create() stores the loop flag before onCreate reads
 * it, so a test either lets the timer loop run or calls single steps (reading connections, naming
 * rows, notifying) by hand. Every controller it starts is destroyed in tearDown. Rows are read
 * back through the service's own DBAdapter in column order. ShadowTerminalManager swaps the
 * library read of /proc/net/tcp6 for text the test writes.
 */
package com.elvitor.connectiontrackerfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.linxborg.librarymanager.terminal.TerminalManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTrackerServiceTest {

	/** Hands the service a /proc/net/tcp6 text that the test writes. */
	@Implements(TerminalManager.class)
	public static class ShadowTerminalManager {
		/**
		 * Static, so it must be set before the service reads; the path and timeout are ignored.
		 */
		static String text;

		@Implementation
		public static String getStringFromTerminalFilePath(String path, int timeout) {
			return text;
		}
	}

	/**
	 * The service's input starts with this header line, followed by one line per socket in the
	 * kernel's column layout.
	 */
	private static final String TCP6_HEADER = "  sl  local_address                         remote_address                        st"
			+ " tx_queue rx_queue tr tm->when retrnsmt   uid  timeout inode\n";

	private Application app;
	private NotificationManager notifications;
	/**
	 * Collects every started controller so tearDown can stop all loops and close their databases
	 * between tests.
	 */
	private final List<ServiceController<ConnectionTrackerService>> started = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() {
		for (ServiceController<ConnectionTrackerService> service : started) {
			service.destroy();
		}
	}

	/**
	 * Static so the settings tests can reuse it. Every matching broadcast is appended in arrival
	 * order, and the receiver stays registered for the rest of the test.
	 */
	static List<ArrayList<String>> receiveBroadcasts(Context context) {
		final List<ArrayList<String>> broadcasts = new ArrayList<>();
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getStringArrayListExtra("EXTRA_CONNECTIONS_LIST"));
			}
		}, new IntentFilter(BroadcastVar.CONNECTION_UPDATE_INTENT_SERVICE_BROADCAST));
		return broadcasts;
	}

	private ConnectionTrackerService create(boolean loop) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(PrefVar.PREF_BOOLEAN_CAN_START_SERVICE_LOOP, loop).commit();
		ServiceController<ConnectionTrackerService> service = Robolectric.buildService(ConnectionTrackerService.class).create();
		started.add(service);
		return service.get();
	}

	private static List<List<String>> rows(ConnectionTrackerService service) {
		List<List<String>> rows = new ArrayList<>();
		try (Cursor cursor = service.db.getAllRows_CONNECTION_TABLE()) {
			while (cursor.moveToNext()) {
				List<String> row = new ArrayList<>();
				// Twelve columns in COLUMNS order; getString on the INTEGER row_no returns its
				// text.
				for (int i = 0; i < 12; i++) {
					row.add(cursor.getString(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	private static void insert(ConnectionTrackerService service, int rowNo, String app, String status, String uid) {
		// A null app leaves both names empty, like a row not yet named; otherwise the package is
		// "pkg." plus the row number.
		service.db.insertTitle_CONNECTION_TABLE(rowNo, "2013-02-08 Fri 06:45:00", app == null ? "" : "pkg." + rowNo,
				app == null ? "" : app, "::1", "8765", "::1", "40000", status, uid, "1KB", "2KB");
	}

	@Test
	public void refreshLoopStoresBroadcastsAndNotifiesTheMachinesConnections() throws Exception {
		try (LoopbackSockets sockets = new LoopbackSockets()) {
			List<ArrayList<String>> broadcasts = receiveBroadcasts(app);
			ConnectionTrackerService service = create(true);
			LoopbackSockets.idleUntil(() -> !broadcasts.isEmpty());

			// The loopback sockets belong to the JVM running the test, so their rows carry its own
			// uid.
			String uid = String.valueOf(new com.sun.security.auth.module.UnixSystem().getUid());
			// Rows of uid 0 are named "System" and "System Process"; any other uid has no running
			// process here, so both names stay empty.
			String names = uid.equals("0") ? "System#System Process#" : "##";
			// A listening socket's remote end is the all-zero address, printed as "::", with port
			// 0.
			String listening = names + sockets.listening() + "#:::0#LISTENING#";
			String connected = names + sockets.connecting() + "#" + sockets.listening() + "#CONNECTED#";
			assertTrue(broadcasts.get(0).stream().anyMatch(row -> row.startsWith(listening)));
			assertTrue(broadcasts.get(0).stream().anyMatch(row -> row.startsWith(connected)));
			// Columns 4 to 9 are local ip, local port, remote ip, remote port, status and uid.
			assertTrue(rows(service).stream().anyMatch(row -> row.subList(4, 10).equals(Arrays.asList(
					"::1", String.valueOf(sockets.client.getLocalPort()), "::1",
					String.valueOf(sockets.listener.getLocalPort()), "CONNECTED", uid))));
			assertNotNull(shadowOf(notifications).getNotification(R.layout.custom_list_view_lay));
		}
	}

	@Test
	@Config(shadows = ShadowTerminalManager.class, instrumentedPackages = "com.linxborg.librarymanager.terminal")
	public void decodesAddressesAndLeavesStatesFromElevenOnEmpty() {
		ShadowTerminalManager.text = TCP6_HEADER
				+ "   0: 0000000000000000FFFF00000100007F:1F90 0000000000000000FFFF0000057100CB:01BB 01 00000000:00000000"
				+ " 00:00000000 00000000     0        0 1001 1 0000000000000000 20 4 30 10 -1\n"
				+ "   1: B80D0120000000000000000001000000:0050 000080FE000000000000000001000000:C350 0B 00000000:00000000"
				+ " 00:00000000 00000000 10001        0 1002 1 0000000000000000 20 4 30 10 -1\n";
		ConnectionTrackerService service = create(false);

		// One pass runs by hand because the loop flag is off.
		service.getCurrentConnections();

		List<List<String>> rows = rows(service);
		// Going by the assertions, state 01 becomes CONNECTED and uid 0 gets the system names. The
		// second line's state, 0B, leaves the status empty, and its uid, 10001, has no process, so
		// its names stay empty.
		assertEquals(Arrays.asList("System Process", "System", "127.0.0.1", "8080", "203.0.113.5", "443", "CONNECTED", "0"),
				rows.get(0).subList(2, 10));
		assertEquals(Arrays.asList("", "", "2001:db8::1", "80", "fe80::1", "50000", "", "10001"), rows.get(1).subList(2, 10));
	}

	@Test
	public void namesRowsByUidFromRunningProcessesAndServices() {
		ConnectionTrackerService service = create(false);
		insert(service, 1, null, "CONNECTED", "10001");
		insert(service, 2, null, "CONNECTED", "10002");
		insert(service, 3, null, "LISTENING", "10003");
		// A process named after this app's package gets the installed label; a process that isn't
		// an installed package gets its process name as both names.
		ActivityManager.RunningAppProcessInfo installed = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 11, null);
		installed.uid = 10001;
		ActivityManager.RunningAppProcessInfo daemon = new ActivityManager.RunningAppProcessInfo("some.daemon", 12, null);
		daemon.uid = 10002;
		ActivityManager.RunningServiceInfo serviceInfo = new ActivityManager.RunningServiceInfo();
		serviceInfo.process = "other.service";
		// A row whose uid belongs only to a running service is named after that service's process.
		serviceInfo.uid = 10003;
		ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activityManager).setProcesses(Arrays.asList(installed, daemon));
		shadowOf(activityManager).setServices(Arrays.asList(serviceInfo));

		service.getRunningAppsAndServices();

		List<List<String>> rows = rows(service);
		assertEquals(Arrays.asList(app.getPackageName(), "Connection Tracker"), rows.get(0).subList(2, 4));
		assertEquals(Arrays.asList("some.daemon", "some.daemon"), rows.get(1).subList(2, 4));
		assertEquals(Arrays.asList("other.service", "other.service"), rows.get(2).subList(2, 4));
	}

	@Test
	public void notifiesTheFirstRowAtOnceAndAgainOnlyAfter45Seconds() {
		ConnectionTrackerService service = create(false);
		insert(service, 1, "Browser", "CONNECTED", "10001");
		insert(service, 2, "Server", "LISTENING", "10002");

		service.notifyConnectedAppsAndProcesses();
		Notification shown = shadowOf(notifications).getNotification(R.layout.custom_list_view_lay);
		View content = shown.contentView.apply(app, null);
		assertEquals("Browser", ((TextView) content.findViewById(R.id.app_name_tv)).getText().toString());
		assertEquals("CONNECTED", ((TextView) content.findViewById(R.id.connection_status_tv)).getText().toString());
		assertEquals(Notification.FLAG_ONGOING_EVENT, shown.flags & Notification.FLAG_ONGOING_EVENT);
		assertEquals(ConnectionTrackerActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		// Only the connected row's app is tracked; the listening row raises no notification and
		// gets no entry.
		assertEquals(Arrays.asList("Browser"), new ArrayList<>(service.connectionProcessAndTimeHashMap.keySet()));

		notifications.cancelAll();
		service.notifyConnectedAppsAndProcesses();
		// A second call within the quiet period posts nothing for the same app.
		assertNull(shadowOf(notifications).getNotification(R.layout.custom_list_view_lay));

		// Backdating the entry by 46 seconds puts it just past the 45-second gap, so the next call
		// notifies again.
		service.connectionProcessAndTimeHashMap.put("Browser", System.currentTimeMillis() - 46000);
		service.notifyConnectedAppsAndProcesses();
		assertNotNull(shadowOf(notifications).getNotification(R.layout.custom_list_view_lay));
	}

	@Test
	public void stopCancelsTheLoopClosesTheDatabaseAndRemovesTheNotification() throws Exception {
		List<ArrayList<String>> broadcasts = receiveBroadcasts(app);
		ConnectionTrackerService service = create(true);
		LoopbackSockets.idleUntil(() -> !broadcasts.isEmpty());
		// Posts a notification directly so the test can show that destroying the service removes
		// it.
		service.showNotification("App", "pkg", "::1:1", "::1:2", "1B", "2B", "CONNECTED");

		// Removed from started so tearDown doesn't destroy this service twice.
		started.remove(0).destroy();

		assertNull(service.timerRefreshConnections);
		assertTrue(service.cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.isClosed());
		// Once the database is closed, any query through the adapter throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> service.db.getAllRows_CONNECTION_TABLE());
		assertNull(shadowOf(notifications).getNotification(R.layout.custom_list_view_lay));
	}

	@Test
	public void logToFileAppendsALineOnlyWhileStorageIsMounted() throws Exception {
		ConnectionTrackerService service = create(false);
		File folder = new File(Environment.getExternalStorageDirectory(), "ConnectionTracker");

		// While storage is unmounted, logToFile creates neither the folder nor a file.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		service.logToFile("now", "App", "pkg", "::1:1", "::1:2", "1B", "2B", "CONNECTED");
		assertFalse(folder.exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service.logToFile("now", "App", "pkg", "::1:1", "::1:2", "1B", "2B", "CONNECTED");
		service.logToFile("later", "App", "pkg", "::1:1", "::1:2", "1B", "2B", "CLOSE");
		File[] logs = folder.listFiles();
		assertEquals(1, logs.length);
		// Both calls append to one file whose name starts with LOG and ends in .txt. Entry numbers
		// count from 0 within the service instance.
		assertTrue(logs[0].getName().matches("LOG\\d\\d\\w+\\d{4}_\\w+\\.txt"));
		String text = new String(Files.readAllBytes(logs[0].toPath()));
		assertTrue(text.startsWith("#LOG NO :0  DATE :now  APP NAME :App"));
		assertTrue(text.contains("#LOG NO :1  DATE :later"));
	}
}
