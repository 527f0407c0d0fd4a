/*
 * Shows and saves the tracker's settings: the refresh interval, whether notifications show, and
 * whether the service may run in the background. All of these are stored in the default shared
 * preferences through one editor, and each change is committed at once. The logging, boot start
 * and log mailing options are locked. Clicking them shows a dialog or an upgrade intent, chosen by
 * a store flag in AppVar. Moving the refresh seekbar stops ConnectionTrackerService when the drag
 * begins and starts it again when the drag ends.
 */
package com.elvitor.connectiontrackerfree;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.linxborg.librarymanager.ActivityBaseF;
import com.linxborg.librarymanager.dialog.DialogManager;
import com.linxborg.librarymanager.intent.IntentManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *1 Activity that let user modify app default settings
 *2 Rudimentary refresh seekbar
 */
public class ConnectionTrackerSettingsActivity extends ActivityBaseF {

	public static String CONNECTION_UPDATE_INTENT="CONNECTION_UPDATE_INTENT";

	public Activity activity;
	public LinearLayout adslot;
	/**
	 * Both are set in onCreate, and the editor is made from these preferences. Every listener
	 * writes through the same editor and commits straight away, so there is no separate save step.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	SeekBar refreshseekbar;////Refresh interval in seconds
	ListView logs_list_view;
	TextView current_refresh_speed_tv;
	CheckBox notifycheckbox;////For truning notifications on or off
	CheckBox runbckcheckbox;////For allowing the service to run in background
	CheckBox logsdcheckbox;
	CheckBox auto_start_boot_checkbox;
	Button gopro;
	Button close_settings_button;
	Button mail_logs_button;
	Button close_log_list_dialog_button;
	Dialog dialogLogsList;
	
    String alluidstring;
	String fromintent_alluidstring;
	
	NotificationManager mNotificationManager;
	
	List<String> logFilesArrayList = new ArrayList<String>();
	ArrayAdapter<String> arrayAdapterLogListView;
	String singleLogFileName="";

	Typeface helveticaSRegular;

	public RelativeLayout log_settings_relative_layout;
	public RelativeLayout boot_start_settings_relative_layout;

	public boolean CAN_UPDATE_CONNECTIONS_LIST_VIEW=true;
	String apppagetag="ConnectionTrackerSettingsVC21SamsungApps19Dec2011Monday1845";
	
	/**
	 * Its store flags decide which views are hidden in onCreate and what the locked options do. It
	 * is a different instance from the one given to the base class in onCreate.
	 */
	public AppVar appVar=new AppVar();

	@Override
	public void onResume(){
		super.onResume();
		if(adslot!=null){
		addAdView(adslot);
		}
	}
	
	@Override
	public void onPause(){

		super.onPause();
		if(adslot!=null){
			removeAdView(adslot);
			}

	}

	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setBaseAppVar(new AppVar("SettingsActivity"));
		super.onCreate(savedInstanceState);
		activity=this;

		setContentView(R.layout.settings_lay);

		adslot=(LinearLayout)findViewById(R.id.adslot);
		menuEnabled=false;
		
		
		  // If the font asset is missing or fails to load, the exception is ignored and
		  // helveticaSRegular stays null. The null check further down then leaves the two buttons
		  // in the default typeface.
		  try
          {
              helveticaSRegular = Typeface.createFromAsset(getResources().getAssets(), "fonts/HelveticaSRegular.ttf");
          }
          catch(Exception ex)
          {
             
          }

			prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			editor = prefs.edit();
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			log_settings_relative_layout=(RelativeLayout) findViewById(R.id.log_settings_relative_layout);
			boot_start_settings_relative_layout=(RelativeLayout) findViewById(R.id.boot_start_settings_relative_layout);
			
	        //INITIALIZING VIEWS, LISTENERS ETC.
			refreshseekbar=(SeekBar) findViewById(R.id.refreshrate);

			notifycheckbox=(CheckBox) findViewById(R.id.notifycheckbox);
			runbckcheckbox=(CheckBox) findViewById(R.id.runbckcheckbox);
			
			logsdcheckbox=(CheckBox) findViewById(R.id.logsdcheckbox);
			auto_start_boot_checkbox=(CheckBox) findViewById(R.id.auto_start_boot_checkbox);
			
