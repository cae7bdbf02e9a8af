/*
 * Robolectric tests that start the app through AppTest and check ads, analytics and the review
 * request by counting log lines. Ad calls are logged under the MobileAds tag, analytics events
 * under FirebaseAnalytics and review calls under PlayCore. Purchases are simulated by passing
 * product SKUs to OnPurchasesUpdated. Counts add up over a test, so each assertion includes
 * everything earlier steps logged.
 */
package com.veltetra.meshview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/** The banner, interstitial and rewarded ads, analytics and the review request. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest extends AppTest {

    /** How many lines under the tag hold the text. */
    static int Count(String tag, String text) {
        // Counts each line under the tag whose message contains the text anywhere, so a short text
        // such as "InterstitialAd load " also matches longer lines that start with it.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.msg.contains(text))
                n++;
        return n;
    }

    /**
     * Events are matched on their logged form, such as "event file_open {file_count=1,
     * source=open}", so the text must match the order in which the parameters print.
     */
    static int Events(String text) {
        return Count("FirebaseAnalytics", text);
    }

    View Content() {
        return m_activity.findViewById(android.R.id.content);
    }

    int BarTopMargin() {
        // The File button's grandparent is taken as the menu bar. Its top margin equals the banner
        // height while the banner shows, and 0 once the banner is removed.
        View bar = (View) Find(Content(), "File").getParent().getParent();
        return ((FrameLayout.LayoutParams) bar.getLayoutParams()).topMargin;
    }

    SharedPreferences Preferences() {
        return m_activity.getSharedPreferences(m_activity.getString(R.string.shared_pref_name),
                Context.MODE_PRIVATE);
    }

    @Test
    public void BannerSitsAboveTheMenuUntilAdsAreRemoved() {
        Start();
        View ad = Find(Content(), "Ad");
        assertNotNull("no banner", ad);
        // The banner is 50 dp tall: at density 2.0 that is 100 px, and the menu bar is pushed down
        // by the same 100 px.
        int height = Math.round(50 * m_activity.getResources().getDisplayMetrics().density);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ad.getLayoutParams();
        assertEquals(Gravity.TOP, params.gravity);
        assertEquals(height, params.height);
        assertEquals(height, BarTopMargin());

        // The store reports Remove Ads owned, then no longer owned.
        String removeAds = new RemoveAdsProduct(m_activity, 150, 0).GetSku();
        m_activity.OnPurchasesUpdated(Collections.singletonList(removeAds), false);
        assertNull(Find(Content(), "Ad"));
        assertEquals(0, BarTopMargin());
        m_activity.OnPurchasesUpdated(Collections.emptyList(), false);
        assertNotNull(Find(Content(), "Ad"));
        assertEquals(height, BarTopMargin());

        // One pause and resume cycle must reach the banner exactly once each.
        m_controller.pause().resume();
        assertEquals(1, Count("MobileAds", "AdView pause"));
        assertEquals(1, Count("MobileAds", "AdView resume"));
        m_activity.finish();
        m_controller.pause().stop().destroy();
        assertEquals(1, Count("MobileAds", "AdView destroy"));
    }

    @Test
    public void InterstitialShowsOncePerRequestAndOnlyWhileEnabled() {
        Start();
        InterstitialAds ads = new InterstitialAds(m_activity, FirebaseAnalytics.getInstance(m_activity));
        // Two requests made before the ad is ready collapse into one pending show and one shown
        // ad.
        ads.ShowWhenReady();
        ads.ShowWhenReady();
        Settle();
        assertEquals(1, Events("event interstitial_ad_pending_show"));
        assertEquals(1, Events("event interstitial_ad_shown"));
        // The dismissed ad is followed by a request for the next one.
        assertEquals(2, Count("MobileAds", "InterstitialAd load "));

        // After Disable, a further request shows nothing, so the show count stays at 1.
        ads.Disable();
        ads.ShowWhenReady();
        Settle();
        assertEquals(1, Count("MobileAds", "InterstitialAd show "));

        // A null analytics instance is accepted. Cancelling before Settle means the ad is loaded
        // but never shown, giving 3 loads so far: the first, the follow-up after the dismissal,
        // and this one.
        InterstitialAds paused = new InterstitialAds(m_activity, null);
        paused.ShowWhenReady();
        paused.CancelPendingShow();
        Settle();
        assertEquals(3, Count("MobileAds", "InterstitialAd load "));
        assertEquals(1, Count("MobileAds", "InterstitialAd show "));

        // A load that fails offline ends the waiting show; the next request loads and shows.
        ConnectivityManager connectivity = m_activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        InterstitialAds offline = new InterstitialAds(m_activity, FirebaseAnalytics.getInstance(m_activity));
        // With no active network, the load fails and logs interstitial_ad_failed_to_load.
        // Restoring the saved network info lets the second ShowWhenReady load and show, bringing
        // shows to 2.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        offline.ShowWhenReady();
        Settle();
        assertEquals(1, Events("event interstitial_ad_failed_to_load"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        offline.ShowWhenReady();
        Settle();
        assertEquals(2, Count("MobileAds", "InterstitialAd show "));
    }

    @Test
    public void AdsCounterRequestsOneUseAheadAndShowsEverySixthUse() {
        Start();
        InterstitialAds ads = new InterstitialAds(m_activity, null);
        // A new counter is built on each use from the same preferences, so the count has to
        // persist between instances. Loads are expected at (use + 1) / 6: use 5 gives 1, so the ad
        // is requested one use before it shows at use 6, and use 11 gives 2 before the show at use
        // 12.
        for (int use = 1; use <= 12; use++) {
            boolean show = new SafFileOpenAdsCounter(ads, Preferences()).ShowAds();
            assertEquals("use " + use, use % 6 == 0, show);
            assertEquals("use " + use, (use + 1) / 6, Count("MobileAds", "InterstitialAd load "));
        }
    }

    @Test
    public void WatchAdShowsTheRewardedAdWithoutAReward() {
        Start();
        Click("File");
        Click("Colors");
        DialogFragment pro = (DialogFragment) m_activity.getSupportFragmentManager()
                .findFragmentByTag("ProPurchaseDialog");
        assertNotNull("no pro dialog", pro);
        // The pro dialog's negative button carries the watch-ad offer for the locked Colors
        // feature.
        android.widget.Button watch = ((AlertDialog) pro.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Watch ad · try Colors for 2h", watch.getText().toString());
        watch.performClick();
        Settle();
        assertEquals("Loading ad...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Events("event rewarded_ad_shown"));
        assertEquals(0, Events("event rewarded_ad_earned"));
        assertEquals(2, Count("MobileAds", "RewardedAd load "));
        // The ad is shown but no reward event arrives, so Colors stays locked.
        assertFalse(m_activity.isRewardUnlocked("colors"));
    }

    @Test
    public void MenuClicksAndPickerOpensAreLogged() throws Exception {
        Start();
        Click("File");
        Click("Open");
        // Item 107 is File > Open, the same id that OpenThroughPicker uses.
        assertEquals(1, Events("event on_menu_click {item_id=107}"));
        // The picker answers with a served binary cube of side 10, which must log one file_open
        // from the open source.
        PickerReturns(new android.content.Intent().setData(Serve(Binary("a.stl", Cube(0, 0, 0, 10)))));
        assertEquals(1, Events("event file_open {file_count=1, source=open}"));
    }

    @Test
    public void SurveyLogsTheIndustryAndNeeds() {
        // Nothing in the app opens the survey (showIndustrySurvey has no caller).
        Start();
        IndustrySurveyDialog.newInstance().show(m_activity.getSupportFragmentManager(), "IndustrySurveyDialog");
        Settle();
        DialogFragment survey = (DialogFragment) m_activity.getSupportFragmentManager()
                .findFragmentByTag("IndustrySurveyDialog");
        View dialog = survey.getDialog().getWindow().getDecorView();
        // The three clicks pick an industry, pick a need and then finish, and the logged event
        // records them as printing and printability.
        for (String text : new String[]{"3D printing", "Check if model is printable", "Done"}) {
            Find(dialog, text).performClick();
            Settle();
        }
        assertEquals(1, Events("event survey_completed {industry=printing, needs=printability}"));
        assertEquals(1, Events("user_property user_industry=printing"));
    }

    @Test
    public void APurchaseRequestsAReviewAtTheNextGlContext() {
        Start();
        String pro = new ProProduct(m_activity, 160, 0).GetSku();
        // Reporting the pro SKU with true sets fsv.pending.review. The review is not requested at
        // this point, only later.
        m_activity.OnPurchasesUpdated(Collections.singletonList(pro), true);
        assertTrue(Preferences().getBoolean("fsv.pending.review", false));

        StlView view = View(m_activity);
        // Calling surfaceCreated directly produces the next GL context, which consumes the flag by
        // removing the key.
        view.surfaceCreated(view.getHolder());
        Settle();
        assertFalse(Preferences().contains("fsv.pending.review"));
        // The served review library asks the store, which is not installed here.
        WaitFor(() -> Count("PlayCore", "Play Store app is either not installed") == 1);
        Settle();
        assertEquals(1, Count("PlayCore", "requestInAppReview (com.veltetra.meshview)"));
        // The request fails because the store app is absent, so no in_app_review_requested event
        // is logged.
        assertEquals(0, Events("event in_app_review_requested"));
    }
}
