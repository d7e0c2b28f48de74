/*
 * Backs up a newly seen package's APK, icon and a JSON description into a per-package folder, and
 * can notify about the result or about the app's eligibility to move to external storage.
 * handleApp reads the package into a DataApp and calls backupSingleApp, which prepares folders on
 * the calling thread and does the copying on a new thread. notify builds notifications from the
 * static context plus the mIntent and mIcon fields, which must be set before use. canBeMoved
 * returns 3 when the app could be moved, 2 when it is already external and 1 otherwise.
 */
package com.wellanix.libs.appmonster;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;

import com.wellanix.libs.appmonster.applist.DataApp;
import com.wellanix.libs.appmonster.utils.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public abstract class PackageAddedReceiver extends BroadcastReceiver implements
		IJSONUser {

	/**
	 * Base for notification ids; adding the current time gives notifications posted at different
	 * milliseconds different ids, so a new one does not replace an older one.
	 */
	private static int NOTIFY_ID = 1245;

	/**
	 * Incremented for every notification so each PendingIntent has its own request code and is not
	 * matched to an earlier one.
	 */
	private static int mReqCode = 1;

	/**
	 * Static, so it is shared by all instances and read by the backup thread; it must be set
	 * before handleApp runs.
	 */
	protected static Context mContext;

	protected Class<?> mIntent;

	protected int mIcon;

	/**
	 * Any failure, including an unknown package name, is caught and printed, so the caller gets no
	 * result and no notification.
	 */
	protected void handleApp(String packageName) {
		try {
			final PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					packageName, 0);
			final DataApp app = new DataApp();

			app.fFilePath = pi.applicationInfo.publicSourceDir;

			// Only apps whose public source path ends in .apk are handled; any other app is
			// skipped without notice.
			if (app.fFilePath != null && app.fFilePath.toLowerCase().endsWith(".apk")) {
				app.fLabel = pi.applicationInfo.loadLabel(mContext
						.getPackageManager());
				app.fPackageName = pi.packageName;
				app.fVersionCode = pi.versionCode;
				app.fVersionName = pi.versionName;
				app.fIcon = pi.applicationInfo.loadIcon(mContext
						.getPackageManager());
						
				final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				// Automatic backup is on unless the preference turns it off, while the move-to-SD
				// notice is off unless turned on.
				if (prefs.getBoolean("pref_auto_backup", true)) {
					backupSingleApp(app);
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && canBeMoved(mContext, app.fPackageName) == 3) {
				    if (prefs.getBoolean("pref_notify_app2sd", false)) {
				        notify(app, R.string.not_autoback_text_can2sd, true);
				    }
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * When intent is true the notification opens the app's details; otherwise it starts the
	 * mIntent activity in a new task.
	 */
	protected void notify(DataApp app, int content, boolean intent) {

		final NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		final long when = System.currentTimeMillis();

		final Intent intent_launch;
		if (intent) {
			intent_launch = app.getDetailsIntent();
		} else {
			intent_launch = new Intent();
			intent_launch.setClass(mContext, mIntent);
			intent_launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		final PendingIntent contentIntent = PendingIntent.getActivity(
				mContext, mReqCode++, intent_launch,
				PendingIntent.FLAG_ONE_SHOT);

		final Notification notification = new Notification.Builder(mContext)
				.setSmallIcon(mIcon)
				.setTicker(mContext.getResources().getText(R.string.not_autoback_ticker)
						+ " \"" + app.fLabel + "\"").setWhen(when)
				.setContentTitle(mContext.getResources().getText(R.string.not_autoback_title)
						+ " \"" + app.fLabel + "\"")
				.setContentText(mContext.getResources().getText(content))
				.setContentIntent(contentIntent).build();
		// Removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		final int nid = NOTIFY_ID
				+ (int) System.currentTimeMillis();
		nm.notify(nid, notification);
	}

	/**
	 * Writes icon.png and app.json into <backup path>/<package> and the APK into the revision
	 * folder beneath it, e.g. version code 42 is saved as 42.apk.
	 */
	private void backupSingleApp(final DataApp app) {
		final String appDirPath = AppMonster.getBackupPath(mContext) + "/" + app.fPackageName;
		final String appRevPath = appDirPath + AppMonster.DEFAULT_REV_FOLDER;
		final File appFile = new File(appRevPath + "/" + app.fVersionCode + ".apk");

		final File appDir = new File(appRevPath);
		// mkdirs also returns false when the folder already exists, so exists() is checked too and
		// only a real failure gives the negative notice.
		if (!appDir.mkdirs() && !appDir.exists()) {
			notify(app, R.string.not_autoback_text_nega, false);
		} else {
			try {
				// createNewFile leaves an existing .nomedia file as it is.
				final File nomedia = new File(AppMonster.getBackupPath(mContext) + "/.nomedia");
				nomedia.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

			final File appFileR = new File(appRevPath + "/" + app.fVersionCode + ".r.apk");

			// If this version is already saved, plain or as .r.apk (e.g. 42.apk or 42.r.apk),
			// nothing more is done and no notice is posted.
			if (appFile.exists() || appFileR.exists()) {
				return;
			}

			// Preferences are read here and captured as finals for the worker thread; the version
			// limit is stored as a string and parsed.
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			final boolean cleanUp = prefs.getBoolean("pref_cleanup_versions", false);
			final int maxVer = Integer.valueOf(prefs.getString("pref_max_versions", "0"));
			final boolean osBackup = prefs.getBoolean("pref_os_backup", false);

			// All file copying and writing runs on a new thread, off the thread that called
			// handleApp.
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The optional extra copy uses the name from createFileName and is skipped
					// when a file of that name already exists.
					if (osBackup) {
						new File(AppMonster.getOSBackupPath(mContext)).mkdirs();
						final String fn = AppMonster.createFileName(app);
						final File fileToSave = new File(AppMonster.getOSBackupPath(mContext) + "/" + fn + ".apk");
			        	if (!FileUtils.isFilenameExists(fileToSave)) {
			        		FileUtils.copyFile(new File(app.fFilePath),	fileToSave);
			        	}
					}

					// Counts the three steps: icon, APK and JSON; only 3 counts as a successful
					// backup.
					int success = 0;
					final File iconFile = new File(appDirPath + "/icon.png");
					FileOutputStream fos = null;

					try {
						fos = new FileOutputStream(iconFile);
			            ((BitmapDrawable) app.fIcon).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, fos);
						try {
							fos.flush();
							fos.close();
							success++;
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					} catch (ClassCastException e1) {
						// An icon that is not a bitmap is not written, and the backup counts as failed.
						e1.printStackTrace();
						// The cast happens after the stream is opened, so fos is not null here.
						try {
							fos.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// The cleanUp flag and maxVer limit are passed through to FileUtils.backupApp.
					if (FileUtils.backupApp(app,
							appFile, cleanUp, maxVer)) {
						success++;
					}
		        	
		        	final StringBuilder sb = new StringBuilder();
		        	final JSONObject appObj = new JSONObject();
		        	
		        	try {
		        		appObj.put(PARAM_APP_LABEL, app.fLabel);
		        		appObj.put(PARAM_URL, app.getMarketURIString());
		        		appObj.put(PARAM_DATE, System.currentTimeMillis());
		        		appObj.put(PARAM_ONLY_MARKET, app.fProtected);
		        		
		        		Writer writer = null;
		        		try {
		        			sb.setLength(0);
		        			sb.append(appDirPath).append("/app.json");
		        			writer = new OutputStreamWriter(new FileOutputStream(sb.toString()));
		        			// toString(1) writes the JSON indented by one space per level.
		        			writer.write(appObj.toString(1));
		        			success++;
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        		} finally {
		        			if (writer != null) {
		        				try {
		        					writer.flush();
		        					writer.close();
		        				} catch (IOException e) {
		        					e.printStackTrace();
		        				}
		        			}
		        		}
		        	} catch (JSONException e) {
		        		e.printStackTrace();
		        	}
		        	
					final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		        	final boolean notify = prefs.getBoolean("pref_notify_backup_succes", false);
		        	if(notify) {
		        		// E.g. an icon that is not a bitmap leaves success at 2, so the negative
		        		// text is shown.
		        		if(success == 3) {
							PackageAddedReceiver.this.notify(app,	R.string.not_autoback_text_posi, false);
						} else {
							PackageAddedReceiver.this.notify(app,	R.string.not_autoback_text_nega,	false);
						}
		        	}
				}
			}).start();
		}
	}

	/**
	 * An unknown package gives 1, the same value as an app that must stay internal.
	 */
	public static int canBeMoved(Context context, String packageName) {
		final PackageManager pm = context.getPackageManager();
		ApplicationInfo ai;
		try {
			ai = pm.getApplicationInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		}

		/* FLAG_EXTERNAL_STORAGE present in AndroidManifest.xml */
		if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
			return 2;
		}

		/* FLAG_EXTERNAL_STORAGE not present nor true and FLAG_FORWARD_LOCK is not present nor true*/
		if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == 0 && (ai.flags & 0x100000) == 0) {
			final Context packageContext;
			try {
				packageContext = context.createPackageContext(packageName, 0);				
				// Reads the other package's compiled manifest through a context created for that
				// package.
				XmlResourceParser xr = packageContext.getAssets().openXmlResourceParser("AndroidManifest.xml");
				String value = "";
				int eventType;
				try {
					eventType = xr.getEventType();
	
					while (eventType != XmlResourceParser.END_DOCUMENT) {
						if (eventType == XmlResourceParser.START_TAG) {							
							// Only the first manifest start tag is examined; the loop ends after
							// it, and the attribute search stops at the first installLocation.
							if (xr.getName().matches("manifest")) {
								for(int i = 0; i < xr.getAttributeCount(); i++ ) {
									if (xr.getAttributeName(i).matches("installLocation")) {
										value = xr.getAttributeValue(i);
										break;
									}
								}
								break;
							}								
						}
						eventType = xr.nextToken();
					}
					
					/* 0 == auto, 1 == internalOnly, 2 == preferExternal */
					int iLoc = -1;
					try {
						// When the attribute is absent, value stays empty, parsing fails and iLoc
						// stays -1, which gives 1.
						iLoc = Integer.parseInt(value);
					} catch (NumberFormatException e) {
					}
					
					switch (iLoc) {
						/* app. install location is auto */
						case 0:
							return 3;
						/* app. install location is preferExternal */
						case 2:
							return 3;
						/* -1 == no entry
						 *  1 == internalOnly
						 * app. install location not listed (same as internalOnly)
						 */ 
						case -1:
						case 1:
						default:
							return 1;
					}
				} catch (IOException e) {
					return 1;
				} catch (XmlPullParserException e) {
					return 1;
				} finally {
					// Runs on every exit from the try, including the returns inside the switch, so
					// the parser is always closed.
					xr.close();
				}				
			} catch (PackageManager.NameNotFoundException e) {
				return 1;
			} catch (IOException e) {
				return 1;
			}
		}

		return 1;
	}
}
