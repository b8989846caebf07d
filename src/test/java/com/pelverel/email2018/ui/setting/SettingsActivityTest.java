/*
 * Exercises the settings screen: opening it from the main menu, keeping the notification switch
 * across a restart, the report and share choosers, the remove-ads purchase, offline toasts, the
 * rating dialog at three and five stars, and the more-apps lookup against a local HTTP server,
 * including its failure path. Each test resets the app, starts a mail server and clears the
 * screen's static more-apps cache by reflection; teardown shuts down the web server only if a test
 * started one. Every tap is followed by running the main looper, and rows that ClickGuard watches
 * need half a second of real time between taps.
 */
package com.pelverel.email2018.ui.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RatingBar;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mail.emailapp.emaillite.R;
import com.pelverel.email2018.TestMail;
import com.pelverel.email2018.TestUtil;
import com.pelverel.email2018.ui.main.MainActivity;
import com.pelverel.email2018.util.AppPrefs;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The share text must contain this store page, checked with contains rather than equals.
     */
    private static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.mail.emailapp.emaillite";
    private TestMail mail;
    /**
     * Set only by the more-apps tests; otherwise it stays null, which is why tearDown checks it.
     */
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        TestUtil.resetApp();
        mail = new TestMail().start();
        // The more-apps answer is cached in a static field for the whole process: each test starts without it.
        Field cached = SettingsActivity.class.getDeclaredField("targetPackage");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.shutdown();
        mail.stop();
    }

    @Test
    @Config(qualifiers = "h640dp") // room for every row above the banner
    public void settingsOpensFromTheMainMenu() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Toolbar mainBar = main.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only if the item was handled; under Robolectric the
        // activity start is only recorded, so the test builds the settings screen from that
        // recorded intent.
        assertTrue(mainBar.getMenu().performIdentifierAction(R.id.action_settings, 0));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        idle();
        List<String> texts = TestUtil.visibleTexts(settings.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(": Settings")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(": Version 2018.10.30")));
        // Visible texts come in view order, so the last one being the ad banner means every row
        // lies above it.
        assertTrue(texts.toString(), texts.get(texts.size() - 1).endsWith("AdView: Ad"));
        // The toolbar's up button is found by scanning its children, and a click on it must finish
        // the screen.
        navigationButton(settings.findViewById(R.id.tool_bar)).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void notificationToggleSurvivesARestartOfTheScreen() {
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        // After the reset the switch starts checked; tapping the row flips it and writes the new
        // state to AppPrefs at once.
        assertTrue(notifySwitch(screen.get()).isChecked());
        tap(screen.get(), R.id.btn_enable_notification);
        assertFalse(notifySwitch(screen.get()).isChecked());
        assertFalse(AppPrefs.isNotifyNewMail());

        // The first screen is fully destroyed and a new one is built without saved state, so the
        // switch can only come back unchecked if it is read from AppPrefs.
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        assertFalse(notifySwitch(screen.get()).isChecked());
        tap(screen.get(), R.id.btn_enable_notification);
        assertTrue(notifySwitch(screen.get()).isChecked());
        assertTrue(AppPrefs.isNotifyNewMail());
    }

    @Test
    public void reportAndShareStartTheirChoosers() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The first tap needs no wait, since no tap came before it.
        tap(settings, R.id.btn_report);
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Report a problem", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent report = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        assertEquals("mailto:feedback@mail-app.example", report.getDataString());
        assertEquals("Report problem for Email_v1.2", report.getStringExtra(Intent.EXTRA_SUBJECT));

        // The share row is tapped within half a second of the report tap, so ClickGuard would drop
        // a plain tap.
        guardedTap(settings, R.id.btn_share_app);
        chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Email", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains(APP_LINK));
    }

    @Test
    public void removeAdsGrantsOnlyAPurchaseTheTestMakes() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Another client built after the screen's: the stand-in answers the client that launched a flow last,
        // so the purchase below reaches the screen only through the flow its row launched.
        BillingClient other = BillingClient.newBuilder(app).setListener((code, purchases) -> { }).build();
        idle();
        // Counts the events logged so far, so only an event caused by this purchase changes the
        // total.
        long eventsBefore = removeAdsEvents();
        // The tap only opens the purchase flow: nothing is granted, logged or toasted before a
        // purchase completes.
        tap(settings, R.id.btn_pro_app);
        idle();
        assertFalse(AppPrefs.isAdsRemoved());
        assertEquals(eventsBefore, removeAdsEvents());
        assertNull(ShadowToast.getLatestToast());

        // The purchase is made for the remove-ads item string, and the screen's purchase listener
        // must then grant it, thank the user and log exactly one event.
        Purchase purchase = BillingClient.completePurchase(settings.getString(R.string.item_purchase_remove_ads));
        idle();
        assertTrue(AppPrefs.isAdsRemoved());
        assertEquals(app.getString(R.string.thank_you), ShadowToast.getTextOfLatestToast());
        assertEquals(eventsBefore + 1, removeAdsEvents());
        // consumed by the screen: the store no longer owns the token
        AtomicInteger consumeAgain = new AtomicInteger(-1);
        other.consumeAsync(purchase.getPurchaseToken(), (code, token) -> consumeAgain.set(code));
        idle();
        assertEquals(BillingClient.BillingResponse.ITEM_NOT_OWNED, consumeAgain.get());

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        // A new screen adds no banner view, because AppPrefs now records that ads are removed.
        assertEquals(0, ((FrameLayout) again.findViewById(R.id.view_banner_ads)).getChildCount());
    }

    @Test
    public void offlineRemoveAdsAndMoreAppsOnlyToast() {
        Context app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Both the application's and the activity's connectivity state are cleared, so the screen
        // sees no network whichever context it asks.
        for (Context c : new Context[]{app, settings}) {
            shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        tap(settings, R.id.btn_pro_app);
        assertEquals(app.getString(R.string.msg_please_check_internet_connect), ShadowToast.getTextOfLatestToast());
        tap(settings, R.id.btn_more_apps);
        // Two toasts in all means each tap showed exactly one, and each row has its own message.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.check_connection_alert), ShadowToast.getTextOfLatestToast());
        // Neither row may start an activity while offline, and no purchase may be granted.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertFalse(AppPrefs.isAdsRemoved());
    }

    @Test
    public void threeStarsShowTheCommentBoxAndConfirmThanks() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View dialog = openRating(settings);
        // The comment box stays hidden until a rating is given.
        assertEquals(View.GONE, dialog.findViewById(R.id.edt_comment).getVisibility());
        ((RatingBar) dialog.findViewById(R.id.rating_5_stars)).setRating(3);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.edt_comment).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_confirm).getVisibility());

        Thread.sleep(500); // ClickGuard counts real time between taps
        // Taps confirm once the ClickGuard wait is over; the looper run then lets the dialog close
        // and the toast show.
        dialog.findViewById(R.id.btn_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(settings.getString(R.string.thank_you_rating), ShadowToast.getTextOfLatestToast());
        // Confirming removes the rate dialog, opens no store page and saves the rated flag.
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("rate"));
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertTrue(rated());
    }

    @Test
    public void fiveStarsOpenTheStorePageAndClose() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View dialog = openRating(settings);
        ((RatingBar) dialog.findViewById(R.id.rating_5_stars)).setRating(5);
        // Five stars act on the rating change alone, with no confirm tap; running the looper lets
        // the posted store launch and dismissal happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.mail.emailapp.emaillite", store.getDataString());
        assertEquals(settings.getString(R.string.plz_rate_on_playstore), ShadowToast.getTextOfLatestToast());
        assertNull(settings.getSupportFragmentManager().findFragmentByTag("rate"));
        assertTrue(rated());
    }

    @Test
    public void moreAppsOpensTheStoreLinkTheApiAnswers() throws Exception {
        server = startApi(new MockResponse().setBody("{\"packageName\":\"details?id=com.example.moreapps\"}"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, R.id.btn_more_apps);
        Intent store = awaitStartedActivity(settings);
        // takeRequest waits for the first request, which must be a GET carrying the app's own
        // package as app_id.
        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/moreapp.php?app_id=com.mail.emailapp.emaillite", request.getPath());
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.moreapps", store.getDataString());

        // a second tap reuses the answer without asking again
        tap(settings, R.id.btn_more_apps);
        // The second address comes from the static cache, so the server still counts a single
        // request.
        assertEquals("market://details?id=com.example.moreapps", awaitStartedActivity(settings).getDataString());
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void moreAppsFailedCallUsesTheFallback() throws Exception {
        // The connection drops as soon as it is made, so the call fails and the screen opens its
        // fallback address; the count is only bounded below because the count grows if the call is
        // retried.
        server = startApi(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, R.id.btn_more_apps);
        assertEquals("market://hb", awaitStartedActivity(settings).getDataString());
        assertTrue(server.getRequestCount() >= 1);
    }

    private static MockWebServer startApi(MockResponse response) throws Exception {
        MockWebServer api = new MockWebServer();
        // One dispatcher answers every request with the same response, so repeated or retried
        // calls all get the same answer.
        api.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return response; }
        });
        // Port 80 is what an http URL without a port connects to, so the server listens there on
        // the loopback address.
        api.start(InetAddress.getByName("127.0.0.1"), 80); // http://apps.example/ through the hosts file
        return api;
    }

    private static Intent awaitStartedActivity(Activity activity) throws InterruptedException {
        // The HTTP call ends on another thread, so the test polls with peek, which leaves the
        // intent in place, then takes it with get so the next check sees a fresh start.
        TestUtil.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static View openRating(SettingsActivity settings) {
        // The tap shows the dialog fragment tagged rate; its view is returned so callers can find
        // the rating bar, comment box and confirm button.
        tap(settings, R.id.btn_rate_app);
        ConfirmRatingDialogFragment fragment =
                (ConfirmRatingDialogFragment) settings.getSupportFragmentManager().findFragmentByTag("rate");
        assertTrue(fragment.getDialog().isShowing());
        return fragment.getView();
    }

    private static boolean rated() {
        // Reads the app's preference file directly; the file name and key must match those the app
        // writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .getBoolean("KEY_RATED", false);
    }

    private static long removeAdsEvents() {
        // Counts the recorded events named buy_remove_ads, so a test can compare totals before and
        // after a purchase.
        return FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication()).getLoggedEvents().stream()
                .filter(e -> e.name.equals("buy_remove_ads")).count();
    }

    private static SwitchCompat notifySwitch(Activity activity) {
        return activity.findViewById(R.id.switch_enable_notify);
    }

    private static ImageButton navigationButton(ViewGroup toolbar) {
        // The first ImageButton child is taken as the up button; if there is none, the
        // AssertionError fails the test with a clear message.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) return (ImageButton) toolbar.getChildAt(i);
        }
        throw new AssertionError("no navigation button");
    }

    /** A tap on a row; the looper runs after it (ButterKnife takes the next tap only then). */
    private static void tap(Activity activity, int id) {
        // performClick runs the click handler synchronously; the idle then runs whatever work the
        // handler posted.
        activity.findViewById(id).performClick();
        idle();
    }

    /** A tap on a row that ClickGuard watches: it ignores taps within 500 ms of real time of the previous one. */
    private static void guardedTap(Activity activity, int id) throws InterruptedException {
        // Sleeps real time, because ClickGuard measures the gap on the clock, not on the looper.
        Thread.sleep(500);
        tap(activity, id);
    }

    private static void idle() {
        // Runs every task already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