			current_refresh_speed_tv=(TextView)findViewById(R.id.current_refresh_speed_tv);
			logs_list_view=(ListView)findViewById(R.id.logs_list_view);
			close_settings_button=(Button) findViewById(R.id.close_settings_button);
			mail_logs_button=(Button) findViewById(R.id.mail_logs_button);
			

	        if(helveticaSRegular!=null)
	        {
	        	close_settings_button.setTypeface(helveticaSRegular);
	        	mail_logs_button.setTypeface(helveticaSRegular);
	        }
	        
			
			gopro=(Button) findViewById(R.id.gopro);
			
			// One store flag hides the upgrade button. The other hides the mail button and the log
			// and boot rows.
			if(appVar.isSamsungAppStore){
				gopro.setVisibility(View.GONE);
				}
			
			if(appVar.isSlideMeAppStore){
				mail_logs_button.setVisibility(View.GONE);
				log_settings_relative_layout.setVisibility(View.GONE);
				boot_start_settings_relative_layout.setVisibility(View.GONE);
				}
			
			// The seekbar and its label start from the saved interval, which is 1 second when
			// nothing has been saved yet. The seekbar listener is attached later, so this
			// setProgress call writes nothing back.
			refreshseekbar.setProgress(prefs.getInt(PrefVar.PREF_INT_REFRESH_SPEED, 1));
			current_refresh_speed_tv.setText("Refresh Speed :"+ prefs.getInt(PrefVar.PREF_INT_REFRESH_SPEED, 1)+"sec");
			// Both flags count as on until the user first turns them off.
			runbckcheckbox.setChecked(prefs.getBoolean(PrefVar.PREF_BOOLEAN_CAN_RUN_SERVICE_BACKGROUND, true));
			notifycheckbox.setChecked(prefs.getBoolean(PrefVar.PREF_BOOLEAN_CAN_SHOW_NOTIFICATION, true));
			// The log and boot options are never saved here, so they start unchecked on every
			// visit.
			logsdcheckbox.setChecked(false);
			auto_start_boot_checkbox.setChecked(false);

