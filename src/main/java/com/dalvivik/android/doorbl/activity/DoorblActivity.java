/*
 * Main screen: a ViewPager of three or four tabs linked to a tab indicator, plus an options menu
 * for settings, NFC writing and sign-out. onCreate builds the pager, then checks push
 * registration, copies the bundled doorbell sounds on a background thread, and may load an ad.
 * shouldDisplayWelcomeTab sets both the tab count and the position mapping that the adapter uses.
 * AppSettings is the shared state: it holds the run count for ads, the registration upload flag
 * and the default notification sound.
 */
package com.dalvivik.android.doorbl.activity;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;
import com.dalvivik.android.doorbl.Constants;
import com.dalvivik.android.doorbl.R;
import com.dalvivik.android.doorbl.data.DataCallback;
import com.dalvivik.android.doorbl.data.DataManager;
import com.dalvivik.android.doorbl.fragment.AlertsFragment;
import com.dalvivik.android.doorbl.fragment.MessagesFragment;
import com.dalvivik.android.doorbl.fragment.RingDoorbellFragment;
import com.dalvivik.android.doorbl.fragment.WelcomeFragment;
import com.dalvivik.android.doorbl.model.Alert;
import com.dalvivik.android.doorbl.settings.AppSettings;
import com.dalvivik.android.util.Logger;
import com.dalvivik.android.util.Toaster;
import com.dalvivik.util.StringUtil;
import com.viewpagerindicator.TabPageIndicator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DoorblActivity extends SherlockFragmentActivity {
	private static final Logger logger = Logger.getLogger(DoorblActivity.class.getSimpleName(), Constants.LOG_LEVEL);

	protected AppSettings appSettings;
	/**
	 * When true, a Welcome tab is added at position 0. It is saved under the key
	 * "shouldDisplayWelcomTab" in onSaveInstanceState.
	 */
	protected boolean shouldDisplayWelcomeTab;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_doorbl);
		
		this.appSettings = AppSettings.getInstance(this.getApplicationContext());
		// Read once per creation. getCount, getItem and getPageTitle all depend on it, so it must
		// not change while the adapter lives. A recreated activity keeps its own value, since the
		// framework gives back the pages by position.
		this.shouldDisplayWelcomeTab = savedInstanceState != null ? savedInstanceState.getBoolean("shouldDisplayWelcomTab")
				: appSettings.shouldDisplayWelcomeTab();
		
		ViewPager viewPager = (ViewPager)findViewById(R.id.viewPager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public int getCount() {
				int numberOfFragments = 0;
				
				if (shouldDisplayWelcomeTab) {
					numberOfFragments++;
				}
				
				// Three tabs are always present, so the count is 4 with the Welcome tab and 3
				// without it.
				numberOfFragments += 3;
				
				return numberOfFragments;
			}
			
			@Override
			public Fragment getItem(int index) {
				logger.debug("getItem(" + index + ")");
				Fragment fragment = null;
				
				// Without the Welcome tab, positions are shifted up by one so the switch can
				// always use four-tab numbering. For example, position 0 becomes 1 and returns
				// MessagesFragment.
				if (!shouldDisplayWelcomeTab) {
					index++;
				}

				switch (index) {
					case 0:
						fragment = new WelcomeFragment();
						break;
					case 1:
						fragment = new MessagesFragment();
						break;
					case 2:
						fragment = new AlertsFragment();
						break;
					case 3:
						fragment = new RingDoorbellFragment();
						break;
				}
				return fragment;
			}

			public CharSequence getPageTitle(int index) { 
				logger.debug("getPageTitle(" + index + ")");
				String title = null;
				
				// Uses the same shift as getItem so each title matches its fragment. For example,
				// position 2 without Welcome becomes 3, which is "Ring doorbell".
				if (!shouldDisplayWelcomeTab) {
					index++;
				}

				switch (index) {
					case 0:
						title = "Welcome";
						break;
					case 1:
						title = "Messages";
						break;
					case 2:
						title = "Notifications";
						break;
					case 3:
						title = "Ring doorbell";
						break;
				}
				
				return title;
			} 
		});

		TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.tabPageIndicator);
		// setViewPager relies on the pager already having its adapter, so this call comes after
		// setAdapter.
		indicator.setViewPager(viewPager);
		
		// Only onPageSelected does anything here, and it just logs the position. The other two
		// callbacks are empty.
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		    @Override
		    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		    }

		    @Override
		    public void onPageSelected(int pos) {
				logger.debug("onPageSelected(" + pos + ")");
		    }

		    @Override
		    public void onPageScrollStateChanged(int state) {}
		});
		
		// The registration check runs on the UI thread. Ringtone copying starts its own thread, so
		// onCreate does not wait for file I/O.
		ensureCloudMessagingIsSetUp();
		ensureRingtonesAreAvailable();
		
		loadAd();
	}
	
	protected void ensureRingtonesAreAvailable() {
		// Copies files off the UI thread. When it finishes, it writes the default sound into
		// appSettings from this thread.
		new Thread() {
			public void run() {
				File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
				path.mkdirs();
				
				// rawResources and filenames are parallel arrays: rawResources[i] is written to
				// filenames[i]. They must keep the same order and length.
				final int[] rawResources = new int[] {
						R.raw.doorbell1,
						R.raw.doorbell2,
						R.raw.doorbell3,
						R.raw.knock1
				};
				
				final String[] filenames = new String[] {
						"doorbell1.mp3",
						"doorbell2.mp3",
						"doorbell3.mp3",
						"knock1.mp3"
				};
				
				// Collects only the files copied during this run. These are used for the media
				// scan and for choosing the default sound.
				List<String> fileNames = new ArrayList<String>();
				
				InputStream is = null;
				OutputStream os = null;
				
				for (int i = 0; i < filenames.length; i++) {
					File file = new File(path, filenames[i]);
					// Files that already exist are left alone, so a copy only happens on first run
					// or after a file was deleted.
					if (!file.exists()) {
						try {
							is = getResources().openRawResource(rawResources[i]);
							os = new FileOutputStream(file);
							
							byte[] data = new byte[is.available()];
							is.read(data);
							os.write(data);

							fileNames.add(file.toString());
							
							logger.info("Copied sound file #" + i + " to [" + file.getAbsolutePath() + "].");
						} catch (FileNotFoundException e) {
							logger.error("Got FileNotFoundException while trying to write to file [" + file.getAbsolutePath() + "]. Ignoring error. Continuing to next file.");
						} catch (IOException e) {
							logger.error("Got IOException while trying to copy file sound file to [" + file.getAbsolutePath() + "]. Ignoring error. Continuing to next file.");
						} finally {
							// Both streams are closed in finally for every attempted file, whether
							// the copy succeeded or not.
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
									// Silently ignored.
								}
							}
							if (os != null) {
								try {
									os.close();
								} catch (IOException e) {
									// Silently ignored.
								}
							}
						}
					}
					else {
						logger.debug("File [" + filenames[i] + "] already exists.");
					}
				}
				
				// If we've copied some files, we'll scan them.
				if (!fileNames.isEmpty()) {
					// scanFile adds the newly written files to the media store.
					MediaScannerConnection.scanFile(getApplicationContext(), 
							fileNames.toArray(new String[fileNames.size()]), null, null);
					
					// Sets default notification sound to the first of
					// the files. Just a friendly way to set a default.
					appSettings.setDefaultNotificationSound(fileNames.get(0));
					// The default is the first file copied in this run, not always doorbell1.mp3.
					// For example, if doorbell1.mp3 already existed and doorbell2.mp3 was copied,
					// the default becomes the doorbell2.mp3 path.
					logger.info("Set default notification sound to [" + fileNames.get(0) + "].");
				} 
				else if (appSettings.getNotificationSound() == null) {
					// When nothing was copied and no sound is set yet, the default is pointed at
					// doorbell1.mp3 in the notifications directory.
					appSettings.setDefaultNotificationSound(new File(path, filenames[0]).toString());
				}
			}
		}.start();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the value that onCreate reads back when savedInstanceState is not null.
		outState.putBoolean("shouldDisplayWelcomTab", shouldDisplayWelcomeTab);
	}

	@Override
	protected void onStart() {
		super.onStart();
		logger.debug("onStart()");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		logger.debug("onResume()");
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		logger.debug("onNewIntent()");
		// setIntent makes later getIntent calls return this intent instead of the one that first
		// started the activity.
		setIntent(intent);
   }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		logger.debug("onCreateOptionsMenu()");
        getSupportMenuInflater().inflate(R.menu.activity_doorbl, menu);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Items not matched below return false, which lets the framework handle them.
		boolean handled = true;
		
		switch (item.getItemId()) {
			case R.id.menu_settings:
				startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
				break;
			case R.id.menu_nfc_writer:
				startActivity(new Intent(getApplicationContext(), NfcWriterActivity.class));
				break;
			case R.id.menu_sign_out:
				appSettings.signOut();
				startActivity(new Intent(getApplicationContext(), StartActivity.class));
				// finish removes this screen, so pressing Back from StartActivity does not return
				// to it after sign-out.
				finish();
				break;
			default:
				handled = false;
				break;
		}
		
		return handled;
	}
	
	protected void ensureCloudMessagingIsSetUp() {
		String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
		// A null or empty id means the device is not registered yet. register() returns before its
		// result arrives through GCMIntentService.onRegistered, which leaves the upload flag
		// false. The alert is then created on a later onCreate, when this else branch runs.
		if (regId == null || "".equals(regId)) {
			GCMRegistrar.register(getApplicationContext(), getString(R.string.gcm_sender_id));
		} 
		else {
			logger.debug("Already registered.");
			
			// Once the server has accepted an alert, this flag stops a new one from being created
			// on every start.
			if (!appSettings.isRegistrationIdUploaded()) {
				final Alert alert = new Alert();
				alert.setAlertType(2);
				alert.setGcmRegistrationId(regId);
				alert.setActive(true);
				alert.setDeviceName(getDeviceName());
				
				DataManager dm = DataManager.getInstance(getApplicationContext());
				dm.createAlert(alert, new DataCallback<Alert>() {

					// On error the upload flag stays false, so the next onCreate tries the upload
					// again.
					@Override
					public void onError(Integer... errorCodes) {
						logger.debug("Failed to create alert [" + alert + "]. Error code [" + errorCodes + "].");
					}

					@Override
					public void onSuccess(Alert result) {
						logger.debug("Alert [" + alert + "] was created.");
						appSettings.setRegistrationIdUploaded(true);
					}
					
					@Override
					public void onReauthenticate() {
						// Clears the login and setup-wizard flags, opens LoginStep1Activity and
						// closes this screen, so the user has to log in again.
						appSettings.setHasUserLogin(false);
						appSettings.setRunSetupWizard(false);
						startActivity(new Intent(getApplicationContext(), LoginStep1Activity.class));
						DoorblActivity.this.finish();

						Toaster.toastLong(getApplicationContext(), "You have to reauthenticate.");
					}
				});
			}
		}
	}
	
	/**
	 * Builds a readable device name from the manufacturer and model.
	 */
	public static String getDeviceName() {
	  String manufacturer = StringUtil.trim(Build.MANUFACTURER);
	  String model = StringUtil.trim(Build.MODEL);
	  // If the model already starts with the manufacturer, the manufacturer is blanked to avoid
	  // repeating it. For example, "zte" with model "zte x1" gives "zte x1". The check is
	  // case-sensitive. Otherwise, listed lowercase makers are capitalized, so "zte" with model
	  // "x1" gives "ZTE x1".
	  if (model != null && manufacturer != null && model.startsWith(manufacturer)) {
	    manufacturer = "";
	  } else if ("asus".equals(manufacturer)) {
		manufacturer = "Asus";
	  } else if ("samsung".equals(manufacturer)) {
		manufacturer = "Samsung";
	  } else if ("SAMSUNG".equals(manufacturer)) {
		manufacturer = "Samsung";
	  } else if ("logitech".equals(manufacturer)) {
		manufacturer = "Logitech";
	  } else if ("motorola".equals(manufacturer)) {
		manufacturer = "Motorola";
	  }else if ("zte".equals(manufacturer)) {
		manufacturer = "ZTE";
	  } else if ("meizu".equals(manufacturer)) {
		manufacturer = "Meizu";
	  }else if ("huawei".equals(manufacturer)) {
		manufacturer = "Huawei";
	  } else if ("kyocera".equals(manufacturer)) {
		manufacturer = "Kyocera";
	  } else if ("archos".equals(manufacturer)) {
		manufacturer = "Archos";
	  } else if ("android".equals(manufacturer)) {
		manufacturer = "Android";
	  }
	  
	  // With a maker and a model, both are joined by a space. With only a maker, the maker is
	  // returned, and with only a model, the model is returned. When both are empty, the result is
	  // "Android" plus the release version.
	  if (!StringUtil.isEmpty(manufacturer)) {
		  if (!StringUtil.isEmpty(model)) {
			  return manufacturer + " " + model;
		  }
		  else {
			  return manufacturer;
		  }
	  } 
	  else {
		  if (StringUtil.isEmpty(model)) {
			  return "Android " + Build.VERSION.RELEASE;
		  }
		  else {
			  return model;
		  }
	  }
	}
	
	protected void loadAd() {
		if (shouldDisplayAd()) {
		
			AdView adView = (AdView)findViewById(R.id.adView);
			// The ad view is made visible only when an ad is requested. Otherwise it keeps
			// whatever visibility the layout gives it.
			adView.setVisibility(View.VISIBLE);
			
			AdRequest req = new AdRequest();
			adView.loadAd(req);
		}
	}
	
	protected boolean shouldDisplayAd() {
		// Counts of 0, 1 and 2 are incremented and return false, so the first three onCreate calls
		// show no ad, and an ad loads from the fourth call on. Once the count reaches 3 it stops
		// growing, and activity recreation also counts as a run.
		if (appSettings.getNumberOfRuns() < 3) {
			appSettings.incNumberOfRuns();
			return false;
		}
		else {
			return true;
		}
	}
}
