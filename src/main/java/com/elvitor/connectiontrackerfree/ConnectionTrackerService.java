/*
 * Runs a background service that takes a snapshot of TCP connections on a timer, stores it through
 * DBAdapter, and broadcasts it. On each tick it clears the connection table and refills it from
 * /proc/net/tcp6. It then records every running process and service with its label and uid. If
 * enabled, it posts a throttled notification for connections in an active state. Finally it reads
 * the rows back and broadcasts them as '#'-joined strings. The database, the compiled patterns and
 * the status list are set up in onCreate before the timer starts, because the first tick fires
 * with no delay. onDestroy stops the timer, then closes the cursors and the database.
 */
package com.elvitor.connectiontrackerfree;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.linxborg.librarymanager.terminal.TerminalManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class ConnectionTrackerService extends Service
{
	/**
	 * Number written at the start of each line by logToFile and raised after each write. It lives
	 * only in memory, so each new service instance numbers its lines from 0 again.
	 */
	public int logFileRowNo = 0;

	public PackageManager pm;

	public CharSequence appName;

	public String processPackageName,
	fileResultForProcNetTcpString, servicePackageName,
	fileResultString, logFileName, strAppName;
	
	public SimpleDateFormat sdfFullDateAndTime, sdfFileNameDate;
	
	/**
	 * These cursors are kept as fields so closeAllCursors can close any that an exception left
	 * open partway through a tick.
	 */
	public Cursor cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION,
			cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST,
			cursorSELECT_ALL_FOR_DELETE_CONNECTION_TABLE;
	
	private NotificationManager mNotificationManager;
	public SharedPreferences prefs;
	public SharedPreferences.Editor editor;
	public ActivityManager activityManager;
	public DBAdapter db;
	
	public ArrayList<String> connectionStatusList = new ArrayList<String>(),
						connectionAppAndProcessLogCheckList = new ArrayList<String>(),
						connectionsList = new ArrayList<String>();
	
	/**
	 * Maps the connection-table column 3 value to the last time, in milliseconds, a notification
	 * was shown for it. It persists across ticks and drives the 45-second throttle in
	 * notifyConnectedAppsAndProcesses.
	 */
	public HashMap<String, Long> connectionProcessAndTimeHashMap = new HashMap<String, Long>();
	
	public Timer timerRefreshConnections = new Timer();

	public File logFileLocationFolder, logFileFullPath;

	public FileOutputStream fos = null;
	public Handler filehandler = new Handler();
	public Intent sendintent;
	/**
	 * Compiled once in onCreate and reused on every tick, rather than compiling a regex for each
	 * line read.
	 */
	public Pattern spaceCharPattern,lineEndPattern;
	
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means no client can bind, so the service only runs when started.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		lineEndPattern=Pattern.compile("\n");
		// Matches runs of whitespace, so the padded columns of /proc/net/tcp6 split into single
		// fields.
		spaceCharPattern=Pattern.compile("(\\s+)");

		connectionStatusList  = new ArrayList<String>();
		connectionProcessAndTimeHashMap  = new HashMap<String, Long>();
		connectionAppAndProcessLogCheckList  = new ArrayList<String>();
		
		// The adapter is opened here and stays open for every timer tick until onDestroy closes
		// it.
		db = new DBAdapter(ConnectionTrackerService.this);
		db.open();


		sdfFullDateAndTime = new SimpleDateFormat("yyyy-MM-dd EEE HH:mm:ss");

		prefs  = PreferenceManager.getDefaultSharedPreferences(ConnectionTrackerService.this);
		editor = prefs.edit();
		activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		// Index is the TCP state number read from /proc/net/tcp6
		connectionStatusList.add(0, "NONE");
		connectionStatusList.add(1, "CONNECTED");
		connectionStatusList.add(2, "SENDING");
		connectionStatusList.add(3, "RECEIVING");
		connectionStatusList.add(4, "WAITING");
		connectionStatusList.add(5, "WAITING");
		connectionStatusList.add(6, "WAITING");
		connectionStatusList.add(7, "CLOSE");
		connectionStatusList.add(8, "CLOSE WAITING");
		connectionStatusList.add(9, "CLOSING");
		connectionStatusList.add(10, "LISTENING");
		connectionStatusList.add(11, "CLOSING");

		// Defaults to true. When false, no timer is created and the service stays idle, since
		// onStart does nothing.
		if (prefs.getBoolean(PrefVar.PREF_BOOLEAN_CAN_START_SERVICE_LOOP, true))
		{
			startservice();
			
		}
	}

	
	/**
	 * Left empty, so later start requests neither restart nor reschedule the polling loop that
	 * onCreate began.
	 */
	@Override
	public void onStart(Intent intent, int startid)
	{
		
	}

	/**
	 * The Timer runs its task on its own background thread. The period comes from the refresh
	 * preference in seconds, times 1000, so the default of 5 gives 5000 ms. The preference is read
	 * only here, so a later change takes effect only for a new service instance.
	 */
	private void startservice()
	{
		timerRefreshConnections = new Timer();
		timerRefreshConnections.scheduleAtFixedRate(new TimerTask()
		{
			@Override
			public void run()
			{
				// This runs first because it clears and refills the connection table, so the
				// notification and broadcast steps below both read this tick's snapshot.
				getCurrentConnections();
				getRunningAppsAndServices();
				if (prefs.getBoolean(PrefVar.PREF_BOOLEAN_CAN_SHOW_NOTIFICATION, true))
				{
					notifyConnectedAppsAndProcesses();
				}
				getAllDatabaseEntries();
			}
		}, 0, prefs.getInt(PrefVar.PREF_INT_REFRESH_SPEED, 5) * 1000);
	}

	/**
	 * Takes each running process and then each running service and looks up a display label by
	 * treating the process name as a package name. It stores name, label and uid through
	 * insertEntryWhereEquals. The shared fields appName, strAppName and processPackageName are
	 * overwritten for each item.
	 */
	public void getRunningAppsAndServices()
	{
		List<RunningAppProcessInfo> listPro = new ArrayList<RunningAppProcessInfo>();
		List<RunningServiceInfo> listService = new ArrayList<RunningServiceInfo>();
		RunningServiceInfo service;
		RunningAppProcessInfo process;
		listPro = activityManager.getRunningAppProcesses();
		// 99999 is the most services this call will return.
		listService = activityManager.getRunningServices(99999);
		for (Iterator<RunningAppProcessInfo> iter = listPro.iterator(); iter.hasNext();)
		{
			process = iter.next();
			if (process != null)
			{
				try
				{
					appName = ConnectionTrackerService.this.getApplicationContext().getPackageManager()
							.getApplicationLabel(ConnectionTrackerService.this.getApplicationContext().getPackageManager().getApplicationInfo(process.processName, PackageManager.GET_UNINSTALLED_PACKAGES));
					strAppName = appName.toString();
				}
				catch (PackageManager.NameNotFoundException e)
				{
					appName = process.processName;
					strAppName = appName.toString();
				}

				processPackageName = process.processName;

				try
				{
					// Above Donut (SDK level 4) the uid comes from the process info; below that it is
					// taken from FileAndSystem.getProcessUid with the pid.
					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.DONUT)
					{
						db.insertEntryWhereEquals(processPackageName, strAppName, process.uid);
					}
					else
					{
						db.insertEntryWhereEquals(processPackageName, strAppName, FileAndSystem.getProcessUid(process.pid));
					}
				}
				catch (Exception e)
				{
					Log.i("SQl Exception Service processPackage getRunningAppsAndServices()", "====");
				}
			}
		}
		// Mirrors the process loop, but takes the name from service.process and the uid or pid
		// from the service record.
		for (Iterator<RunningServiceInfo> iter = listService.iterator(); iter.hasNext();)
		{
			service = iter.next();
			if (service != null)
			{
				try
				{
					appName = ConnectionTrackerService.this.getApplicationContext().getPackageManager()
							.getApplicationLabel(ConnectionTrackerService.this.getApplicationContext().getPackageManager().getApplicationInfo(service.process, PackageManager.GET_UNINSTALLED_PACKAGES));
					strAppName = appName.toString();
				}
				catch (PackageManager.NameNotFoundException e)
				{
					appName = service.process;
					strAppName = appName.toString();
				}

				processPackageName = service.process;

				try
				{
					if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.DONUT)
					{
						db.insertEntryWhereEquals(processPackageName, strAppName, service.uid);
					}
					else
					{
						db.insertEntryWhereEquals(processPackageName, strAppName, FileAndSystem.getProcessUid(service.pid));
					}
				}
				catch (Exception e)
				{
					Log.i("SQl Exception Service service getRunningAppsAndServices()", "====");
				}
			}
		}
		listPro = null;
		listService = null;
	}

	/**
	 * Parses /proc/net/tcp6 line by line into connection rows. dbCursorNo counts every line,
	 * header included, and becomes the row id, so the first data row is id 1. Each line starts
	 * with spaces, so the whitespace split yields an empty element first. That puts the local
	 * address at index 2, remote at 3, state at 4 and uid at 8.
	 */
	public void getCurrentConnections()
	{
		int dbCursorNo = 0;
		// Emptying the table first keeps only connections present in this read; closed ones
		// disappear instead of piling up.
		deleteAllDatabaseEntries();
		try
		{
			fileResultString = TerminalManager.getStringFromTerminalFilePath("/proc/net/tcp6", 20000);

			if (fileResultString != null)
			{
				// One array element per line of the file.
				String[] fileResultArray = lineEndPattern.split(fileResultString);

				if (fileResultArray != null)
				{
					for (String anFileResultArray : fileResultArray)
					{
						// The first line of the file is the column header
						if (dbCursorNo != 0)
						{
							String arraySplitCatProcNetTcp6[] = spaceCharPattern.split(anFileResultArray);
							// Needing more than 9 fields skips blank or short lines, such as an
							// empty trailing line, before indexes up to 8 are read.
							if (arraySplitCatProcNetTcp6 != null && arraySplitCatProcNetTcp6.length > 9)
							{
								String local_ip = "";
								String local_port_no = "";
								if  (! (arraySplitCatProcNetTcp6[2] == null || arraySplitCatProcNetTcp6[2] == ""))
								{
									// The two return calls read what this setHexIpPort call
									// stored. The local pair must therefore be read before the
									// remote address is set.
									FileAndSystem.setHexIpPort(arraySplitCatProcNetTcp6[2]);
									local_ip =  FileAndSystem.returnIpNo();
									local_port_no = FileAndSystem.returnPortNo();
								}


								String remote_ip = "";
								String remote_port_no = "";
								if  ((arraySplitCatProcNetTcp6[3] != null && arraySplitCatProcNetTcp6[3] != ""))
								{
									FileAndSystem.setHexIpPort(arraySplitCatProcNetTcp6[3]);
									remote_ip = FileAndSystem.returnIpNo();
									remote_port_no = FileAndSystem.returnPortNo();
								}

								String con_status = "";
								if  (!(arraySplitCatProcNetTcp6[4] == null || arraySplitCatProcNetTcp6[4] == ""))
								{
								// The state field is hex: "01" gives 1, "CONNECTED", and "0A"
								// gives 10, "LISTENING". Values of 11 or more leave the status
								// empty.
								if (FileAndSystem.hexToInt(arraySplitCatProcNetTcp6[4]) < 11)
								{
									con_status = connectionStatusList.get(FileAndSystem.hexToInt(arraySplitCatProcNetTcp6[4]));
								}
								}
								String process_uid_no = "";
								if (!(arraySplitCatProcNetTcp6[8] == null || arraySplitCatProcNetTcp6[8] == ""))
								{
									// The uid column is decimal and is stored as text, unchanged.
									process_uid_no = arraySplitCatProcNetTcp6[8];
								}

								String data_in = "";
								String data_out = "";

								if (!(process_uid_no == null || process_uid_no == ""))
								{
									// Byte counts are totals for the whole uid, not for this
									// socket, so all rows with the same uid show the same in and
									// out values. Each value is formatted as a number followed by
									// its unit.
									data_in = FileAndSystem.convertDataValue(FileAndSystem.getUidRxBytes(Integer.valueOf(process_uid_no))) +
											FileAndSystem.convertToDataType(FileAndSystem.getUidRxBytes(Integer.valueOf(process_uid_no)));

									data_out = FileAndSystem.convertDataValue(FileAndSystem.getUidTxBytes(Integer.valueOf(process_uid_no))) +
											FileAndSystem.convertToDataType(FileAndSystem.getUidTxBytes(Integer.valueOf(process_uid_no)));
								}

								String app_package_name = "";
								String app_name = "";
								if(process_uid_no != null)
								{
									// Only uid 0 gets a name here. Other rows keep empty package
									// and app names.
									if (Integer.parseInt(process_uid_no) == 0)
									{
										app_package_name = "System Process";
										app_name = "System";
									}
								}

									try
									{
										// A failed insert is logged per row, so the remaining
										// lines are still processed.
										db.insertTitle_CONNECTION_TABLE(
											dbCursorNo,
											sdfFullDateAndTime.format(Calendar.getInstance().getTime()),
											app_package_name,
											app_name,
											local_ip,
											local_port_no,
											remote_ip,
											remote_port_no,
											con_status,
											process_uid_no,
											data_in,
											data_out);
									}

									catch (Exception e)
									{
										Log.i("SQl Exception Service  getCurrentConnections()", "====");
										e.printStackTrace();
									}
							}
						}
						dbCursorNo++;
					}
					fileResultForProcNetTcpString = "";

				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Goes through the current rows and handles those whose column 8 status is CONNECTED, SENDING
	 * or RECEIVING. A key (column 3) seen for the first time is stamped and notified at once. A
	 * known key is notified again only once more than 45 whole seconds have passed.
	 */
	public void notifyConnectedAppsAndProcesses()
	{
		try
		{
			cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION = db.getAllRows_CONNECTION_TABLE();
			while (cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.moveToNext())
			{
				if (cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(8).equals("CONNECTED") ||
					cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(8).equals("SENDING") ||
					cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(8).equals("RECEIVING"))
				{
					if (connectionProcessAndTimeHashMap != null)
					{
						if (!connectionProcessAndTimeHashMap.containsKey(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(3)))
						{
							connectionProcessAndTimeHashMap.put(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(3), System.currentTimeMillis());
							// Passes column 3 as the name, column 2 as the package, columns 4:5
							// and 6:7 as the local and remote address with port, columns 10 and 11
							// as data in and out, and column 8 as the status.
							showNotification(
								cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(3),
								cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(2),
								(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(4) + ":" + cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(5)),
								(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(6) + ":" + cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(7)),
								cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(10),
								cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(11),
								cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(8));

						}
						else
						{
							if (connectionProcessAndTimeHashMap.containsKey(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(3)))
							{
								// Notify again for the same app only after 45 seconds
								if ((System.currentTimeMillis() - connectionProcessAndTimeHashMap.get(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(3))) / 1000 > 45)
								{
									showNotification(
										cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(3),
										cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(2),
										(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(4) + ":" + cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(5)),
										(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(6) + ":" + cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(7)),
										cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(10),
										cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(11),
										cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(8));

									connectionProcessAndTimeHashMap.remove(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(3));
									connectionProcessAndTimeHashMap.put(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.getString(3), System.currentTimeMillis());
								}
							}
						}
						// Once the map holds more than 1000 keys, every timestamp is dropped, so
						// each active key notifies again the next time it is seen.
						if (connectionProcessAndTimeHashMap.size() > 1000)
						{
							connectionProcessAndTimeHashMap = null;
							connectionProcessAndTimeHashMap = new HashMap<String, Long>();
						}
					}
				}
			}
			// If an exception skips this close, the cursor stays in its field and closeAllCursors
			// closes it during onDestroy.
			cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.close();
		}
		catch (Exception e)
		{
			Log.i("SQl Exception Service  notifyConnecctions()", "====");
		}
	}

	/**
	 * Turns each row into "name#package#localip:port#remoteip:port#status#in#out" and broadcasts
	 * the list under EXTRA_CONNECTIONS_LIST. For example, a uid 0 row begins "System#System
	 * Process#". Receivers must split on '#'.
	 */
	public void getAllDatabaseEntries()
	{
		try
		{
			// A new list each tick means the broadcast carries only the rows read in this pass.
			connectionsList = new ArrayList<String>();
			cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST = db.getAllRows_CONNECTION_TABLE();
			while (cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.moveToNext())
			{
				connectionsList.add(new StringBuilder(String.valueOf(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.getString(3))).append("#").
						append(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.getString(2)).append("#").
						append(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.getString(4)).append(":").
						append(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.getString(5)).append("#").
						append(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.getString(6)).append(":").
						append(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.getString(7)).append("#").
						append(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.getString(8)).append("#").
						append(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.getString(10)).append("#").
						append(cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.getString(11))
							.toString());
			}
			cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.close();

			Intent sendAllConnectionsIntent = new Intent(BroadcastVar.CONNECTION_UPDATE_INTENT_SERVICE_BROADCAST);
			sendAllConnectionsIntent.putStringArrayListExtra("EXTRA_CONNECTIONS_LIST", connectionsList);
			sendBroadcast(sendAllConnectionsIntent);
		}
		catch (Exception e)
		{
			Log.i("sql exception Activity selec all con table", "===");
		}
	}

    /**
     * Calls delete1row once for each row the query returned, so the number of delete calls is
     * fixed by the row count at query time.
     */
    public void deleteAllDatabaseEntries()
    {
        try
        {
	        cursorSELECT_ALL_FOR_DELETE_CONNECTION_TABLE = db.getAllRows_CONNECTION_TABLE();
	        while (cursorSELECT_ALL_FOR_DELETE_CONNECTION_TABLE.moveToNext())
	        {
	                db.delete1row();
	        }
	        cursorSELECT_ALL_FOR_DELETE_CONNECTION_TABLE.close();
        }
        catch(Exception e)
        {
	        Log.i("Sql Exception deleteAlldb Service", "===");

		}
		}

	/**
	 * Cancelling the timer stops future ticks but does not interrupt a tick already running.
	 * Cursors are closed before the database they came from.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (timerRefreshConnections != null)
		{
			timerRefreshConnections.cancel();
			timerRefreshConnections = null;
		}
		closeAllCursors();
		closeDatabase();
		mNotificationManager  = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Uses the same id that showNotification posts under, which removes the notification shown
		// last.
		mNotificationManager.cancel(R.layout.custom_list_view_lay);
	}

	public void closeAllCursors()
	{
		if (cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION != null && !cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.isClosed())
		{
			cursor_SELECT_ALL_CONNECTION_TABLE_FOR_NOTIFICATION.close();
		}
		if (cursorSELECT_ALL_FOR_DELETE_CONNECTION_TABLE != null && !cursorSELECT_ALL_FOR_DELETE_CONNECTION_TABLE.isClosed())
		{
			cursorSELECT_ALL_FOR_DELETE_CONNECTION_TABLE.close();
		}
		if (cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST != null && !cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.isClosed())
		{
			cursor_SELECT_ALL_CONNECTION_TABLE_FOR_BROADCAST.close();
		}

	}

	public void closeDatabase()
	{
		if (db != null)
		{
			db.close();
		}
	}

	/**
	 * Builds an ongoing notification with a custom layout that opens ConnectionTrackerActivity
	 * when tapped. Every call posts under the same id, so each new notification replaces the one
	 * before it and only one is visible at a time.
	 */
	public void showNotification(String getappname, String getapppackagename, String getlocalipport,
							String getremoteipport, String appdatain, String appdataout, String connectionstatus)
	{
	mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

	PendingIntent contentIntent = PendingIntent.getActivity(ConnectionTrackerService.this, 0, new Intent(ConnectionTrackerService.this, ConnectionTrackerActivity.class), 0);

	Notification notification = new Notification(R.drawable.icon_small_notification, "Custom Content", System.currentTimeMillis());
	// The ongoing flag keeps the user from swiping the notification away, so only the cancel in
	// onDestroy removes it.
	notification.flags |= Notification.FLAG_ONGOING_EVENT;

	notification.contentView = new RemoteViews(getPackageName(), R.layout.custom_list_view_lay);
	notification.contentIntent = contentIntent;
	notification.tickerText = getappname;
	notification.icon = R.drawable.icon_small_notification;

	notification.contentView.setTextViewText(R.id.app_name_tv, getappname);


	notification.contentView.setTextViewText(R.id.app_package_name_tv, getapppackagename);


	notification.contentView.setImageViewResource(R.id.app_icon_image_view, R.drawable.icon);


	notification.contentView.setTextViewText(R.id.local_ip_port_tv, getlocalipport);


	notification.contentView.setTextViewText(R.id.remote_ip_port_tv, getremoteipport);


	notification.contentView.setTextViewText(R.id.app_data_in_tv, appdatain);


	notification.contentView.setTextViewText(R.id.app_data_out_tv, appdataout);

	notification.contentView.setTextViewText(R.id.connection_status_tv, connectionstatus);

	mNotificationManager.notify(R.layout.custom_list_view_lay, notification);
}


	/**
	 * Appends one line per call, ending in "\r", to a per-day file named "LOG" plus the formatted
	 * date plus ".txt" in a ConnectionTracker folder on external storage. Nothing is written
	 * unless the storage is mounted.
	 */
	public void logToFile(String date, String appname, String apppackagename, String localipport,
	String remoteipport, String appdatain, String appdataout, String connectionstatus)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			String singleConnectionFullInfoString = "#LOG NO :" + logFileRowNo + "  DATE :" + (date) + "  APP NAME :" + (appname) + "  APP PACKAGE NAME :" + (apppackagename)
				+ "  LOCAL IP/PORT :" + (localipport) + "  REMOTE IP/PORT :" + (remoteipport) + "  APP DATA IN :" + (appdatain) + "  APP DATA OUT :" + (appdataout) + "  CONNECTION STATUS :" + (connectionstatus)
				+ "  \r";

			try
			{
				// Because the name is rebuilt from the current date on every call, a new day
				// starts a new file while logFileRowNo keeps counting.
				sdfFileNameDate = new SimpleDateFormat("ddMMMyyyy_EEEE");
				logFileName = "LOG" + sdfFileNameDate.format(Calendar.getInstance().getTime()) + ".txt";

				logFileLocationFolder = new File(Environment.getExternalStorageDirectory().getPath() + "/ConnectionTracker");

				if (!logFileLocationFolder.exists())
				{
					logFileLocationFolder.mkdirs();
				}
				logFileFullPath = new File(logFileLocationFolder + "/" + logFileName);

				if (!logFileFullPath.exists())
				{
					// Both branches append the same way. This one only creates the file first, and
					// the counter rises only after a successful write.
					logFileFullPath.createNewFile();
					fos = new FileOutputStream(logFileFullPath, true);
					fos.write(singleConnectionFullInfoString.getBytes());
					logFileRowNo++;
				} else
				{
					fos = new FileOutputStream(logFileFullPath, true);
					fos.write(singleConnectionFullInfoString.getBytes());
					logFileRowNo++;
				}
				// File errors are caught and ignored, so a failed write loses that line without
				// telling the caller.
				fos.close();
			} catch (FileNotFoundException e)
			{
			}
			catch (IOException e)
			{
			}
		}

	}


}
