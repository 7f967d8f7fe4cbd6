/*
 * Checks the main screen's search and remove-ads menu items and its ad views in three billing
 * states: nothing bought, a purchase already owned when the activity starts, and a purchase result
 * delivered to onActivityResult. BillingService.setPurchase holds the state the tests share. A
 * test sets it before launching to start as owned, and unpaid() sets it back to null after every
 * test so no purchase carries into the next one. Each test launches MainActivity through launch(),
 * then reads the options menu, the ad view and the log output to see what the activity did.
 */
package com.pelravia.torrentremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

import com.android.vending.billing.BillingService;
import com.mopub.mobileads.MoPubView;
import com.pelravia.torrentremote.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The menu's search and remove ads, with the billing and ad stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndAdsTest {
	/**
	 * The first search tap builds a store link from this package. The test then registers a
	 * launcher activity under the same package, so the second tap should go to that activity
	 * instead.
	 */
	private static final String SEARCH_APP = "com.example.torrentsearch";

	@Before
	public void start() {
		Host.start();
	}

	@After
	public void unpaid() {
		BillingService.setPurchase(null, null);
	}

	/** Not the first start, so the drawer stays shut and the menu shows. */
	private static ActivityController<MainActivity> launch() {
		// As SettingsTest shows, openDrawer returns true on its first call and false afterwards.
		// Calling it here uses up that first-start flag before the activity is built.
		new Settings(RuntimeEnvironment.getApplication()).openDrawer();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Host.flush();
		return controller;
	}

	private static boolean removeAdsShown(MainActivity activity) {
		// The PopupMenu serves only as a source of an empty Menu. Running both create and prepare
		// means that visibility set in onPrepareOptionsMenu is counted.
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.action_removeads).isVisible();
	}

	private static boolean askedForInterstitial() {
		// This searches the whole log text for the tag, so any line that mentions
		// maybeShowInterstitial counts. Once it is logged during a test, the check stays true for
		// that test.
		return ShadowLog.getLogsForTag("AppBrain").toString().contains("maybeShowInterstitial");
	}

	@Test
	public void searchOpensTheStorePageUntilTheAppIsInstalled() {
		MainActivity activity = launch().get();
		shadowOf(activity).clickMenuItem(R.id.action_search);
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + SEARCH_APP, store.getDataString());

		// This adds an activity with a MAIN/LAUNCHER filter under the search package. After that,
		// the same menu item is expected to start ACTION_SEARCH aimed at this component rather
		// than opening the store.
		ComponentName searchApp = new ComponentName(SEARCH_APP, SEARCH_APP + ".Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(searchApp);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(searchApp, launcher);
		shadowOf(activity).clickMenuItem(R.id.action_search);
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, search.getAction());
		assertEquals(searchApp, search.getComponent());
	}

	@Test
	public void unpaidKeepsTheAds() {
		ActivityController<MainActivity> controller = launch();
		MainActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.action_removeads);
		Host.flush();

		// With no purchase set, tapping remove ads starts no activity and leaves the ad-free flag
		// false.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(new Settings(activity).isAdFree());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
		assertEquals("Ad", ((MoPubView) activity.findViewById(R.id.adView)).getText());
		assertTrue(removeAdsShown(activity));
		// On an unpaid app, pressing back is expected to log a request for an interstitial. The
		// owned-purchase test checks for the opposite.
		activity.onBackPressed();
		assertTrue(askedForInterstitial());
	}

	@Test
	public void ownedPurchaseMakesTheAppAdFree() {
		BillingService.setPurchase("removeads", "order-1");
		MainActivity activity = launch().get();

		assertTrue(new Settings(activity).isAdFree());
		// When the app is ad-free, MainActivity has no adView at all. DetailsActivity below still
		// has one but sets it to GONE.
		assertNull(activity.findViewById(R.id.adView));
		assertFalse(removeAdsShown(activity));
		activity.onBackPressed();
		assertFalse(askedForInterstitial());
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class,
				new Intent().putExtra(DetailsActivity.EXTRA_TORRENTHASH, "HASH")).create().get();
		assertEquals(View.GONE, details.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void purchaseResultRemovesTheAdsAndIsTracked() {
		MainActivity activity = launch().get();
		// This sends request code 1 with RESULT_OK and purchase JSON whose productId is removeads.
		// The orderId order-2 must show up in the Tracker log as ti=order-2.
		activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
				"{\"productId\":\"removeads\",\"orderId\":\"order-2\"}"));

		assertTrue(new Settings(activity).isAdFree());
		assertNull(activity.findViewById(R.id.adView));
		assertTrue(ShadowLog.getLogsForTag("Tracker").toString().contains("ti=order-2"));

		// A fresh activity receives an unknown result code 7 with null data. It still has no ad
		// view, because the ad-free flag saved by the first result stays in Settings.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		again.onActivityResult(1, 7, null);
		assertNull(again.findViewById(R.id.adView));
	}
}
