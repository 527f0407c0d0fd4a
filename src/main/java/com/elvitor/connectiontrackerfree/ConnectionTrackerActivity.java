/*
 * Shows a live list of network connections that ConnectionTrackerService reports through
 * broadcasts, where each entry is a "#"-separated string split into fields when a row is drawn.
 * onCreate starts the service, registers the receiver and binds CustomListAdapter to
 * connectionsList. Each matching broadcast replaces that list's contents in place and notifies the
 * adapter. Tapping a row opens a dialog that reuses the same adapter, and tapping a dialog row
 * copies the remote ip/port field to the clipboard. Service start and stop first write a
 * preference flag, and onDestroy stops the service when background running is turned off.
 */
package com.elvitor.connectiontrackerfree;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.linxborg.librarymanager.ActivityBaseF;
import com.linxborg.librarymanager.dialog.DialogManager;
import com.linxborg.librarymanager.intent.IntentManager;

import java.util.ArrayList;

public class ConnectionTrackerActivity extends ActivityBaseF {
	
	public SharedPreferences prefs;
	public android.content.SharedPreferences.Editor editor;
	public Intent serviceintent;
	public Handler handler;
	
	public ApplicationInfo appinfo;

	/**
	 * The adapter holds this exact list, and the receiver only clears and refills it. Assigning a
	 * new list to this field would leave the adapter showing the old one.
	 */
	public ArrayList<String> connectionsList;
	/**
	 * The receiver overwrites this with each broadcast's extra, and its contents are then copied
	 * into connectionsList.
	 */
	public ArrayList<String> latestConnectionsList;

	public String[] split,splitlv,splitipport;

	public LinearLayout adslot;
	
	public ActivityManager am;
	
	public NotificationManager mNotificationManager;
	
	public CustomListAdapter customListAdapter;
	public ListView connections_list_view,saved_connections_list_view;
	
	public Dialog savedConnectionsListDialog;
	
	public Button closemore;
	public Button refreshmore;
	public Button back;
	
	public Button close_saved_connections_dialog_button;
	
	public boolean CAN_UPDATE_CONNECTIONS_LIST_VIEW = true;
	
	public ConnectionTrackerActivityBroadcastReceiver connectionTrackerActivityBroadcastReceiver;
	public IntentFilter filter;
	
	public DBAdapter db;
	
	public AppVar appVar;
	
	/**
	 * The lists and appVar are created here, so they already exist when onCreate hands appVar to
	 * the base class and builds the adapter.
	 */
	public ConnectionTrackerActivity(){
		this.connectionsList = new ArrayList<String>();
		this.latestConnectionsList = new ArrayList<String>();
		this.appVar = new AppVar();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(adslot != null){
			addAdView(adslot);
		}
		// Receiver and filter come from onCreate, which runs before the first onResume.
		registerReceiver(this.connectionTrackerActivityBroadcastReceiver, this.filter);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(adslot != null){
			removeAdView(adslot);
		}
		unregisterReceiver(this.connectionTrackerActivityBroadcastReceiver);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		
		// The AppVar from the constructor is passed in before the base class's onCreate runs.
		this.setBaseAppVar(this.appVar);
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.main);
	
		this.adslot = (LinearLayout) findViewById(R.id.adslot);
		
		this.am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
		
		this.prefs = PreferenceManager
		.getDefaultSharedPreferences(this);
		// One editor is shared by startService, stopService and onDestroyActivityCheck, and each
		// of them commits right after its put.
		this.editor = this.prefs.edit();
		
		this.handler = new Handler();
		
		this.mNotificationManager =
		        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		this.connectionTrackerActivityBroadcastReceiver = new ConnectionTrackerActivityBroadcastReceiver();
		this.filter = new IntentFilter();
		// The filter matches only the service's update action, so only that broadcast reaches
		// onReceive.
		this.filter.addAction(BroadcastVar.CONNECTION_UPDATE_INTENT_SERVICE_BROADCAST);
		this.registerReceiver(this.connectionTrackerActivityBroadcastReceiver, this.filter);
		
		this.connections_list_view = (ListView)this.findViewById(R.id.connections_list_view);
		
		this.connections_list_view.setItemsCanFocus(true);

		// The adapter wraps connectionsList by reference and it starts empty, so the list shows no
		// rows until the first broadcast arrives.
		this.customListAdapter = new CustomListAdapter(this, this.connectionsList);
		
		this.connections_list_view.setAdapter(this.customListAdapter);
		
		this.customListAdapter.notifyDataSetChanged();
		
		this.closemore = (Button)this.findViewById(R.id.closemore1);
		this.refreshmore = (Button)this.findViewById(R.id.refreshmore1);
		this.back = (Button)this.findViewById(R.id.back1);
	
