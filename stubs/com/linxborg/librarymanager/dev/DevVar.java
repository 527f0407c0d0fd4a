// Stand-in for the maker's shared library com.linxborg.librarymanager (not served by any
// registry): the developer ids that an app's AppVar picks from.
package com.linxborg.librarymanager.dev;

public class DevVar {

	public static final int DEV_INT_B = 2;

	public static String getDevNameB() {
		return "B";
	}
}
