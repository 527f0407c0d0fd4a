// Stand-in for the maker's shared library com.linxborg.librarymanager (not served by any
// registry): the app description that each app's AppVar fills in.
package com.linxborg.librarymanager;

import com.google.android.gms.ads.AdSize;

public class BaseAppVar {

	public String appName, versionName, appstore, date, appReleaseDate, appPackageName,
			appPackageGoProName, appDevName, adNetId0, adNetId1, appNameTag, activityName,
			appNameWithSpace;

	public int versionCode, appDevInt;

	public boolean isSamsungAppStore, isSlideMeAppStore;

	public AdSize admobAdsize;
}
