// Stand-in for the maker's shared library com.linxborg.librarymanager (not served by any
// registry): the Activity both screens extend. Ads are not rebuilt: addAdView puts a plain
// placeholder in the ad slot and removeAdView takes it out.
package com.linxborg.librarymanager;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActivityBaseF extends Activity {

	public BaseAppVar baseAppVar;

	public boolean menuEnabled = true;

	private TextView adPlaceholder;

	public void setBaseAppVar(BaseAppVar baseAppVar) {
		this.baseAppVar = baseAppVar;
	}

	public void addAdView(LinearLayout adslot) {
		if (adPlaceholder == null) {
			adPlaceholder = new TextView(this);
			adPlaceholder.setText("Ad");
		}
		if (adPlaceholder.getParent() == null) {
			adslot.addView(adPlaceholder);
		}
	}

	public void removeAdView(LinearLayout adslot) {
		adslot.removeView(adPlaceholder);
	}
}