		// Calls the no-argument method below, which sets the loop flag before sending the start
		// intent.
		this.startService();
		
		Toast.makeText(this, "Checking Connections...", Toast.LENGTH_LONG).show();
		
		this.connections_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				launchSaveConnectionListDialog();
				
			}
			
		});
		
		this.closemore.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				finish();
				
			}
			
		});
		
		// Refresh only shows a toast; the rows change only when a broadcast arrives.
		this.refreshmore.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				Toast.makeText(ConnectionTrackerActivity.this, "Refreshing..", Toast.LENGTH_LONG).show();
				
			}
			
		});
		
		this.back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Opens the settings screen without finishing this activity.
				Intent startIntent = new Intent(ConnectionTrackerActivity.this, ConnectionTrackerSettingsActivity.class);
	    		startActivity(startIntent);
			}
		});
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onDestroy() {
		// Runs before super.onDestroy, while prefs, editor and the notification manager are still
		// set.
		this.onDestroyActivityCheck();
		super.onDestroy();
	}
	
	public void onDestroyActivityCheck() {
		// The default true means a missing key counts as background running allowed, so the
		// service is left running.
		if (!this.prefs
				.getBoolean(PrefVar.PREF_BOOLEAN_CAN_RUN_SERVICE_BACKGROUND, true)) {
			this.editor.putBoolean(PrefVar.PREF_BOOLEAN_CAN_SHOW_NOTIFICATION, false);
			this.editor.commit();
			// Cancels the notification posted under the id R.layout.custom_list_view_lay.
			this.mNotificationManager.cancel(R.layout.custom_list_view_lay);
			this.stopService();
		}
	}
	
	/**
	 * Builds a new Dialog on every row click. The dialog's list shows the main list's
	 * customListAdapter, so each broadcast notifies both lists of the shared connectionsList.
	 */
	public void launchSaveConnectionListDialog(){
		
		// Each call creates a new Dialog and stores it in this field, so the close button
		// dismisses whichever dialog the field holds when it is pressed.
		this.savedConnectionsListDialog = new Dialog(ConnectionTrackerActivity.this);
		
		this.savedConnectionsListDialog.setContentView(R.layout.saved_connections_list_dialog);
		
		this.savedConnectionsListDialog.setTitle("Copy To Clipboard");
		
		this.savedConnectionsListDialog.setCancelable(true);
		
		this.close_saved_connections_dialog_button = (Button) this.savedConnectionsListDialog.findViewById(R.id.close_saved_connections_dialog_button);
		
		this.close_saved_connections_dialog_button.setText("Back");
		
		this.saved_connections_list_view = (ListView) this.savedConnectionsListDialog.findViewById(R.id.saved_connections_list_view);
		
		if(this.connectionsList != null){
			this.saved_connections_list_view.setAdapter(this.customListAdapter);
			this.customListAdapter.notifyDataSetChanged();
		}
		
		this.saved_connections_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				ClipboardManager clipBoard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
				
				// The position is checked against the current list size because a broadcast may
				// have refilled the list after the row was drawn.
				if(connectionsList != null && connectionsList.size() > 0 && position < connectionsList.size()){
					// Field 3 of "name#package#local#remote#status#in#out" is the remote ip/port.
					// Here split drops trailing empty fields, but only a length above 3 is needed.
					String[] split4copy = connectionsList.get(position).split("#");
					if(split4copy != null && split4copy.length > 3){
						if(split4copy[3] != null){
							clipBoard.setText(split4copy[3]);
							Toast.makeText(ConnectionTrackerActivity.this, "Remote Ip And Port : "+split4copy[3]+" Copied to Clipboard", Toast.LENGTH_LONG).show();
						}
					}
				}
				
			}
			
		});
		
		this.close_saved_connections_dialog_button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				savedConnectionsListDialog.dismiss();
			}
			
		});
		
		this.savedConnectionsListDialog.show();
		
	}
	
	public void startService(){
		this.editor.putBoolean(PrefVar.PREF_BOOLEAN_CAN_START_SERVICE_LOOP, true);
		this.editor.commit();
		Intent startIntent = new Intent(ConnectionTrackerActivity.this, ConnectionTrackerService.class);
		// This call passes an Intent, so it goes to Context.startService and does not recurse into
		// the no-argument method of the same name.
		startService(startIntent);
	}
	
	public void stopService(){
		// The flag is committed before the stop intent is sent. commit writes it synchronously.
		this.editor.putBoolean(PrefVar.PREF_BOOLEAN_CAN_START_SERVICE_LOOP, false);
		this.editor.commit();
		Intent stop = new Intent(ConnectionTrackerActivity.this, ConnectionTrackerService.class);
		// Like the start call, the Intent argument selects Context.stopService rather than this
		// method.
		stopService(stop);
	}
	  
	/**
	 * Reads rows straight from the list it was given. getCount follows that list's size, so
	 * clearing and refilling it changes the row count on the next redraw.
	 */
	private class CustomListAdapter extends BaseAdapter {
		
		ArrayList<String> list;
	        private LayoutInflater mInflater;

	        public CustomListAdapter(Context context, ArrayList<String> list) {
	            mInflater = LayoutInflater.from(context);
	        	this.list = list;
	        }

	        public int getCount() {
	            return this.list.size();
	        }

	        /**
	         * Returns the position as an Integer, not the row string. The click handlers read row
	         * text from connectionsList instead.
	         */
	        public Object getItem(int position) {
	            return position;
	        }

	        public long getItemId(int position) {
	            return position;
	        }

	        public View getView(final int position, View convertView, ViewGroup parent) {
	        	
	            ViewHolder holder;
	            
	            // Inflates a row and looks up its children only when no recycled view is supplied.
	            // Otherwise the cached ViewHolder comes from the view's tag.
	            if (convertView == null) {
	                convertView = this.mInflater.inflate(R.layout.custom_list_view_lay, null);
	                holder = new ViewHolder();
	                
	                holder.app_icon_image_view = (ImageView) convertView.findViewById(R.id.app_icon_image_view);
	                holder.map_button = (Button) convertView.findViewById(R.id.map_button);
	                
	                holder.app_name_tv = (TextView) convertView.findViewById(R.id.app_name_tv);
	                
	                holder.app_package_name_tv = (TextView) convertView.findViewById(R.id.app_package_name_tv);
	                
	                holder.local_ip_port_tv = (TextView) convertView.findViewById(R.id.local_ip_port_tv);
	                
	                holder.local_ip_port_text_tv = (TextView) convertView.findViewById(R.id.local_ip_port_text_tv);
	                
	                holder.remote_ip_port_tv = (TextView) convertView.findViewById(R.id.remote_ip_port_tv);
	                
	                holder.remote_ip_port_text_tv = (TextView) convertView.findViewById(R.id.remote_ip_port_text_tv);
	                
	                holder.city_country_text_tv = (TextView) convertView.findViewById(R.id.city_country_text_tv);
	                
	                holder.city_country_tv = (TextView) convertView.findViewById(R.id.city_country_tv);
	                
	                holder.company_text_tv = (TextView) convertView.findViewById(R.id.company_text_tv);
	                
	                holder.company_tv = (TextView) convertView.findViewById(R.id.company_tv);
	                
	                holder.app_data_in_tv = (TextView) convertView.findViewById(R.id.app_data_in_tv);
	                
	                holder.app_data_out_tv = (TextView) convertView.findViewById(R.id.app_data_out_tv);
	                
	                holder.connection_status_tv = (TextView) convertView.findViewById(R.id.connection_status_tv);
	                
	                // Runs only on a fresh inflation. A recycled view keeps the hidden map button
	                // and empty texts it was given then.
	                if(appVar.isSlideMeAppStore){
	                	
	                	holder.map_button.setVisibility(View.GONE);
		                holder.company_tv.setText("");
		                holder.city_country_tv.setText("");
	                	
	                }
	                
	                convertView.setTag(holder);
	                
	            } else {
	                holder = (ViewHolder) convertView.getTag();
	            }
	        	
	            // The click listener is set again on every bind and replaces the one from the
	            // row's previous use.
	            holder.map_button.setOnClickListener(new View.OnClickListener() {

	    			public void onClick(View v) {
	    				launchGoProDialog();
	    			}
	    		});
	    		
	            // The background and label texts are set on each bind, so recycled rows get them
	            // back.
	            holder.map_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.map_button_image));
	            holder.local_ip_port_text_tv.setText("Local/Ip Port      :");
	            holder.remote_ip_port_text_tv.setText("Remote/Ip Port  :");
	            holder.city_country_text_tv.setText("City/Country      :");
	            holder.company_text_tv.setText("Company           :");
	            
	            // An empty list leaves the recycled view's old texts in place. getCount is 0 then,
	            // so getView is not normally called.
	            if(!this.list.isEmpty()){
	            	// splitlv is an activity field and is overwritten for each row drawn.
	            	// The limit -1 keeps trailing empty fields, so an empty data-out value
	            	// still gives seven.
	            	splitlv = this.list.get(position).split("#", -1);
	            	// Indices up to 6 are read below, so shorter rows are skipped.
	            	if(splitlv != null && splitlv.length > 6){
	            		
	            		// Field order is name, package, local, remote, status, data in, data out.
	            		// For example, with "A#p#L#R#S#1#" the -1 limit keeps the empty data-out
	            		// value, giving seven fields, and the row shows "App Data Out :" with
	            		// nothing after it.
	            		holder.app_package_name_tv.setText(splitlv[1]);
	            			
	            		PackageManager pm = getApplicationContext().getPackageManager();
	            		
	            		String app_name = splitlv[0];
	            		
	            		if(app_name != null){
	            			holder.app_name_tv.setText(app_name);
	            		}
	            		
	            		try {
	            			// The icon is looked up by the package field. An unknown package
	            			// throws NameNotFoundException and the default process drawable is
	            			// shown.
	            			holder.app_icon_image_view.setImageDrawable(pm.getApplicationIcon(splitlv[1]));
						} catch (PackageManager.NameNotFoundException e) {
							holder.app_icon_image_view.setImageDrawable(getResources().getDrawable(R.drawable.defaultprocess));
						}
	            			
	            		appinfo = null;
	            		
	            		if(splitlv[2] != null || splitlv[3] != null || splitlv[4] != null || splitlv[5] != null || splitlv[6] != null){
		            				
	            			holder.local_ip_port_tv.setText(splitlv[2]);
	            			holder.remote_ip_port_tv.setText(splitlv[3]);
	            			holder.app_data_in_tv.setText("App Data In :"+splitlv[5]);
	            			holder.app_data_out_tv.setText("App Data Out :"+splitlv[6]);
	            			// The status comes from index 4, which sits between the remote address
	            			// and the data counts.
	            			holder.connection_status_tv.setText(splitlv[4]);
		            			
		            	}
	            	}
	            }
	            
	            return convertView;
	        }

	        /**
	         * Caches a row's child views so findViewById runs once per inflated view, not on every
	         * bind.
	         */
	        class ViewHolder {
		       	 TextView local_ip_port_tv;
		       	 TextView remote_ip_port_tv;
		       	 TextView app_data_in_tv;
		       	 TextView app_data_out_tv;
		       	 TextView city_country_tv;
		       	 TextView company_tv;
		       	 TextView connection_status_tv;
		       	 TextView app_name_tv;
		       	 TextView app_package_name_tv;
		       	 ImageView app_icon_image_view;
		       	 Button map_button;
		       	 TextView local_ip_port_text_tv;
		       	 TextView remote_ip_port_text_tv;
		       	 TextView city_country_text_tv;
		       	 TextView company_text_tv;
	        }
	    }
	
	public void launchGoProDialog(){
		    	
		// With AppVar setting isSamsungAppStore to false, the else branch runs and starts the
		// go-pro intent for appPackageGoProName.
		if(this.appVar.isSamsungAppStore){
			DialogManager.launchSamsungDialog(
	    		ConnectionTrackerActivity.this, 
	    		"This feature is available only in Cnnection Tracker Pro"
	    	);
		}else{
			IntentManager.startGoProIntent(
				ConnectionTrackerActivity.this, 
				this.appVar.appPackageGoProName
			);
		}
		
	}

	/**
	 * An inner class, so it reads and changes the activity's lists and adapter directly.
	 */
	public class ConnectionTrackerActivityBroadcastReceiver extends BroadcastReceiver{
		/**
		 * The extra is read into latestConnectionsList before the action is checked. A missing
		 * extra yields null, and then connectionsList is left unchanged. On a match, clearing
		 * before addAll drops connections that are absent from the newest report.
		 */
		public void onReceive(Context context, Intent intent) {
			/** If BroadcastReceiver receives an Intent */
			if(intent != null){
				/** get The action name */
				String action = intent.getAction();
				/** get The extra from Intent */
				latestConnectionsList = intent.getStringArrayListExtra("EXTRA_CONNECTIONS_LIST");
				/** If the action is the connection update broadcast */
				/** And Connections List is Valid */
				/** And Latest Connections List is Valid */
				if(action.equalsIgnoreCase(BroadcastVar.CONNECTION_UPDATE_INTENT_SERVICE_BROADCAST) && connectionsList != null && latestConnectionsList != null){
					/** Synchronize the list update */
					synchronized (this){
						/** Clear The old connections List */
						connectionsList.clear();
						/** Add The Latest Connection List in to the connections List */
						connectionsList.addAll(latestConnectionsList);
					}
					/** If the Adapter is Valid */
					/** Notify The Adapter about data updates */
					if(customListAdapter != null){
						// The dialog's list uses this same adapter, so its rows refresh here too.
						customListAdapter.notifyDataSetChanged();
					}
				}
			}
		}	
	}
}
