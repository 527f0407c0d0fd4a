// Stand-in for the maker's shared library com.linxborg.librarymanager (not served by any
// registry): a dialog that shows the given message.
package com.linxborg.librarymanager.dialog;

import android.app.AlertDialog;
import android.content.Context;

public class DialogManager {

	public static void launchSamsungDialog(Context context, String message) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton("OK", null).show();
	}
}
