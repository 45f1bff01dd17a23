/*
 * Lists installed apps that have a data directory and, when root and busybox are both present,
 * opens ShowFilesActivity for the tapped app. onCreate sets up the ad SDKs unless Prefs.proEnabled
 * is set, then runs a BackgroundTask that gathers and sorts the apps, checks root and busybox, and
 * on the UI thread installs the layout, adapter and click listener. onFinished then shows the
 * license, rate or pro dialog, or builds and shows the busybox or no-root dialog. List clicks, the
 * options menu and key handling read the shared flags, dialogs, appList and adapter that this
 * sequence fills in.
 */
package com.melvofen.luckyapps.activities;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.appflood.AppFlood;
import com.melvofen.luckyapps.AdManager;
import com.melvofen.luckyapps.AppItem;
import com.melvofen.luckyapps.FileUtils;
import com.melvofen.luckyapps.GameListAdapter;
import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.ShellCommands;
import com.melvofen.luckyapps.general.Log;
import com.melvofen.luckyapps.general.Prefs;
import com.melvofen.luckyapps.general.gui.BackgroundTask;
import com.melvofen.luckyapps.general.dialogs.AboutDialog;
import com.melvofen.luckyapps.general.dialogs.LicenseDialog;
import com.melvofen.luckyapps.general.dialogs.ProDialog;
import com.melvofen.luckyapps.general.dialogs.RateDialog;
import com.melvofen.luckyapps.general.intents.ContactIntent;
import com.melvofen.luckyapps.general.intents.RateIntent;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;
import com.stericson.RootTools.RootTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Queue;

public class StartActivity extends SherlockActivity {
	
	/**
	 * Created on the UI thread in onCreate; onReceiveAd reads the received ads back through this
	 * field.
	 */
	private StartAppNativeAd nativeAd;
	private GameListAdapter adapter;
	/**
	 * Backing list of the adapter. The promoted item can reach index 0 before or after the apps
	 * are appended, so both paths write here.
	 */
	private ArrayList<AppItem> appList;
	/**
	 * Kept from onCreateOptionsMenu so onKeyUp can trigger menu items; null until the menu is
	 * first created.
	 */
	private Menu optionsMenu;
	/**
	 * Set by the background task before the list and menu are built; false means either no root or
	 * a check that has not run yet.
	 */
	private boolean rooted = false;
	private boolean busyboxInstalled = false;
	/**
	 * Built only in onFinished when root is missing, then shown again from list clicks and the
	 * rate menu item.
	 */
	private AlertDialog rootErrorDialog = null;
	/**
	 * Built only in onFinished when root is present but busybox is not.
	 */
	private AlertDialog busyboxDialog = null;
	
	private MenuItem moreAppsItem = null;
	/**
	 * Stays null until ads arrive; non-null makes onCreateOptionsMenu fill the more-apps submenu.
	 */
	private ArrayList<NativeAdDetails> nativeAds = null;
	
	/**
	 * True only when AppFlood was initialised; each progress step of the background task then
	 * pauses 550 ms.
	 */
	private boolean appFloodEnabled = false;

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Prefs must be initialised before proEnabled is read here and in the later callbacks.
		Prefs.init(PreferenceManager.getDefaultSharedPreferences(this));		
		appList = new ArrayList<AppItem>();
		
		// With pro enabled both ad SDKs are skipped, so nativeAd stays null and nativeAds is never
		// filled.
		if(!Prefs.proEnabled) {
			// AppFlood is set up only with an active connection, while StartApp below is
			// initialised either way.
			if(isNetworkAvailable()) {
				AppFlood.initialize(this,"YOUR_APPFLOOD_APP_KEY","YOUR_APPFLOOD_SECRET_KEY",257, Color.argb(150, 0, 0, 0), Color.argb(150, 0, 0, 0), Color.argb(1, 0, 0, 0));				
				appFloodEnabled = true;
			}

			StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", true);
			// Requests seven native ads whose 72x72 images are downloaded automatically;
			// onCreateOptionsMenu turns those bitmaps into menu icons.
			final NativeAdPreferences nativePrefs = new NativeAdPreferences()
				.setAdsNumber(7)
				.setAutoBitmapDownload(true)
				.setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE72X72);
			
