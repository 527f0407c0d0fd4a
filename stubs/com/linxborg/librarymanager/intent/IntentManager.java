// Stand-in for the maker's shared library com.linxborg.librarymanager (not served by any
// registry): opens the store page of a package.
package com.linxborg.librarymanager.intent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentManager {

	public static void startGoProIntent(Context context, String packageName) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	}
}