			// Ticking and unticking give the same result. The box is forced back to unchecked,
			// then either a dialog or the upgrade intent follows, depending on the store flag.
			logsdcheckbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox checkBox =(CheckBox) v;
					if(checkBox.isChecked()){
						logsdcheckbox.setChecked(false);
						
						if(appVar.isSamsungAppStore){
							DialogManager.launchSamsungDialog(activity, "Log feature feature is available only in Connection Tracker Pro");
							}
						else{
							IntentManager.startGoProIntent(activity, appVar.appPackageGoProName);	
							}
					}
					else{
						logsdcheckbox.setChecked(false);
						
						if(appVar.isSamsungAppStore){
							DialogManager.launchSamsungDialog(activity, "Log feature feature is available only in Connection Tracker Pro");
							}
						else{
							IntentManager.startGoProIntent(activity, appVar.appPackageGoProName);	
							}
					}
				}
			});
			
			
			// Locked the same way as the log box, with its own dialog text.
			auto_start_boot_checkbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox checkBox =(CheckBox) v;
					if(checkBox.isChecked()){
						auto_start_boot_checkbox.setChecked(false);
						
						if(appVar.isSamsungAppStore){
							
							DialogManager.launchSamsungDialog(activity, "Auto start on reboot feature is available only in Connection Tracker Pro");
							}
						else{
							IntentManager.startGoProIntent(activity, appVar.appPackageGoProName);	
							}
					}
					else{
						auto_start_boot_checkbox.setChecked(false);
						
						if(appVar.isSamsungAppStore){
							
							DialogManager.launchSamsungDialog(activity, "Auto start on reboot feature is available only in Connection Tracker Pro");
							}
						else{
							IntentManager.startGoProIntent(activity, appVar.appPackageGoProName);	
							}
					}
				}
			});
			
			
			
			// Each click commits the new checkbox state to the preferences at once.
			notifycheckbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox checkBox =(CheckBox) v;
					if(checkBox.isChecked()){
						editor.putBoolean(PrefVar.PREF_BOOLEAN_CAN_SHOW_NOTIFICATION, true);
						editor.commit();
					}
					else{
						editor.putBoolean(PrefVar.PREF_BOOLEAN_CAN_SHOW_NOTIFICATION, false);
						editor.commit();
						
						
						// Turning notifications off also removes a posted one. It is cancelled by
						// the id R.layout.custom_list_view_lay, so only a notification posted
						// under that same id is cleared.
						mNotificationManager.cancel(R.layout.custom_list_view_lay);
					}
				}
			});
			
			
			runbckcheckbox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CheckBox checkBox =(CheckBox) v;
					if(checkBox.isChecked()){
						editor.putBoolean(PrefVar.PREF_BOOLEAN_CAN_RUN_SERVICE_BACKGROUND, true);
						editor.commit();
					}
					else{
						editor.putBoolean(PrefVar.PREF_BOOLEAN_CAN_RUN_SERVICE_BACKGROUND, false);
						editor.commit();
					}
				}
			});
			
			
			
			
			
			// The service is stopped for the whole drag and started once the touch ends. In
			// between, every progress step is committed to the preferences.
			refreshseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					Intent serviceintent = new Intent(ConnectionTrackerSettingsActivity.this,
							ConnectionTrackerService.class);
					ConnectionTrackerSettingsActivity.this
							.startService(serviceintent);
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					Intent serviceintent = new Intent(ConnectionTrackerSettingsActivity.this,
							ConnectionTrackerService.class);
					ConnectionTrackerSettingsActivity.this
							.stopService(serviceintent);
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// Zero is skipped, so the stored interval never falls below 1. For example,
					// dragging from 5 down to 0 saves 4, 3, 2 and 1 on the way and stops at 1, and
					// the label keeps showing 1sec.
					if(progress>0){
						editor.putInt(PrefVar.PREF_INT_REFRESH_SPEED, progress);
						editor.commit();
						
						// The label is read back from the preferences, so it shows what was saved
						// rather than the raw progress.
						current_refresh_speed_tv.setText("Refresh Speed :"+ prefs.getInt(PrefVar.PREF_INT_REFRESH_SPEED, 1)+"sec");
						}
				}
			});
			
			
			gopro.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
                    // Opens the store page for the paid app with a view intent, then shows a short
                    // toast.
                    Intent marketintent=new Intent(android.content.Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=com.elvitor.connectiontrackerpro"));

					startActivity(marketintent);
					
					Toast.makeText(activity, "Hurrah GOING TO MARKET...",Toast.LENGTH_SHORT).show();
				}
			});
			
			
			close_settings_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Every listener has already committed its change, so closing the screen needs
					// only finish().
					finish();
				}
			});
			
			mail_logs_button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Locked the same way as the log and boot options.
					if(appVar.isSamsungAppStore){
						
						DialogManager.launchSamsungDialog(activity, "Mailing log files feature is available only in Connection Tracker Pro");
						}
					else{
						IntentManager.startGoProIntent(activity, appVar.appPackageGoProName);	
						}
				}
			});

		}
	
	
	/**
	 * Lists the file names in the ConnectionTracker folder on external storage and binds them to
	 * logs_list_view. logFilesArrayList is reset to an empty list first. If the folder does not
	 * exist, the list stays empty and the list view keeps its old adapter. After a successful
	 * scan, the list is a fixed-size view of the name array, so it takes no add or remove calls.
	 */
	public void getLogFiles(){
		logFilesArrayList=null;
		logFilesArrayList=new ArrayList<String>();
		File dir = new File(Environment.getExternalStorageDirectory().getPath()  + "/ConnectionTracker" + "/");
		boolean doesLogFolderExist = dir.exists();
		
		if (doesLogFolderExist) {
			String[] children = new File(Environment.getExternalStorageDirectory().getPath() +  "/ConnectionTracker" + "/").list();
			logFilesArrayList = Arrays.asList(children);
			
			arrayAdapterLogListView = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, logFilesArrayList);
			logs_list_view.setAdapter(arrayAdapterLogListView);
			arrayAdapterLogListView.notifyDataSetChanged();
		}
		
	}
	
}