			final AdEventListener adListener = new AdEventListener() {
				@Override
				public void onReceiveAd(Ad ad) {
					nativeAds = nativeAd.getNativeAds();					
					// Reruns onCreateOptionsMenu so the newly received ads appear in the more-apps
					// submenu.
					supportInvalidateOptionsMenu();					
					
					// The title is wrapped in bold HTML; list clicks still recognise the item
					// because they only check that the title contains the same string.
					AppItem item = new AppItem(
							getResources().getDrawable(R.drawable.ic_santa),
							"<b>" + getString(R.string.santa) + "</b>", 
							getString(R.string.santa_description));					
					// The promoted item always goes to index 0 and is highlighted. If the list has
					// not been built yet, the adapter picks it up from appList later, ahead of the
					// apps. Otherwise it is also inserted into the adapter.
					appList.add(0, item);						
					
					item.setHighlighted(true);
					
					if(adapter != null) {	
						adapter.insertItem(0, item);
						adapter.notifyDataSetChanged();
					}
				}

				@Override
				public void onFailedToReceiveAd(Ad ad) {

				}
			};
			
			// The native ad loader is created and started on the UI thread.
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					nativeAd = new StartAppNativeAd(StartActivity.this);
					nativeAd.loadAd(nativePrefs, adListener);					
				}
			});
			
		}
		
		// doWork posts every view change back through runOnUiThread, and onFinished picks the
		// dialogs once the checks are done.
		new BackgroundTask(StartActivity.this, R.string.please_wait) {			
				@Override
				public void doWork() {								
					showMessage(R.string.spinner_app_info);	
					// Each of the three steps pauses 550 ms when AppFlood is enabled, adding about
					// 1.65 s in total.
					if(appFloodEnabled) {
						try {
							Thread.sleep(550);
						} catch(InterruptedException e) {}	
					}					
					
					PackageManager packageManager = getPackageManager();
					// The apps join appList on the UI thread, where the promoted item is added too
					final List<AppItem> apps = new ArrayList<AppItem>();
					List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
					for(ApplicationInfo packageInfo : packages) {
						// Skips this app and any other package whose name starts with the same
						// prefix.
						if(packageInfo.packageName.startsWith("com.melvofen.luckyapps")) {
							continue;
						}						
						// Only apps whose data directory exists are listed; the package name
						// travels as the item description and is later passed on as the package
						// extra.
						File f = new File(packageInfo.dataDir);						
						if(f.isDirectory()) {
							apps.add(new AppItem(
									packageInfo.loadIcon(packageManager),
									packageInfo.loadLabel(packageManager).toString(), 
									packageInfo.packageName));
						}						
					}				
					
					
					// Sorts case-insensitively by title, so "alpha" comes before "Beta"; a title
					// equal to the new_games string is moved to the front.
					Collections.sort(apps, new Comparator<AppItem>(){
						public int compare(AppItem item1, AppItem item2) {
							return compareItems(item1, item2); 
					}
					
					public int compareItems(AppItem app1, AppItem app2) {
						if(app1.getTitle().equals(getString(R.string.new_games))) {
							return -1;
						}						
						if(app2.getTitle().equals(getString(R.string.new_games))) {
							return 1;
						}											
						
						return app1.getTitle().toLowerCase().compareTo(app2.getTitle().toLowerCase());
					}
								
				});
					
				showMessage(R.string.spinner_check_root);
				if(appFloodEnabled) {
					try {
						Thread.sleep(550);
					} catch(InterruptedException e) {}	
				}
				
				// Busybox is probed only when root is available, so busyboxInstalled stays false
				// on unrooted devices.
				rooted =  ShellCommands.checkRoot();
				if (rooted) {
					busyboxInstalled = RootTools.isBusyboxAvailable();
				}
				
				showMessage(R.string.spinner_prepare);
				if(appFloodEnabled) {
					try {
						Thread.sleep(550);
					} catch(InterruptedException e) {}	
				}

							
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
					
					// The layout is set only at this point, after loading, so the findViewById
					// calls below depend on it.
					setContentView(R.layout.activity_start);					
					
					if(!Prefs.proEnabled) {
						StartAppAd.showSlider(StartActivity.this);
					}
			
					getSupportActionBar().setSubtitle(R.string.subtitle);
					
					if(Prefs.proEnabled) {
						getSupportActionBar().setTitle(R.string.app_name_short);
						getSupportActionBar().setSubtitle(R.string.pro_version);
					}
					
					// Rebuilds the menu now that rooted and busyboxInstalled are known, so the
					// rate item gets the matching title.
					supportInvalidateOptionsMenu();					
					
					// Appended after any promoted item already at index 0, so that item stays
					// first.
					appList.addAll(apps);
					adapter = new GameListAdapter(StartActivity.this, R.layout.list_row, appList);
					((ListView) findViewById(R.id.customList)).setAdapter(adapter);
					((ListView) findViewById(R.id.customList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							// The promoted item is matched by its title and opens a store rating
							// page instead of the file browser.
							if(adapter.getItem(position).getTitle().contains(getString(R.string.santa))) {
								new RateIntent(StartActivity.this, "com.lucky.installer.luckyapps").openRatingPage();								
							}
							else if (rooted && busyboxInstalled) {
								// The tapped app's title and package name go to ShowFilesActivity
								// as the appName and package extras.
								Intent intent = new Intent(StartActivity.this, ShowFilesActivity.class);
					            Bundle b = new Bundle();
					            b.putString("appName", adapter.getItem(position).getTitle());
					            b.putString("package", adapter.getItem(position).getDescription());
					            intent.putExtras(b);
					            startActivity(intent);
					            AdManager.recordEvent(9, "f");
							}
							else if (rooted && !busyboxInstalled) {
								// Both dialogs are created in onFinished: the busybox dialog here
								// and the root error dialog in the branch below.
								busyboxDialog.show();				
							} 
							else {
								// The movement method is set after show, so the links Linkify
								// added to the message become clickable.
								rootErrorDialog.show();							
								((TextView) rootErrorDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
								
							}
						}
	                
			        });
				}
					
				});
			}
			
			@Override
			public void onFinished() {
				// With root and busybox, the rate dialog is tried only when the license dialog's
				// show returned null. The pro dialog is tried only when both returned null and pro
				// is off.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (rooted && busyboxInstalled) {
							AlertDialog licenseDialog = new LicenseDialog(StartActivity.this).show();
							if (licenseDialog == null && (new RateDialog(StartActivity.this).show() == null)) {								
								if(!Prefs.proEnabled) {
									new ProDialog(StartActivity.this).showIfDue(8);
								}
							}
						} 
						else if (rooted && !busyboxInstalled) {
							
							busyboxDialog  = new AlertDialog.Builder(StartActivity.this)
								.setTitle(R.string.busybox_required)
								.setMessage(R.string.busybox_required_text)
								.setPositiveButton(R.string.get_busybox, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
										// Hands off to RootTools to offer a busybox install.
										RootTools.offerBusyBox(StartActivity.this);
										
									}
								})
								.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();
							
							busyboxDialog.show();	
							
						} 
						else {							
							
							
							// Not cancelable, so only the OK button closes it.
							rootErrorDialog = new AlertDialog.Builder(StartActivity.this)
								.setCancelable(false)
								.setTitle(R.string.error_no_root)
								.setMessage(R.string.error_no_root_text)
								.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										rootErrorDialog.dismiss();
									}
								})
								.create();
							
							rootErrorDialog.show();							
							
							// The message view is looked up after show, once the dialog's views
							// exist; Linkify.ALL marks web, email, phone and map patterns as
							// links.
							Linkify.addLinks(((TextView) rootErrorDialog.findViewById(android.R.id.message)), Linkify.ALL);
						}

					}					
				});
				// Runs right after the dialog runnable is posted, not after that runnable has
				// finished.
				FileUtils.clearTmpDirectory();
			}
		}.start();
	}

	public void onResume() {
		super.onResume();
		// AdManager is initialised on every resume, not only on creation.
		AdManager.init(this);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// A search key whose menu item is missing falls through to the menu key
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			if (optionsMenu != null && optionsMenu.findItem(R.id.menu_search) != null) {
				
					optionsMenu.performIdentifierAction(R.id.menu_search, 0);
					return true;
									
			}
		case KeyEvent.KEYCODE_MENU:
			if (optionsMenu != null && optionsMenu.findItem(R.id.menu_more) != null) {				
				optionsMenu.performIdentifierAction(R.id.menu_more, 0);
				return true;
			}
			// Without the menu's more item, the key gets the default handling
			return super.onKeyUp(keyCode, event);
		// Back is routed through onBackPressed and reported as handled.
		case KeyEvent.KEYCODE_BACK:
			onBackPressed();
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {		 
		// Runs at first display and again after each supportInvalidateOptionsMenu, so the state
		// checks below repeat each time.
		getSupportMenuInflater().inflate(R.menu.activity_start, menu);
		optionsMenu = menu;
		
		// Title changes are posted to a Handler and run after this method returns. Without root
		// the rate item reads root, and with root but no busybox it reads the busybox text,
		// matching the dialogs that onOptionsItemSelected opens for it.
		if (!rooted) {
			Handler h = new Handler();		
			h.post(new Runnable() {			
				@Override
				public void run() {
					menu.findItem(R.id.menu_rate).setTitle(R.string.root);
				}
			});			
		} 
		else if (!busyboxInstalled) {
			Handler h = new Handler();		
			h.post(new Runnable() {			
				@Override
				public void run() {
					menu.findItem(R.id.menu_rate).setTitle(R.string.busybox_required);
				}
			});			
			
		}
		
		// Pro users get the pro item and both promotion items hidden.
		if(Prefs.proEnabled) {
			Handler h = new Handler();		
			h.post(new Runnable() {			
				@Override
				public void run() {
					menu.findItem(R.id.menu_pro).setVisible(false);
					menu.findItem(R.id.menu_alcdroid).setVisible(false);
					menu.findItem(R.id.menu_santa).setVisible(false);
				}
			});		
		}
		
		// Every ad records an impression each time the menu is built and becomes an entry in the
		// more-apps submenu, which is made visible at the first ad.
		if(nativeAds != null){
		
			int i = 0;			
			for(final NativeAdDetails details : nativeAds) {
				details.sendImpression(this);
				if(i == 0) {
					moreAppsItem = menu.findItem(R.id.menu_more_apps);
					moreAppsItem.setVisible(true);
				} 	
				
				MenuItem item = moreAppsItem.getSubMenu().add(details.getTitle());
				item.setIcon(new BitmapDrawable(getResources(), details.getImageBitmap()));
				// A tap reports the click to the ad SDK.
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						details.sendClick(StartActivity.this);
						return true;
					}
				});
				i++;
			}
		}	
		
		// Query text filters the adapter on every change and on submit; text typed before the
		// adapter exists is ignored.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			public boolean onQueryTextChange(String newText) {
				// this is your adapter that will be filtered              
				if (adapter != null) {            
					adapter.getFilter().filter(newText);
				}
				return true;
			}

			public boolean onQueryTextSubmit(String query) {
				// this is your adapter that will be filtered              
				if (adapter != null) {            
					adapter.getFilter().filter(query);
				}
				return true;
			}
		
		};
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
			// Shows the search field expanded instead of as an icon.
			searchView.setIconifiedByDefault(false);
			searchView.setOnQueryTextListener(queryTextListener);
		}
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the disclaimer, about, FAQ and rate branches return true; the promotion, pro and
		// debug branches and unknown items all reach the superclass call at the end.
		int id = item.getItemId();
		
		if (id == R.id.menu_disclaimer)
		{
			new AlertDialog.Builder(this)
			.setTitle(R.string.license_title)
			.setMessage(R.string.license_text)
			.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{

				}
			})
			.show();

			return true;
		} 
		else if (id == R.id.menu_about)
		{
			new AboutDialog(this).show();
			return true;
		}
		else if (id == R.id.menu_faq)
		{
			new AlertDialog.Builder(this)
			.setTitle(R.string.faq_)
			.setMessage(R.string.faq_text)
			.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{

				}
			})
			.show();

			return true;
		}
		else if (id == R.id.menu_rate)
		{
			// Without root or busybox the rate item opens the matching dialog built in onFinished
			// instead of the rating page.
			if (rooted && busyboxInstalled) {
				new RateIntent(this).openRatingPage();
			} else if (rooted && !busyboxInstalled) {
				busyboxDialog.show();				
			} else {
				rootErrorDialog.show();							
				((TextView) rootErrorDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
			}
			return true;
		} 
		else if (id == R.id.menu_santa) {
			new RateIntent(this, "com.lucky.installer.luckyapps").openRatingPage();
		} 
		else if (id == R.id.menu_alcdroid) {
			new RateIntent(this, "com.lucky.patcher.luckyapps").openRatingPage();
		}
		else if (id == R.id.menu_pro) {
			new ProDialog(this).show();
		}
		else if (id == R.id.menu_debug) {
			// Joins the log queue one entry per line and sends it with the count in the header, so
			// three entries give "Latest 3 debug lines:" followed by three lines.
			Queue<String> logs = Log.getEntries();
			
			String text = "";
			for(String log : logs) {
				text += log + "\n";
			}
			
			new ContactIntent(this, "Latest " + logs.size() + " debug lines:\n\n" + text, getString(R.string.debug)).sendContactEmail();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * True only when an active network exists and reports itself connected; with no active network
	 * the result is false.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

}
