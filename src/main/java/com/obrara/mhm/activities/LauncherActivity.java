/*
 * Receives a shared image as an EXTRA_STREAM Uri and passes it to this app's launch activity. It
 * scans the running tasks for one whose base activity belongs to this package. It always starts
 * the launch intent with the Uri under the "ImageUri" extra, and when such a task exists it also
 * sends a "<package>.import" broadcast carrying the same Uri. It finishes itself on every path,
 * showing a toast when the Uri is missing or cannot be read.
 */
package com.obrara.mhm.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.obrara.mhm.R;
import com.obrara.mhm.log.SmartLog;
import com.obrara.mhm.view.ToastManager;

import java.util.Iterator;
import java.util.List;

public class LauncherActivity extends Activity {
	private static final String TAG = LauncherActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		Uri imageUri = null;
		try {
			// A bad parcel in the extras throws here; that case shows the same toast as a missing
			// Uri and stops at once.
			imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		} catch (Exception e) {
			ToastManager.show(getApplicationContext(), R.string.can_not_parse_this_format, Toast.LENGTH_LONG);
			finish();
			return;
		}
		
		if (imageUri != null) {
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Asks for up to Integer.MAX_VALUE tasks; the first one whose base activity's package
			// matches this package ends the search.
			List<RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
			boolean running = false;
			String packageName = getPackageName();
			Iterator<RunningTaskInfo> iterator = taskInfo.iterator();
			while(iterator.hasNext()){
				RunningTaskInfo info = iterator.next();
				SmartLog.i(TAG, info.baseActivity.getPackageName());
				if(info.baseActivity.getPackageName().equalsIgnoreCase(packageName)){
					running = true;
					break;
				}
			}
			
			PackageManager pm = getPackageManager();
			Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
			launchIntent.setAction(Intent.ACTION_MAIN);
			launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			// setFlags replaces any flags the launch intent carried, leaving only NEW_TASK.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.putExtra("ImageUri", imageUri);
			startActivity(launchIntent);
			
			if(!running){
				SmartLog.i(TAG, "!!!!!!!!!!!!!!!!!!!!!!");
			} else {
				SmartLog.i(TAG, "Magic hour is running");
				// The action is the package name with ".import" appended, so for package p it is
				// "p.import"; the extra key matches the launch intent's.
				Intent broadcast = new Intent(getPackageName() + ".import");
				broadcast.putExtra("ImageUri", imageUri);
				sendBroadcast(broadcast);
			}
			finish();
			return;
			
		}
		else{
			ToastManager.show(getApplicationContext(), R.string.can_not_parse_this_format, Toast.LENGTH_LONG);
		}
		finish();
	}
}
