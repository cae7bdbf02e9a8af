/*
 * Checks the purchase gate in front of the paid features against the test store, whose ownership
 * each test sets with Store.Own and clears with Store.Clear. Tests open menu items and look for
 * the pro purchase dialog by its fragment tag. They read analytics and billing events back from
 * the Robolectric log and read the shared preferences that hold settings and reward expiries.
 * Ownership changes take effect through Resume, which pauses and resumes the activity and lets the
 * store query finish.
 */
package com.veltetra.meshview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.Store;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;

/** The store behind the paid features, as shipped (unpaid) and with purchases a test owns. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends AppTest {

    @After
    public void NoPurchases() {
        // Clears what the test made owned, so each test starts with nothing bought.
        Store.Clear();
    }

    static SharedPreferences Prefs() {
        // The app's own preferences file in private mode, also read by PaidToolsTest through Pref.
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getString(R.string.shared_pref_name), 0);
    }

    AlertDialog ProDialog() {
        DialogFragment dialog = (DialogFragment) m_activity.getSupportFragmentManager()
                .findFragmentByTag("ProPurchaseDialog");
        // Null when no pro dialog fragment is showing, so asserts can test for its absence.
        return dialog == null ? null : (AlertDialog) dialog.getDialog();
    }

    long Events(String tag, String text) {
        // Counts the log lines under the tag whose message contains the text; the count adds up
        // over the whole test.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    String Title(int id) {
        return ((Button) m_activity.findViewById(id)).getText().toString();
    }

    void Resume() {
        // The store is asked again on resume, and Settle lets its answer reach the screen.
        m_controller.pause().resume();
        Settle();
    }

    @Test
    public void EveryLockedItemOffersProWithPricesTrialAndAdTrial() {
        Start();
        // The first nine items are features with an ad trial; the last two have no feature name
        // and so no watch-ad button.
        int[] ids = {125, 130, 131, 360, 450, 460, 470, 480, 490, 160, 150};
        String[] features = {"Slice View", "Colors", "Lighting", "Normals", "Volume", "Surface Area",
                "Distance", "Properties", "Printability", null, null};
        // The trial ends seven days from today, in the dialog's date format.
        String end = LocalDate.now().plusDays(7).format(DateTimeFormatter.ofPattern("MMM d, yyyy"));
        for (int i = 0; i < ids.length; i++) {
            Menu(ids[i]);
            AlertDialog dialog = ProDialog();
            assertNotNull("" + ids[i], dialog);
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            assertTrue(message, message.contains("Includes 7-day free trial (ends " + end + ")\n\n"
                    + "After trial: $4.99/month or $39.99/year\n"));
            // Twelve months at $4.99 cost $59.88, and $39.99 is 1 − 39.99 / 59.88 ≈ 33% less.
            assertTrue(message, message.contains("Annual plan saves 33% vs monthly"));
            assertEquals("$39.99/year", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            assertEquals("$4.99/month", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
            Button watch = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // The negative button is the ad trial: its text names the feature, and it is hidden
            // for items without one.
            assertEquals(features[i] == null ? null : "Watch ad · try " + features[i] + " for 2h",
                    watch.getVisibility() == View.VISIBLE ? watch.getText().toString() : null);
            dialog.cancel();
            Settle();
            // Each cancel logs one dismissal, so after item i the count is i + 1.
            assertEquals(i + 1, Events("FirebaseAnalytics", "event pro_dialog_dismissed {}"));
        }
    }

    @Test
    public void BuyButtonsStartTheBillingFlowAndNothingUnlocks() {
        // Debug lines under this tag are made loggable so that the billing messages can be
        // counted.
        ShadowLog.setLoggable("xyz", Log.DEBUG);
        Start();
        Menu(130);
        // The positive button is the annual plan, and the billing flow ends with a user-cancelled
        // update.
        ProDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle();
        assertEquals(1, Events("FirebaseAnalytics", "event pro_dialog_buy_clicked {plan=annual}"));
        assertEquals(1, Events("xyz", "BillingManager::OnPurchasesUpdated user cancelled"));

        // Any other product goes through the generic dialog: price per period, trial, Buy.
        new BillingManager(m_activity, (purchases, received) -> { })
                .queryProductDetailsAsync(ProductType.SUBS, Collections.singletonList("other"), m_activity);
        Settle();
        androidx.appcompat.app.AlertDialog dialog =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("$4.99 / 30 days",
                ((TextView) dialog.findViewById(R.id.purchase_price)).getText().toString());
        assertEquals("Free trial: 7 days",
                ((TextView) dialog.findViewById(R.id.purchase_free_trial)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle();
        // The second cancelled flow brings the count to 2.
        assertEquals(2, Events("xyz", "BillingManager::OnPurchasesUpdated user cancelled"));

        // After both cancelled flows, the feature is still locked.
        Menu(130);
        assertNotNull(ProDialog());
    }

    @Test
    public void ResumeWithNothingOwnedDisablesAndResets() {
        // These values differ from the defaults and are saved before start.
        Prefs().edit().putInt("mesh_color", 1).putInt("light_ambient", 5).putInt("normals_length", 5).commit();
        Start();
        // With nothing owned, the start writes the defaults back: the mesh colour, ambient 40 and
        // normals length 50.
        assertEquals(0xFFE67F4C, Prefs().getInt("mesh_color", 0));
        assertEquals(40, Prefs().getInt("light_ambient", 0));
        assertEquals(50, Prefs().getInt("normals_length", 0));
        assertEquals("★ Go Pro", Title(160));
        // An unpaid user sees the ad.
        assertNotNull(Find(m_activity.getWindow().getDecorView(), "Ad"));
    }

    @Test
    public void OwnedProEnablesAllUntilAQueryNoLongerHasIt() {
        Start();
        // Ownership is set after Start, so Resume is needed for the app to see it.
        Store.Own(ProductType.SUBS, new ProProduct(m_activity, 160, 0).GetSku());
        Resume();
        assertEquals("Pro", Title(160));
        assertNull(Find(m_activity.getWindow().getDecorView(), "Ad"));
        Menu(131);
        // The lighting item now opens its own dialog, not the purchase one.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LightSettingsDialog);
        assertNull(ProDialog());

        // Once the store no longer lists pro, the next resume locks everything again.
        Store.Clear();
        Resume();
        assertEquals("★ Go Pro", Title(160));
        assertNotNull(Find(m_activity.getWindow().getDecorView(), "Ad"));
        Menu(131);
        assertNotNull(ProDialog());
    }

    @Test
    public void RemoveAdsOwnedSaysSo() {
        Start();
        // Remove-ads is a one-time product, unlike the pro subscription.
        Store.Own(ProductType.INAPP, new RemoveAdsProduct(m_activity, 150, 0).GetSku());
        Resume();
        Menu(150);
        assertEquals("Ads are already removed!", ShadowToast.getTextOfLatestToast());
        assertNull(ProDialog());
        assertNull(Find(m_activity.getWindow().getDecorView(), "Ad"));
    }

    @Test
    public void RewardUnlocksThatFeatureForTwoHours() {
        Start();
        Menu(131);
        // The watch-ad button is pressed on the dialog that lighting opened, which names the
        // feature the reward will unlock.
        ProDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Settle();
        // The expiry must fall two hours, 7,200,000 ms, after a moment between this reading and
        // the one in the assert.
        long before = System.currentTimeMillis();
        m_activity.OnRewardEarned();
        assertEquals("Feature unlocked for 2 hours!", ShadowToast.getTextOfLatestToast());
        // The expiry is kept under a key for this one feature.
        long expiry = Prefs().getLong("fsv.reward.unlock.expiry.light", 0);
        assertTrue(expiry >= before + 7_200_000 && expiry <= System.currentTimeMillis() + 7_200_000);
        Menu(131);
        assertTrue(ShadowDialog.getLatestDialog() instanceof LightSettingsDialog);
        assertNull(ProDialog());
        // Colours stay locked, because the reward covers only the feature whose dialog offered it.
        Menu(130);
        assertNotNull(ProDialog());
        ProDialog().cancel();
        Settle();

        // Two hours later: the stored expiry has passed.
        Prefs().edit().putLong("fsv.reward.unlock.expiry.light", System.currentTimeMillis() - 1).commit();
        // An expiry in the past locks lighting again.
        Menu(131);
        assertNotNull(ProDialog());
    }
}
