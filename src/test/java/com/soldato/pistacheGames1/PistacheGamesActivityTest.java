/*
 * Robolectric tests that drive PistacheGamesActivity through its lifecycle with an
 * ActivityController. The Game shadow stands in for the native methods, and its fields record what
 * the activity passes to the game. A PlayStore stub is bound in place of the billing service, and
 * startBilling must register it before the activity starts. JUnit makes a fresh instance for each
 * test, so controller, store and activity are never shared.
 */
package com.soldato.pistacheGames1;

import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdSize;
import com.soldato.ScreenStateReceiver;
import com.soldato.stubs.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PistacheGamesActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<PistacheGamesActivity> controller = Robolectric.buildActivity(PistacheGamesActivity.class);
	PistacheGamesActivity activity;
	ShadowNativeActivity.Game game;
	PlayStore store = new PlayStore();

	PistacheGamesActivity start() {
		activity = controller.setup().get();
		// The Game shadow's fields are where the native setters leave their values for assertions.
		game = Shadow.extract(activity);
		return activity;
	}

	int flags() {
		// Only the two flags under test are masked in, so other window flags do not affect the
		// comparisons.
		return activity.getWindow().getAttributes().flags & (FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON);
	}

	void idle(long ms) {
		// This advances the paused main looper's clock and runs every task due by then; idle(0)
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	PopupWindow popup() {
		return shadowOf(app).getLatestPopupWindow();
	}

	int gravity() {
		return ((WindowManager.LayoutParams) popup().getContentView().getRootView().getLayoutParams()).gravity;
	}

	@Test
	public void startPicksAdSizeAndLoadsAd() {
		start();
		assertEquals(FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON, flags());
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		assertSame(AdSize.BANNER, activity.adSize);
		assertFalse(activity.adView.isEnabled());
		RuntimeEnvironment.setQualifiers("w960dp-h600dp");
		// Each qualifier change needs a freshly built activity; at 960x600dp the ad is
		// MEDIUM_RECTANGLE, and at 1280x800dp it is LEADERBOARD.
		assertSame(AdSize.MEDIUM_RECTANGLE, Robolectric.setupActivity(PistacheGamesActivity.class).adSize);
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
		assertSame(AdSize.LEADERBOARD, Robolectric.setupActivity(PistacheGamesActivity.class).adSize);
	}

	@Test
	public void orientationTogglesFullscreen() {
		start();
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertEquals(FLAG_KEEP_SCREEN_ON, flags());
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertEquals(FLAG_FULLSCREEN | FLAG_KEEP_SCREEN_ON, flags());
		// The same instance shows that the activity handled the change itself instead of being
		// recreated.
		assertSame(activity, controller.get());
	}

	@Test
	public void screenStateIsFollowed() {
		start();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Broadcasts are delivered through the main looper, so the receiver runs only after
		// idling.
		idle(0);
		assertFalse(ScreenStateReceiver.screenOn);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(0);
		// screenOn is static and outlives the test, so the test ends with it back at true.
		assertTrue(ScreenStateReceiver.screenOn);
	}

	@Test
	public void adPopupShowsAtTopOrBottomUntilItsDelay() {
		start().showAdPopup("ad", 1, 1000, false);
		PopupWindow bottom = popup();
		assertEquals(Gravity.BOTTOM, gravity());
		activity.showAdPopup("ad", 0, 1000, true);
		assertSame(bottom, popup());
		// The popup from the first call is still up after 900 ms and gone after 1100 ms, which
		// matches its 1000 ms delay.
		idle(900);
		assertTrue(bottom.isShowing());
		idle(200);
		assertFalse(bottom.isShowing());
		activity.showAdPopup("ad", 0, 1000, true);
		assertEquals(Gravity.TOP, gravity());
		PopupWindow top = popup();
		activity.showAdPopup("ad", 1, 1000, false);
		assertFalse(top.isShowing());
		game.purchaseFlag = true;
		activity.showAdPopup("ad", 0, 1000, false);
		assertEquals(Gravity.BOTTOM, gravity());
	}

	@Test
	public void playStoreOpensMarketElseWebPage() {
		start().openPlayStore("a.b");
		assertEquals("market://details?id=a.b", shadowOf(app).getNextStartedActivity().getDataString());
		String web = "https://play.google.com/store/apps/details?id=a.b";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), new ResolveInfo());
		// checkActivities(true) makes startActivity throw for any intent nothing resolves, so the
		// market link fails and the activity falls back to the registered web page.
		shadowOf(app).checkActivities(true);
		activity.openPlayStore("a.b");
		assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void destroyReleasesAdBillingAndReceiver() {
		startBilling(true);
		activity.showAdPopup("ad", 0, 1000, false);
		controller.pause().stop().destroy();
		assertNull(activity.adView);
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
		assertFalse(popup().isShowing());
	}

	void startBilling(boolean premium) {
		// 1990000 micros is the 1.99 EUR that billingSetUpQueriesPriceAndOwnership expects.
		store.sell(PistacheGamesActivity.ITEM_SKU, 1990000, "EUR");
		// Any bindService call now connects to the stub, which is also its own binder, so
		// asInterface simply casts it back.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, "Billing"), store);
		start().initializeAds(premium);
		// Running the main looper delivers onServiceConnected, so billing setup completes here.
		idle(0);
	}

	void awaitPrice() throws InterruptedException {
		// The inventory query runs on a real thread, so this polls for up to 500 × 10 ms, running
		// the main looper each time so the posted result lands.
		for (int i = 0; i < 500 && game.price == null; i++) {
			Thread.sleep(10);
			idle(0);
		}
	}

	@Test
	public void billingSetUpQueriesPriceAndOwnership() throws Exception {
		startBilling(false);
		awaitPrice();
		assertEquals(1.99f, game.price, 0.001f);
		assertEquals("EUR", game.currency);
		assertFalse(game.purchaseFlag);
		assertFalse(ShadowLog.getLogsForTag(PistacheGamesActivity.TAG).isEmpty());
	}

	@Test
	public void queryPurchaseFlagsPremium() {
		startBilling(true);
		activity.queryPurchase();
		assertTrue(game.purchaseFlag);
		assertNull(game.price);
	}

	@Test
	public void purchaseFlowLaunchesAndCancelledStaysUnpaid() {
		startBilling(false);
		activity.openPurchase();
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// With nothing owned, purchaseResult carries RESPONSE_CODE 1, so the purchase reports
		// failure.
		activity.onActivityResult(10001, Activity.RESULT_OK, store.purchaseResult());
		assertFalse(activity.mIsPremium);
	}

	@Test
	public void unsignedPurchasesLeaveGameUnpaid() throws Exception {
		// This entry fails verifyPurchase, so the inventory drops it and the purchase result
		// becomes IABHELPER_VERIFICATION_FAILED.
		store.pretendPaid(PistacheGamesActivity.ITEM_SKU);
		startBilling(true);
		// The flag is reset so the final check shows that the purchase flow did not set it.
		activity.mIsPremium = false;
		activity.queryPurchase();
		awaitPrice();
		assertFalse(game.purchaseFlag);
		activity.openPurchase();
		activity.onActivityResult(10001, Activity.RESULT_OK, store.purchaseResult());
		assertFalse(activity.mIsPremium);
	}

	@Test
	public void billingSetUpFailsWithoutService() {
		// bindService now returns false for this action, so setup fails at once and no idling is
		// needed.
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		start().initializeAds(false);
		assertFalse(activity.bIsBillingSupported);
	}
}
