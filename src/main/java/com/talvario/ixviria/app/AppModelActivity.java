/*
 * A base activity that gives subclasses shared services. It fetches the Model from DwApplication
 * and reads preferences through AppPrefs. It can start Appsee tracking and sets a Crashlytics user
 * key when a profile is set. Sharing runs in three steps: takeViewScreenshot draws a view into a
 * bitmap, saveScreenshot writes that bitmap as a PNG under the cache "images" folder and returns a
 * FileProvider content URI, and share builds an ACTION_SEND chooser. The chooser carries the text
 * plus the image, or only plain text when saving failed.
 */
package com.talvario.ixviria.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.FileProvider;

import androidx.appcompat.app.AppCompatActivity;

import com.appsee.Appsee;
import com.talvario.ixviria.R;
import com.talvario.ixviria.util.LanguageUtils;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.types.Profile;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class AppModelActivity extends AppCompatActivity {
	public static final String TAG = "AppModelActivity";
	/**
	 * This class only reads this field and never assigns it. While it stays null, onResume skips
	 * the Crashlytics key.
	 */
	public Profile mProfile;
	public boolean mIsAppSeeEnabled = false;
	/**
	 * Preference key showing whether the user prefers miles.
	 * false (default) = kilometers; true = miles.
	 */
	public static final String PREF_SHOW_MILES = "show_miles_preference";

	public Model getModel() {
		return ((DwApplication)getApplication()).getModel();
	}

	/** whether the user display preference is for miles **/
	public boolean isMilesPreferred(){
		return AppPrefs.get().getBoolean(PREF_SHOW_MILES, false); //default to KM
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// AppPrefs is given this activity here in onCreate, ahead of the argument-less
		// AppPrefs.get() calls that isMilesPreferred and getSharedPreferences make.
		AppPrefs.get(this);

		// The assignment sits inside the condition, so it runs only when the resource flag is
		// true. With the flag false the field stays false; with the flag true it takes the
		// release-mode value, and Appsee starts only if that value is true.
		if (getResources().getBoolean(R.bool.enableAppseeTracking) && (mIsAppSeeEnabled = getModel().getConfiguration().isReleaseMode())) {
			CLog.v(TAG, "AppSee enabled");
			Appsee.start(getString(R.string.appsee_api_key));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		LanguageUtils.setLanguage(this, null);
		if (mProfile != null) {
			FirebaseCrashlytics.getInstance().setCustomKey("short_user_id", mProfile.shortUserId);
		}

	}

	public void setActionBarTitle(CharSequence charSequence) {
		getSupportActionBar().setTitle(charSequence);
	}

	public SharedPreferences getSharedPreferences() {
		return AppPrefs.get();
	}

	public Bitmap takeViewScreenshot(View v) {
		CLog.v(TAG, "Taking Screenshot");
		// The bitmap matches the view's current size, so the view must already be laid out. A
		// width or height of 0 makes createBitmap throw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}

	public Uri saveScreenshot(Bitmap bmp) {
		FileOutputStream out = null;
		File screenshotCacheFile;
		try {
			File imageCacheFolder = new File(getCacheDir(), "images");
			// The mkdirs result is ignored. If the folder already exists the call is harmless, and
			// a real failure shows up when the stream is opened below.
			imageCacheFolder.mkdirs();

			Calendar now = Calendar.getInstance();
			// The file name joins the current year, day, hour, minute and second with no
			// separators.
			screenshotCacheFile = new File(imageCacheFolder, "screenshot_"
					+ now.get(Calendar.YEAR)
					+ now.get(Calendar.DAY_OF_MONTH)
					+ now.get(Calendar.HOUR)
					+ now.get(Calendar.MINUTE)
					+ now.get(Calendar.SECOND)
					+ ".png");
			out = new FileOutputStream(screenshotCacheFile);

			// PNG is a lossless format, the compression factor (100) is ignored
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			CLog.e(TAG, e.toString());
			// Any exception while writing gives null, and share then falls back to a text-only
			// message.
			return null;
		} finally {
			CLog.v(TAG, "Screenshot saved");
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				CLog.e(TAG, e.toString());
			}
		}
		// This is reached only after the PNG is written. The authority must match a FileProvider
		// declared with the package name plus ".sharefileprovider", or getUriForFile throws.
		return FileProvider.getUriForFile(this, this.getPackageName() + ".sharefileprovider", screenshotCacheFile);
	}


	public void share(String intentTitle, String statsFrozenInGarbage, String shareHeader, Bitmap screenshot) {

		Uri screenShotUri = saveScreenshot(screenshot);
		Intent share = new Intent();
		share.setAction(Intent.ACTION_SEND);
		// The receiving app needs read permission on the content URI to open the attached
		// screenshot.
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.putExtra(Intent.EXTRA_TEXT, shareHeader + "\n" + statsFrozenInGarbage);
		if (screenShotUri != null) {
			// The MIME type comes from the provider, which resolves it from the ".png" file name.
			String type = getContentResolver().getType(screenShotUri);
			share.setType(type);
			share.putExtra(Intent.EXTRA_STREAM, screenShotUri);
		} else {
			share.setType("text/plain");
		}
		startActivity(Intent.createChooser(share, intentTitle));

	}
	public boolean isAppseeEnabled(){return mIsAppSeeEnabled;}
	public boolean isShareEnabled() {
		return getResources().getBoolean(R.bool.share_enabled);
	}
}
