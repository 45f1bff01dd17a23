/*
 * Tests the launcher screen, which lists installed apps that have data folders below a promoted
 * entry. It also covers the startup dialogs, search, ads, the menu, and the gates for missing
 * BusyBox or root. start() builds the screen and waits past the progress dialog to the first real
 * dialog. The tests then drive the list, menu and dialogs, and read started intents, shared
 * preferences and the Robolectric log. Two shadow classes, enabled per test with @Config, make the
 * BusyBox and root checks return false. The static menu helper is also used by the file-screen
 * test.
 */
package com.melvofen.luckyapps.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.android.internal.view.menu.MenuBuilder;
import com.melvofen.luckyapps.AppItem;
import com.melvofen.luckyapps.Device;
import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.ShellCommands;
import com.melvofen.luckyapps.general.Log;
import com.melvofen.luckyapps.general.Prefs;
import com.stericson.RootTools.RootTools;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	/**
	 * Makes isBusyboxAvailable report false. The test using it also lists com.stericson in
	 * instrumentedPackages, so the library class is instrumented and the shadow takes effect.
	 */
	@Implements(RootTools.class)
	public static class NoBusyBox {
		@Implementation
		public static boolean isBusyboxAvailable() {
			return false;
		}
	}

	/**
	 * Same approach for ShellCommands.checkRoot, forcing the no-root path.
	 */
	@Implements(ShellCommands.class)
	public static class NoRoot {
		@Implementation
		public static boolean checkRoot() {
			return false;
		}
	}

	/**
	 * The application's default shared preferences, used to seed and read the flags the startup
	 * dialogs check.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Device.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Starts the screen as the launcher does and waits for its first dialog. */
	static StartActivity start() throws Exception {
		// Old dialogs are cleared first, so a dialog left over from an earlier start cannot end
		// the wait. The wait also skips the ProgressDialog shown while the list loads.
		ShadowDialog.reset();
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			}
		});
		return activity;
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static ListView list(StartActivity activity) {
		return (ListView) activity.findViewById(R.id.customList);
	}

	/**
	 * Depth-first search of the view tree for the first ActionMenuView, returning its menu, or
	 * null when the tree has none. A view that is not a group ends its loop at once.
	 */
	static Menu menu(View view) {
		if (view instanceof ActionMenuView) {
			return ((ActionMenuView) view).getMenu();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Menu found = menu(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Joins every Robolectric log message, one per line, so tests can search for lines the app
	 * logged.
	 */
	static String logged() {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	@Test
	public void listsAppsWithDataFolderAfterThePromotedItem() throws Exception {
		Device.installApp("org.example.b", "beta");
		Device.installApp("org.example.a", "Alpha");
		Device.installApp("com.melvofen.luckyapps.pro", "Own");
		// This app's data folder is deleted right after install, so it is not listed; the pro
		// package is not listed either, leaving three apps.
		Device.installApp("org.example.gone", "Gone").delete();
		// Its title sorts before the promoted item's, which stays first all the same
		Device.installApp("org.example.c", "2048");

		StartActivity activity = start();

		ListView list = list(activity);
		// Four rows: the promoted item, then 2048, Alpha and beta in title order. The last row is
		// checked by its description, the package name.
		assertEquals(4, list.getAdapter().getCount());
		AppItem promoted = (AppItem) list.getAdapter().getItem(0);
		assertEquals("<b>Featured app</b>", promoted.getTitle());
		assertTrue(promoted.isHighlighted());
		assertEquals("2048", ((AppItem) list.getAdapter().getItem(1)).getTitle());
		assertEquals("Alpha", ((AppItem) list.getAdapter().getItem(2)).getTitle());
		assertEquals("org.example.b", ((AppItem) list.getAdapter().getItem(3)).getDescription());
		assertEquals(activity.getString(R.string.subtitle), activity.getSupportActionBar().getSubtitle());
		// The first dialog shown is the progress dialog, which comes before the dialog start()
		// waited for.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		assertTrue(logged().contains("slider shown on StartActivity"));

		// Each received ad is one "more apps" entry; a tap sends its click
		Menu moreApps = menu(activity.getWindow().getDecorView()).findItem(R.id.menu_more_apps).getSubMenu();
		assertTrue(menu(activity.getWindow().getDecorView()).findItem(R.id.menu_more_apps).isVisible());
		// Seven submenu entries; performing the first logs a click that names its ad.
		assertEquals(7, moreApps.size());
		((MenuBuilder) moreApps).performItemAction(moreApps.getItem(0), 0);
		assertTrue(logged().contains("click: Sponsored app 1"));

		// The promoted item opens its store page
		list.performItemClick(null, 0, 0);
		assertEquals("http://play.google.com/store/apps/details?id=com.lucky.installer.luckyapps",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void firstStartShowsLicenseThenRateAndProDialogsWhenDue() throws Exception {
		start();
		assertEquals("Disclaimer", shadowOf(latestDialog()).getTitle());
		((CheckBox) latestDialog().findViewById(R.id.checkbox)).setChecked(true);
		Device.click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Checking the box before accepting stores "l" as true, the flag LicenseDialog reads to
		// stop showing itself.
		assertTrue(prefs.getBoolean("l", false));

		// Presetting "c" to 6 makes the rate dialog due on the next start.
		prefs.edit().putInt("c", 6).commit();
		start();
		assertEquals("Rate this app", shadowOf(latestDialog()).getTitle());

		// Setting "d" to true silences the rate dialog, and "gp" at 9 makes the pro dialog due
		// instead.
		prefs.edit().putInt("c", 6).putBoolean("d", true).putInt("gp", 9).commit();
		start();
		assertEquals("PRO", shadowOf(latestDialog()).getTitle());
	}

	@Test
	@Config(shadows = NoBusyBox.class, instrumentedPackages = "com.stericson")
	public void withoutBusyBoxOffersIt() throws Exception {
		Device.installApp("org.example.a", "Alpha");
		StartActivity activity = start();
		assertEquals("BusyBox required", shadowOf(latestDialog()).getTitle());
		Device.click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://search?q=busybox", shadowOf(activity).getNextStartedActivity().getDataString());

		latestDialog().dismiss();
		// Row 1 is the only installed app, since row 0 is the promoted item. Tapping it shows the
		// BusyBox dialog again and starts nothing.
		list(activity).performItemClick(null, 1, 0);
		assertTrue(latestDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(shadows = NoRoot.class, instrumentedPackages = "com.melvofen.luckyapps.ShellCommands")
	public void withoutRootShowsErrorWithLinks() throws Exception {
		Device.installApp("org.example.a", "Alpha");
		StartActivity activity = start();
		AlertDialog dialog = latestDialog();
		assertEquals("No root access", shadowOf(dialog).getTitle());
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		// The no-root message carries URL spans.
		assertTrue(((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length > 0);

		dialog.dismiss();
		// Without root, the rate menu item is titled "Root" and reopens the same dialog. A
		// LinkMovementMethod makes the dialog's links clickable, and no activity is started.
		shadowOf(activity).clickMenuItem(R.id.menu_rate);
		assertTrue(dialog.isShowing());
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
		assertEquals("Root", menu(activity.getWindow().getDecorView()).findItem(R.id.menu_rate).getTitle());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void searchFiltersRows() throws Exception {
		Device.installApp("org.example.b", "beta");
		Device.installApp("org.example.a", "Alpha");
		final StartActivity activity = start();
		SearchView search = (SearchView) ((ViewGroup) menu(activity.getWindow().getDecorView())
				.findItem(R.id.menu_search).getActionView()).getChildAt(0);
		// "ALP" matches "Alpha" despite the case difference and leaves a single row, so the
		// promoted item is filtered out too. Filtering is asynchronous, hence the wait.
		search.setQuery("ALP", false);
		Device.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(activity).getAdapter().getCount() == 1;
			}
		});
		assertEquals("Alpha", ((AppItem) list(activity).getAdapter().getItem(0)).getTitle());
	}

	@Test
	public void tapOnAppOpensItsFilesAndEveryNinthShowsAnAd() throws Exception {
		Device.installApp("org.example.a", "Alpha");
		StartActivity activity = start();
		for (int i = 0; i < 9; i++) {
			list(activity).performItemClick(null, 1, 0);
		}
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The checked intent names the files screen and carries the app's name and package as
		// extras.
		assertEquals(ShowFilesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Alpha", intent.getStringExtra("appName"));
		assertEquals("org.example.a", intent.getStringExtra("package"));
		// Splitting the joined log on the ad line and subtracting one counts its occurrences:
		// exactly one ad in nine taps.
		assertEquals(1, logged().split("full-screen ad shown").length - 1);

		Prefs.proEnabled = true;
		for (int i = 0; i < 9; i++) {
			list(activity).performItemClick(null, 1, 0);
		}
		// With pro, nine more taps add no ad, so the count stays at one.
		assertEquals(1, logged().split("full-screen ad shown").length - 1);
	}

	@Test
	public void menuItemsOpenTheirDialogsAndPages() throws Exception {
		StartActivity activity = start();

		shadowOf(activity).clickMenuItem(R.id.menu_disclaimer);
		assertEquals("Disclaimer", shadowOf(latestDialog()).getTitle());
		shadowOf(activity).clickMenuItem(R.id.menu_faq);
		assertEquals("FAQ", shadowOf(latestDialog()).getTitle());

		shadowOf(activity).clickMenuItem(R.id.menu_about);
		// Without pro, About shows version 1.0 and hides the neutral contact button. Its negative
		// button opens a share chooser whose text starts with the recommendation and ends with the
		// app's store addresses.
		assertTrue(shadowOf(latestDialog()).getMessage().toString().contains("1.0"));
		assertFalse(latestDialog().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
		Device.click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.recommendation_text)));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("market://details?id=com.melvofen.luckyapps / http://play.google.com/store/apps/details?id=com.melvofen.luckyapps"));

		shadowOf(activity).clickMenuItem(R.id.menu_rate);
		assertEquals("http://play.google.com/store/apps/details?id=com.melvofen.luckyapps", shadowOf(activity).getNextStartedActivity().getDataString());
		shadowOf(activity).clickMenuItem(R.id.menu_santa);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("=com.lucky.installer.luckyapps"));
		shadowOf(activity).clickMenuItem(R.id.menu_alcdroid);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("=com.lucky.patcher.luckyapps"));

		shadowOf(activity).clickMenuItem(R.id.menu_pro);
		assertEquals("PRO", shadowOf(latestDialog()).getTitle());
		Device.click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// The positive button of the pro dialog opens the pro package's store page.
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("=com.melvofen.luckyapps.pro"));

		// The single debug line logged here appears in the debug mail body, under a header that
		// counts one line.
		Log.logDebug("scanned 3 files");
		shadowOf(activity).clickMenuItem(R.id.menu_debug);
		Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Latest 1 debug lines:\n\ndebug: scanned 3 files\n", mail.getStringExtra(Intent.EXTRA_TEXT));

		// The menu key is handled and opens a popup window.
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

		// Contact is offered with pro only
		Prefs.proEnabled = true;
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		// With pro, the neutral button starts a chooser wrapping a message/rfc822 mail.
		Device.click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
	}
}
