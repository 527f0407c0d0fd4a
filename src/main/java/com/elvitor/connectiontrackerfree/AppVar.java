/*
 * Sets this app's identity, store, developer and ad values on the fields inherited from
 * BaseAppVar. Both constructors call init, and the no-argument one uses "MainActivity" as the
 * activity name.
 */
package com.elvitor.connectiontrackerfree;

import com.google.android.gms.ads.AdSize;
import com.linxborg.librarymanager.BaseAppVar;
import com.linxborg.librarymanager.dev.DevVar;

public class AppVar extends BaseAppVar{
	
	public AppVar(){
		init("MainActivity");
	}
	
	public AppVar(String getActivityName){
		init(getActivityName);
	}
	
	public void init(String getActivityName){
		
		appName = "ConnectionTracker";
		versionCode = 33;
		versionName = "1.1.8";
		
		appstore = "AndroidMarket";	
		date = "08Feb2013Sat0645";
		
		// Concatenates the fields set just above, so with versionCode 33 and appstore
		// "AndroidMarket" the value starts "VC33AndroidMarket" and ends with the date string.
		appReleaseDate = "VC"+versionCode+appstore+date;
		
		appPackageName = "com.elvitor.connectiontrackerfree";
		appPackageGoProName = "com.elvitor.connectiontrackerpro";
		
		isSamsungAppStore = false;
		isSlideMeAppStore = false;
		
		appDevInt = DevVar.DEV_INT_B;
		appDevName = DevVar.getDevNameB();
		
		adNetId0 = "YOUR_AD_NETWORK_ID_0";
		adNetId1 = "YOUR_AD_NETWORK_ID_1";

		appNameTag = "ct";
		// This runs after the DevVar assignment above, so "sampledev" is the value appDevName
		// holds once init returns.
		appDevName = "sampledev";
		
		admobAdsize = AdSize.SMART_BANNER;
		
		activityName = getActivityName;
		
		appNameWithSpace = "Connection Tracker";
	}
}
