/*
 * The credits screen shows the app's name and version, then moves the text upward in an endless
 * animation.
 */
package com.obrara.mhm.starwars;

import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.obrara.mhm.R;
import com.obrara.mhm.activities.BaseActivity;

/**
 * The credits screen: the app's name and version crawl up the screen until Back closes it.
 */
public class StarWarsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.starwars_layout);

		String version = "";
		// If the package lookup fails, the version stays empty and only the name is shown.
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		TextView text = (TextView) findViewById(R.id.TextView);
		text.setText(getString(R.string.app_name) + "\n" + version);

		// x stays fixed while y goes from one parent height below (1) to one above (-1), so the
		// text enters from the bottom and leaves at the top.
		Animation crawl = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, -1);
		// Each pass takes 15 seconds and then starts over.
		crawl.setDuration(15000);
		crawl.setRepeatCount(Animation.INFINITE);
		text.startAnimation(crawl);
	}
}
