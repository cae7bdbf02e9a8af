/*
 * Hosts the mesh viewer and ties together its GL view, menu bar, paid-feature table, ad helpers
 * and billing manager, all built in onCreate. Menu clicks, file-picker results and incoming
 * intents become FileManager loads, and the native, tool and billing callbacks come back here as
 * dialogs, toasts and status text. Anything touching the renderer is posted through
 * m_view.queueEvent so it runs on the view's GL thread. A loaded file's path goes into
 * m_filePathsQueue in OnFileLoaded, and OnNewMeshAddedToScene pairs the oldest queued path with
 * the new mesh id. A static counting idling resource is raised when a long operation starts and
 * lowered in its completion callback. Paid features open when the product is owned, Pro is active
 * or a rewarded-ad unlock with a stored expiry is still running.
 */
package com.veltetra.meshview;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.test.espresso.IdlingResource;
import androidx.test.espresso.idling.CountingIdlingResource;

import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.ProductDetails;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.veltetra.meshview.billing.ProductDetailsParser;
import com.veltetra.meshview.billing.SubscriptionProductInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves both as the screen and as the OnEvent listener that the view, tools, file manager, ads
 * and dialogs call back into. It also takes the result of ActivityCompat.requestPermissions
 * through the permission-result interface.
 */
public class MeshViewActivity extends AppCompatActivity implements OnEvent,
        ActivityCompat.OnRequestPermissionsResultCallback
{
    private static final String TAG = "fsv";

    /**
     * Set once an interstitial is queued or the survey is shown. It is not persisted, so it allows
     * at most one interstitial per activity instance.
     */
    private boolean m_shownInterstitialThisSession = false;
    /**
     * Set before a picker or launch-intent load so the interstitial waits for the mesh to appear
     * (OnNewMeshAddedToScene) or for the whole batch to end (OnMultiFileLoadComplete), rather than
     * showing over the loading screen.
     */
    private boolean m_deferInterstitialToAfterLoad = false;
    /**
     * A non-zero total marks a multi-file batch in progress; IsMultiFileLoading tests only this
     * value.
     */
    private int m_multiFileTotal = 0;
    private int m_multiFileLoaded = 0;
    /**
     * Loaded plus skipped counts the files finished so far. Both counters and the total are reset
     * together in OnMultiFileLoadComplete.
     */
    private int m_multiFileSkipped = 0;
    /**
     * Recomputed from each purchase update. While true it overrides every per-product purchase
     * check and makes IsBannerAdsDisabled return true.
     */
    private boolean m_proEnabled = false;
    /**
     * Feature key of the last gated action that opened the Pro offer. It goes into the
     * pro_dialog_shown event and becomes the suffix of the reward-unlock preference key, e.g.
     * "volume" gives "fsv.reward.unlock.expiry.volume".
     */
    private String m_pendingProTrigger = "";
    private static final String SESSION_COUNT_KEY = "fsv.session.count";
    private static final String REWARD_UNLOCK_EXPIRY_KEY = "fsv.reward.unlock.expiry";
    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 ms is added to the current time when a reward is earned.
     */
    private static final long REWARD_UNLOCK_DURATION_MS = 2 * 60 * 60 * 1000L; // 2 hours

    static {
        // Runs once when the class initializes, before any instance code, so native methods are
        // linked before onCreate builds the view.
        System.loadLibrary("stlcore");
    }

    private StlView m_view;
    private StlTools m_tools;
    /**
     * Keyed by menu button id, and each product is built with that same id, so OnMenuClick can
     * look a product up directly by the clicked item.
     */
    private HashMap<Integer, PaidProduct> m_paidProducts;

    /**
     * Maps a mesh id to the file it was loaded from. Save Selection, the selection status line and
     * the upload action all read it, and an id with no entry counts as having no source file.
     */
    private ConcurrentHashMap<Integer, String> m_meshIdToFilePath;
    /**
     * FIFO of paths from OnFileLoaded waiting for their mesh id. The concurrent queue and map
     * allow access from any thread without extra locking.
     */
    private ConcurrentLinkedQueue<String> m_filePathsQueue;

    private MenuView m_menu;
    private FsvAds m_fsvAds;
    private BannerAds m_bannerAds;
    private InterstitialAds m_interstitialAds;
    private RewardedAds m_rewardedAds;
    private FirebaseAnalytics m_firebase;

    /**
     * True for Open (replace the scene) and false for Add. Menu handlers set it before a picker or
     * browser opens, and UndrawAll reads it when the file arrives.
     */
    private boolean m_undrawAll;

    /**
     * Static so a test can obtain it through GetIdlingResource before the activity exists and keep
     * it across recreation. It is null in normal runs, which is why each increment and decrement
     * is null-checked.
     */
    private static CountingIdlingResource m_stlOperationIsIdle;
    private BillingManager m_billingManager;
    /**
     * Product details cached by product id in ShowProductDetails. The buy callbacks look them up
     * here, so a buy click for an id never shown does nothing.
     */
    private Map<String, ProductDetails> m_productDetails;
    private boolean m_proVersion;
    /**
     * Set when a save or open picker is launched. ShowInterstitialAdsIfCounterReady requires it,
     * and ShowSessionFirstInterstitial clears it when an ad is queued.
     */
    private boolean m_qualifyingAdAction;
    /**
     * Read by GetSharedPreferences, so it is assigned early in onCreate, before the first
     * preference access.
     */
    private String PREFERENCES_NAME;

    /**
     * Boolean extra written into the current intent once its files have been handled. Later
     * surface or context callbacks then neither reload them nor open the file dialog again.
     */
    private final String LAUNCHED_VIA_NEW_INTENT = "com.veltetra.meshview.launched_via_new_intent";

    private ColorSettings m_colorSettings;
    private LightSettings m_lightSettings;
    private SectionSettings m_sectionSettings;
    private NormalsSettings m_normalsSettings;

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult uses them to decide
     * which action to resume after a grant.
     */
    private static final int REQUEST_READ_ES_ON_NEW_INTENT = 47;
    private static final int REQUEST_READ_ES_OPEN_FILE_DIALOG = 147;
    /**
     * Request codes for the document-picker activities; onActivityResult tells save results from
     * open results by these.
     */
    private static final int SAVE_FILE_SAF_BETA = 27944;
    private static final int OPEN_FILE_DIALOG_BETA = 257430;
    /**
     * Button ids that also serve as keys into m_paidProducts.
     */
    private static final int REMOVE_ADS_BUTTON_ID = 150;
    private static final int PRO_BUTTON_ID = 160;

    /**
     * Set when a purchase arrives through the non-query path and consumed by the next
     * OnOpenGLContextCreated, which then asks for an in-app review once.
     */
    private static final String PENDING_REVIEW_KEY = "fsv.pending.review";

    /**
     * Remaining URIs of the current batch, consumed one per load; null outside a batch.
     */
    private Queue<Uri> m_pendingUris;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logcat.de(TAG, className() + "::onCreate");

        // Removes leftover cached copies before any new file can be copied in.
        FileManager.cleanOrphanedCacheFiles(this);

        // Counts the launch as pending work for tests. A launch-time single-file load releases it
        // through OnNewMeshAddedToScene, and the multi-file intent branch in
        // OnGLSurfaceViewCreated releases it directly because the batch takes its own count per
        // file.
        if (m_stlOperationIsIdle != null)
            m_stlOperationIsIdle.increment();

        PREFERENCES_NAME = getString(R.string.shared_pref_name);

        m_proVersion = true;
        m_undrawAll = false;

        // Analytics is created before the GL check so the device's OpenGL version is logged even
        // when the activity is about to close.
        m_firebase = FirebaseAnalytics.getInstance(this);

        Bundle openGlBundle = new Bundle();
        String openGlVersion =  SystemUtils.GetOpenGlVersion(this);
        openGlBundle.putString("version", openGlVersion);
        LogEvent("open_gl", openGlBundle);

        // Without ES 3.2 a toast is shown and the activity finishes here, before the view, menu,
        // ads or billing objects exist.
        if (!SystemUtils.Es32(this)) {
            String noGlEs = "Unfortunately, your device doesn't support OpenGL ES 3.2!";
            ShowToast(noGlEs, Toast.LENGTH_LONG);
            finish();
            return;
        }

        // Settings are read from preferences before the view is built because the stored scene
        // color goes into the StlView constructor.
        m_colorSettings = new ColorSettings(GetSharedPreferences());
        m_lightSettings = new LightSettings(GetSharedPreferences());
        m_sectionSettings = new SectionSettings();
        m_normalsSettings = new NormalsSettings(GetSharedPreferences());

        m_view = new StlView(this, m_colorSettings.GetSceneColor(), GL_VERSION);

        m_tools = new StlTools(this);

        setContentView(m_view);
        EnableFullscreen();

        // The product table must be filled before DrawMenuBar runs, since that method adds one
        // submenu entry for each product in it.
        m_productDetails = new HashMap<>();
        m_paidProducts = new HashMap<>();
        m_paidProducts.put(450, new VolumeProduct(this, 450, 3));
        m_paidProducts.put(460, new SurfaceAreaProduct(this, 460, 3));
        m_paidProducts.put(470, new DistanceProduct(this, 470, 3));
        m_paidProducts.put(480, new PropertiesProduct(this, 480, 3));
        m_paidProducts.put(490, new PrintabilityProduct(this, 490, 3));
        m_paidProducts.put(130, new ColorSettingsProduct(this, 130, 0));
        m_paidProducts.put(131, new LightSettingsProduct(this, 131, 0));
        m_paidProducts.put(125, new SliceViewProduct(this, 125, 0));
        m_paidProducts.put(360, new NormalsProduct(this, 360, 2));
        m_paidProducts.put(REMOVE_ADS_BUTTON_ID, new RemoveAdsProduct(this, REMOVE_ADS_BUTTON_ID, 0));
        m_paidProducts.put(PRO_BUTTON_ID, new ProProduct(this, PRO_BUTTON_ID, 0));

        m_bannerAds = new BannerAds(this, m_firebase);
        m_interstitialAds = new InterstitialAds(this, m_firebase);
        m_rewardedAds = new RewardedAds(this, m_firebase);

        // Increment session count for new-user grace period
        int sessionCount = GetSharedPreferences().getInt(SESSION_COUNT_KEY, 0);
        // The counter is incremented on each creation. ShowSessionFirstInterstitial needs it above
        // NEW_USER_GRACE_SESSIONS (2): the first creation stores 1, the second 2, and
        // interstitials become possible from the third.
        GetSharedPreferences().edit().putInt(SESSION_COUNT_KEY, sessionCount + 1).apply();

        // Runs once the ad layer reports ready. It always loads the banner, and it requests
        // interstitial and rewarded ads only when FsvAds.isRunningInstrumentation() is false, so
        // tests get no full-screen ads.
        m_fsvAds = new FsvAds(this, () -> {
            m_bannerAds.LoadAd();

            if (!FsvAds.isRunningInstrumentation()) {
                if (m_interstitialAds != null)
                    m_interstitialAds.RequestAd();
                if (m_rewardedAds != null)
                    m_rewardedAds.RequestAd();
            }
        });

        DrawMenuBar(0);

        // Created before any file can load, since OnFileLoaded and OnNewMeshAddedToScene use them
        // without null checks.
        m_filePathsQueue = new ConcurrentLinkedQueue<>();
        m_meshIdToFilePath = new ConcurrentHashMap<>();

        // Created last, when the products that purchase updates enable or disable already exist.
        m_billingManager = new BillingManager(this, new BillingUpdatesListener (this));
    }

    /**
     * On API 30 and later, status and navigation bars are hidden through WindowInsetsController
     * and return only briefly on a swipe. Older versions use the system UI visibility flags with
     * immersive sticky mode.
     */
    private void EnableFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            EnableFullscreen();
    }

    private String className()
    {
        return getClass().getSimpleName();
    }

    /**
     * Passes the vertical offset through to the menu buttons so they can move clear of content
     * above them.
     */
    public void UpdateMenuBarTopMargin(final int margin) {
        m_menu.AlignButtons(margin);
    }

    @Override
    public void ShowAds() {
        m_bannerAds.Show();
        if (m_interstitialAds != null)
            m_interstitialAds.Enable();
    }

    @Override
    public void HideAds() {
        m_bannerAds.Hide();
        if (m_interstitialAds != null)
            m_interstitialAds.Disable();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (IsBannerAdsDisabled())
            m_menu.AlignButtons(0);
        else
            m_bannerAds.Show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_READ_ES_OPEN_FILE_DIALOG)
                OpenFileDialog();
            else if (requestCode == REQUEST_READ_ES_ON_NEW_INTENT)
                OpenFileOnNewIntent();
        } else {
            Snackbar.make(m_view, R.string.read_es_permission_denied, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * When the platform says a rationale should be shown, the request waits behind an indefinite
     * snackbar whose OK action asks. Otherwise it asks at once. The requestId comes back unchanged
     * in onRequestPermissionsResult.
     */
    private void requestReadEsPermission(final int requestId) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_EXTERNAL_STORAGE)) {
            Snackbar.make(m_view, R.string.read_es_rationale, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(MeshViewActivity.this,
                                new String[]{READ_EXTERNAL_STORAGE}, requestId);
                    }
                }).show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{READ_EXTERNAL_STORAGE}, requestId);
        }
    }

    /**
     * Builds four top menus whose ids are multiples of 100; OnMenuClick leaves these out of click
     * analytics. Submenu ids are chosen so OnMenuClick can test ranges, e.g. view directions
     * 210–260 fall in 201–299.
     */
    private void DrawMenuBar(int buttonsTopMargin)
    {
        m_menu = new MenuView(this, 4, buttonsTopMargin);

        m_menu.SetButtonDetails(0, "File", 100);
        m_menu.SetButtonDetails(1, "View", 200);
        m_menu.SetButtonDetails(2, "Mode", 300);
        m_menu.SetButtonDetails(3, "Tools", 400);

        // From API 33 only the document-picker entries exist (107–111), since OpenFileDialog
        // returns at once there. Older versions also get the legacy browser entries 110 and 120
        // and have no Save All.
        if (IsApiGreaterOrEqualTo33()) {
            m_menu.AddSubMenu(0, "Open", 107);
            m_menu.AddSubMenu(0, "Add", 108);
            m_menu.AddSubMenu(0, "Save Selection", 109);
            m_menu.AddSubMenu(0, "Save All", 111);
        } else {
            m_menu.AddSubMenu(0, "Open (Beta)", 107);
            m_menu.AddSubMenu(0, "Add (Beta)", 108);
            m_menu.AddSubMenu(0, "Save (Beta)", 109);
            m_menu.AddSubMenu(0, "Open", 110);
            m_menu.AddSubMenu(0, "Add", 120);
        }

        m_menu.AddDualSubMenu(1, "Top", 210, "Bottom", 220);
        m_menu.AddDualSubMenu(1, "Left", 230, "Right", 240);
        m_menu.AddDualSubMenu(1, "Front", 250, "Back", 260);
        // The toggle switches between two ids, 510 and 520, which OnMenuClick maps to orthographic
        // and perspective projection.
        m_menu.AddSubMenuToggle(1, "Orthographic", 510,
                                "Perspective", 520);

        m_menu.AddSubMenu(2, "Shaded", 310);
        m_menu.AddSubMenu(2, "Combined", 320);
        m_menu.AddSubMenu(2, "Wireframe", 330);
        m_menu.AddSubMenu(2, "Points", 350);

        m_menu.AddSubMenu(3, "Boundaries", 410);
        m_menu.AddSubMenu(3, "Separate", 420);
        m_menu.AddSubMenu(3, "Invert", 430);
        m_menu.AddSubMenu(3, "Delete", 440);

        // Paid entries follow the fixed ones in HashMap iteration order, which the map does not
        // guarantee to match insertion order.
        for (PaidProduct product : m_paidProducts.values()) {
            m_menu.AddSubMenu(product.GetParentMenuIndex(), product.GetButtonText(),
                    product.GetButtonId());
        }
    }

    /**
     * Disables every product whose button id is not in the given set; called only after a full
     * owned-purchase list has been processed.
     */
    private void DisablePaidProductsIfNotPurchased(Set<Integer> toBeEnabled) {
        for (PaidProduct product : m_paidProducts.values()) {
            if (!toBeEnabled.contains(product.GetButtonId())) {
                Logcat.de(TAG, className() + "::DISABLE " + StringUtils.GetLastTokenAfterSplit(product.GetSku()));
                product.Disable();
            }
        }
    }

    @Override
    public void UpdateMenuButtonText(int menuItem, String title) {
        m_menu.UpdateMenuText(menuItem, title);
    }

    /**
     * With the flag false, the list is treated as the complete owned set: Pro is cleared first,
     * and products missing from the list are disabled at the end. With the flag true, products are
     * only enabled, a pro match logs pro_purchase_completed, and the review flag is stored. For
     * example, an empty list with false disables every product.
     */
    void OnPurchasesUpdated(List<String> purchasedSkus, boolean reduceTestIfTestProductIsNotPurchase) {
        Set<Integer> toBeEnabled = new HashSet<>();
        PaidProduct proProduct = m_paidProducts.get(PRO_BUTTON_ID);
        String proSku = (proProduct != null) ? proProduct.GetSku() : "";
        if (!reduceTestIfTestProductIsNotPurchase)
            m_proEnabled = false;
        for (String sku : purchasedSkus) {
            if (sku.equals(proSku)) {
                // A full owned list without the pro SKU clears it again. Pro enables every
                // product except the pro button itself, and it also turns off banners and
                // interstitial gating.
                m_proEnabled = true;
                if (reduceTestIfTestProductIsNotPurchase)
                    LogEvent("pro_purchase_completed", null);
            }
            // Each purchased SKU is matched against every product, so one SKU can enable several
            // products if they share it.
            for (PaidProduct product : m_paidProducts.values()) {
                if (product.GetSku().equals(sku)) {
                    Logcat.de(TAG, className() + "::ENABLE " + StringUtils.GetLastTokenAfterSplit(product.GetSku()));
                    product.Enable();
                    toBeEnabled.add(product.GetButtonId());
                }
            }
        }

        if (m_proEnabled) {
            for (PaidProduct product : m_paidProducts.values()) {
                if (product.GetButtonId() != PRO_BUTTON_ID) {
                    product.Enable();
                    toBeEnabled.add(product.GetButtonId());
                }
            }
        }

        // Only the flag-true path sets the pending-review flag that OnOpenGLContextCreated later
        // consumes.
        if (reduceTestIfTestProductIsNotPurchase) {
            GetSharedPreferences().edit().putBoolean(PENDING_REVIEW_KEY, true).apply();
        }

        if (!reduceTestIfTestProductIsNotPurchase)
            DisablePaidProductsIfNotPurchased(toBeEnabled);
    }

    /**
     * Banners stay on unless Pro is active or the remove-ads product is owned. A missing
     * remove-ads entry counts as not owned.
     */
    private boolean IsBannerAdsDisabled() {
        if (m_proEnabled)
            return true;
        PaidProduct product = m_paidProducts.get(REMOVE_ADS_BUTTON_ID);
        if (product == null)
            return false;
        return product.IsPurchased();
    }

    /**
     * Reads the per-feature expiry time, where a missing key gives 0, which is always in the past.
     * After an unlock at time T the expiry is T+7,200,000, so a check at T+1h is true and one at
     * T+2h is false because the comparison is strict.
     */
    boolean isRewardUnlocked(String feature) {
        long expiry = GetSharedPreferences().getLong(REWARD_UNLOCK_EXPIRY_KEY + "." + feature, 0);
        return System.currentTimeMillis() < expiry;
    }

    /**
     * The unlock goes to whichever feature last opened the Pro offer, because the key suffix is
     * m_pendingProTrigger. That field therefore has to be set before the rewarded ad is watched.
     */
    void OnRewardEarned() {
        long expiry = System.currentTimeMillis() + REWARD_UNLOCK_DURATION_MS;
        GetSharedPreferences().edit()
            .putLong(REWARD_UNLOCK_EXPIRY_KEY + "." + m_pendingProTrigger, expiry).apply();
        ShowToast("Feature unlocked for 2 hours!", Toast.LENGTH_LONG);
    }

    /**
     * The rewarded-ad helper is asked to show when an ad is ready; crediting the reward happens
     * separately in OnRewardEarned.
     */
    @Override
    public void OnWatchAdClicked() {
        if (m_rewardedAds != null)
            m_rewardedAds.ShowWhenReady();
    }

    private boolean ReadEsGranted() {
        return ActivityCompat.checkSelfPermission(MeshViewActivity.this,
            READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From API 33 this does nothing, so the legacy browser only opens on older versions. There,
     * with read permission, it first offers the all-files-access dialog when that access is
     * missing and then opens the browser; without permission it asks, and a grant calls this
     * method again.
     */
    private void OpenFileDialog()
    {
        if (IsApiGreaterOrEqualTo33()) {
            return;
        }

        if (ReadEsGranted()) {
            ShowAllFilesAccessDialog();
            new FileBrowser(this, GetSharedPreferences(), true).show();
        }
        else
            requestReadEsPermission(REQUEST_READ_ES_OPEN_FILE_DIALOG);
    }

    private void ShowSectionViewDialog()
    {
        new SectionView(this, m_sectionSettings).show();
    }

    /**
     * Switches the renderer to show normals before the dialog opens, so the length, color and
     * thickness changes made in the dialog can be seen.
     */
    private void ShowNormalsDialog()
    {
        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_view.SetDrawingMode(DrawingMode.SHOW_NORMALS.Value());
            }
        });

        new NormalsConfigDialog(this, m_normalsSettings).show();
    }

    private void ShowColorSettings() {
        // The current drawing mode is passed to the settings dialog along with the stored colors.
        new Settings(this, m_colorSettings, m_view.GetDrawingMode()).show();
    }

    private void ShowLightSettings()
    {
        new LightSettingsDialog(MeshViewActivity.this, m_lightSettings).show();
    }

    private void OpenSaveDialog() {
        new SaveDialog(this, GetSharedPreferences()).show();
    }

    /**
     * The status line is reset at once on the UI thread, and the meshes are removed later on the
     * GL thread.
     */
    private void UndrawObjects()
    {
        ResetSceneStatus();

        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_view.UndrawObjects();
            }
        });
    }

    @Override
    public void OnFileSave(String filePath)
    {
        OnShowProgress("Saving File : " + filePath);

        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_view.SaveSelected(filePath);
            }
        });
    }

    /**
     * Returns only the last path segment, e.g. "/sdcard/models/part.stl" gives "part.stl".
     */
    private String GetFileName(String fileNameFull) {
        File file = new File(fileNameFull);
        return file.getName();
    }

    @Override
    public void OnSelectionSaved() {
        ShowToast("The selection is successfully saved", Toast.LENGTH_LONG);
    }

    @Override
    public void OnNewMeshAddedToScene(int meshId)
    {
        String path = m_filePathsQueue.poll();
        Logcat.de(TAG, className() + "::OnNewMeshAddedToScene, file path: " + path);
        // A mesh added without a queued path gets no entry, so later lookups see it as having no
        // source file.
        if (path != null)
            m_meshIdToFilePath.put(meshId, path);

        m_sectionSettings.reset();

        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_view.UpdateSectionView(0, 0, 0, 0, 0, 0);
            }
        });

        if (m_stlOperationIsIdle != null)
            m_stlOperationIsIdle.decrement();

        if (IsMultiFileLoading()) {
            m_multiFileLoaded++;
            LoadNextPendingUri();
        } else if (m_deferInterstitialToAfterLoad) {
            m_deferInterstitialToAfterLoad = false;
            ShowInterstitialAdsIfCounterReady();
        } else
            ShowSessionFirstInterstitial();
    }

    @Override
    public void OnMeshDeletedFromScene(int meshId) {
        if (meshId < 0) {
            if (m_stlOperationIsIdle != null)
                m_stlOperationIsIdle.decrement();
            return;
        }
        m_meshIdToFilePath.remove(meshId);
        if (m_stlOperationIsIdle != null)
            m_stlOperationIsIdle.decrement();
    }

    /**
     * Records whether only the selection is saved, because onActivityResult needs it after the
     * picker returns. The picker suggests "selection.stl" or "scene.stl" and filters for the STL
     * MIME type.
     */
    private void SaveSelectedBeta(boolean selectionOnly) {
        m_pendingSaveSelectionOnly = selectionOnly;
        m_qualifyingAdAction = true;
        String fileName = selectionOnly ? "selection.stl" : "scene.stl";
        Intent saveIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        saveIntent.addCategory(Intent.CATEGORY_OPENABLE);
        saveIntent.setType("application/vnd.ms-pki.stl");
        saveIntent.putExtra(Intent.EXTRA_TITLE, fileName);
        startActivityForResult(saveIntent, SAVE_FILE_SAF_BETA);
    }

    /**
     * Nullable so that null can mean no save is pending; onActivityResult treats null the same as
     * false.
     */
    private Boolean m_pendingSaveSelectionOnly = null;

    /**
     * Opens a multi-select document picker for STL files. The Open-or-Add choice is not passed
     * along; onActivityResult reads it from m_undrawAll, which the caller has already set.
     */
    private void OpenFileDialogBeta(boolean undrawAll) {
        if (undrawAll)
            m_qualifyingAdAction = true;
        else
            m_qualifyingAdAction = true;
        Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
        pickIntent.setType("application/vnd.ms-pki.stl");
        pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(pickIntent, OPEN_FILE_DIALOG_BETA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
    super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == SAVE_FILE_SAF_BETA && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                Uri uri = resultData.getData();

                // Set by SaveSelectedBeta right before the picker launched. It is cleared here so
                // the next save must set it again.
                // After the process was recreated the flag is gone, and the whole scene is saved.
                boolean selectionOnly = Boolean.TRUE.equals(m_pendingSaveSelectionOnly);
                m_pendingSaveSelectionOnly = null;

                Logcat.de(TAG, className() + " Save selection (Beta) " + uri.toString()
                    + ", selectionOnly=" + selectionOnly);

                OnShowProgress("Saving the selection...");

                // The local selectionOnly is captured because the field has already been cleared
                // when the GL thread runs this.
                m_view.queueEvent(() -> m_view.SaveSelection(uri, selectionOnly));
            }
        }
        else if (requestCode == OPEN_FILE_DIALOG_BETA && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                List<Uri> uris = new ArrayList<>();

                // A multi-select result carries its items in ClipData and takes precedence; a
                // single pick may only set getData.
                if (resultData.getClipData() != null) {
                    ClipData items = resultData.getClipData();
                    for (int i = 0; i < items.getItemCount(); i++) {
                        uris.add(items.getItemAt(i).getUri());
                    }
                } else if (resultData.getData() != null) {
                    uris.add(resultData.getData());
                }

                if (!uris.isEmpty()) {
                    // The event source is "open" or "add" depending on the mode chosen in the
                    // menu.
                    LogFileOpen(m_undrawAll ? "open" : "add", uris.size(), null);

                    // The deferral is set before anything loads, so the mesh callback, not
                    // onResume, decides when the ad shows. Because the platform calls
                    // onActivityResult before onResume, onResume already sees it set.
                    m_deferInterstitialToAfterLoad = true;
                    UndrawAll();

                    // A single file loads directly with no batch counters, so its
                    // OnNewMeshAddedToScene takes the deferred-interstitial branch.
                    if (uris.size() == 1) {
                        Uri uri = uris.get(0);
                        Logcat.de(TAG, className() + " Open/Add (Beta) " + uri.toString());
                        FileManager fileManager = new FileManager(this, GetSharedPreferences());
                        fileManager.DownloadFile(uri);
                    } else {
                        Logcat.de(TAG, className() + " Open/Add (Beta) multi-select: " + uris.size() + " files");
                        LoadMultipleFiles(uris, "picker");
                    }
                }
            }
        }
    }

    /**
     * Clears the scene only in Open mode, so Add keeps the meshes already loaded.
     */
    private void UndrawAll()
    {
        if (m_undrawAll)
            UndrawObjects();
    }

    /**
     * Copies the URIs into a queue and loads them one at a time: the next file starts only after
     * the previous one reaches OnNewMeshAddedToScene or OnException. One test count is taken per
     * file and released in whichever of those callbacks ends it. For example, three URIs with one
     * failure end with loaded 2 and skipped 1.
     */
    void LoadMultipleFiles(List<Uri> uris, String source) {
        m_pendingUris = new LinkedList<>(uris);
        m_multiFileTotal = uris.size();
        m_multiFileLoaded = 0;
        m_multiFileSkipped = 0;
        if (m_stlOperationIsIdle != null) {
            for (int i = 0; i < m_multiFileTotal; i++)
                m_stlOperationIsIdle.increment();
        }

        Bundle multiBundle = new Bundle();
        multiBundle.putInt("file_count", m_multiFileTotal);
        multiBundle.putString("source", source);
        LogEvent("multi_file_open", multiBundle);

        LoadNextPendingUri();
    }

    /**
     * The logged position is finished files plus one, e.g. after one loaded and none skipped with
     * three in total it shows "(2/3)". An empty or null queue ends the batch.
     */
    private void LoadNextPendingUri() {
        if (m_pendingUris != null && !m_pendingUris.isEmpty()) {
            Uri uri = m_pendingUris.poll();
            Logcat.de(TAG, className() + " LoadNextPendingUri: " + uri.toString()
                + " (" + (m_multiFileLoaded + m_multiFileSkipped + 1) + "/" + m_multiFileTotal + ")");
            FileManager fileManager = new FileManager(this, GetSharedPreferences());
            fileManager.DownloadFile(uri);
        } else {
            OnMultiFileLoadComplete();
        }
    }

    /**
     * The total > 0 guard makes a repeated call a no-op once the counters are reset. A summary
     * toast appears only when something was skipped, e.g. "Loaded 2/3 files (1 skipped)". A
     * deferred ad goes straight to ShowSessionFirstInterstitial, so m_qualifyingAdAction is not
     * required here.
     */
    private void OnMultiFileLoadComplete() {
        if (m_multiFileTotal > 0) {
            if (m_multiFileSkipped > 0) {
                String msg = "Loaded " + m_multiFileLoaded + "/" + m_multiFileTotal
                    + " files (" + m_multiFileSkipped + " skipped)";
                ShowToast(msg, Toast.LENGTH_LONG);
            }
            m_multiFileTotal = 0;
            m_multiFileLoaded = 0;
            m_multiFileSkipped = 0;
            m_pendingUris = null;

            if (m_deferInterstitialToAfterLoad) {
                m_deferInterstitialToAfterLoad = false;
                ShowSessionFirstInterstitial();
            }
        }
    }

    private boolean IsMultiFileLoading() {
        return m_multiFileTotal > 0;
    }

    @Override
    public void OnMenuClick(int menuItem) {
        if (menuItem % 100 != 0) {
            Bundle bundle = new Bundle();
            bundle.putString("item_id", Integer.toString(menuItem));
            LogEvent("on_menu_click", bundle);
        }

        // Any tool or measuring item from 410 to 480 leaves distance measuring and clears its
        // marks on the GL thread; choosing Distance (470) again then starts a fresh measurement.
        if (m_measurementMode && menuItem >= 410
                && menuItem <= 480) {
            exitMeasurementMode();
            m_view.queueEvent(() -> m_view.ClearMeasurement());
        }

        // The printability dialog does not block touches elsewhere, so menu clicks can arrive
        // while it is open. It is closed for file actions, tools 410–440 and a new printability
        // run.
        if (menuItem == 107 ||
                menuItem == 108 ||
                menuItem == 109 ||
                menuItem == 110 ||
                menuItem == 111 ||
                menuItem >= 410 && menuItem <= 440 ||
                menuItem == 490) {
            dismissPrintabilityDialog();
        }

        // m_undrawAll is set before the picker opens because the picker result reads it to choose
        // between replacing and adding.
        if (menuItem == 107) {
            m_undrawAll = true;
            OpenFileDialogBeta(m_undrawAll);
        } else if (menuItem == 108) {
            m_undrawAll = false;
            OpenFileDialogBeta(m_undrawAll);
        } else if (menuItem == 109) {
            if (GetSelectedStlFilePath() != null)
                SaveSelectedBeta(true);
            else
                Snackbar.make(m_view, R.string.save_no_selection, Snackbar.LENGTH_LONG).show();
        } else if (menuItem == 111) {
            if (CoreUtils.GetNModelsOnScene() > 0)
                SaveSelectedBeta(false);
            else
                Snackbar.make(m_view, R.string.save_no_objects, Snackbar.LENGTH_LONG).show();
        } else if (menuItem == 110) {
            m_undrawAll = true;
            OpenFileDialog();
        } else if (menuItem == 120) {
            m_undrawAll = false;
            OpenFileDialog();
        } else if (menuItem == 125) {
            PaidProduct product = m_paidProducts.get(menuItem);
            if (product != null) {
                if (product.IsPurchased() || m_proEnabled || isRewardUnlocked("slice"))
                    ShowSectionViewDialog();
                else {
                    PaidProduct proProduct = m_paidProducts.get(PRO_BUTTON_ID);
                    if (proProduct != null) {
                        m_pendingProTrigger = "slice";
                        QueryProductDetailsAsync(proProduct.GetSku());
                    }
                }
            }
        } else if (menuItem == 130) {
            PaidProduct product = m_paidProducts.get(menuItem);
            if (product != null) {
                if (product.IsPurchased() || m_proEnabled || isRewardUnlocked("colors"))
                    ShowColorSettings();
                else {
                    PaidProduct proProduct = m_paidProducts.get(PRO_BUTTON_ID);
                    if (proProduct != null) {
                        m_pendingProTrigger = "colors";
                        QueryProductDetailsAsync(proProduct.GetSku());
                    }
                }
            }
        } else if (menuItem == 131) {
            PaidProduct product = m_paidProducts.get(menuItem);
            if (product != null) {
                if (product.IsPurchased() || m_proEnabled || isRewardUnlocked("light"))
                    ShowLightSettings();
                else {
                    PaidProduct proProduct = m_paidProducts.get(PRO_BUTTON_ID);
                    if (proProduct != null) {
                        m_pendingProTrigger = "light";
                        QueryProductDetailsAsync(proProduct.GetSku());
                    }
                }
            }
        } else if (menuItem == REMOVE_ADS_BUTTON_ID) {
            PaidProduct product = m_paidProducts.get(menuItem);
            if (product != null) {
                if (product.IsPurchased() || m_proEnabled) {
                    ShowToast("Ads are already removed!", Toast.LENGTH_LONG);
                } else {
                    PaidProduct proProduct = m_paidProducts.get(PRO_BUTTON_ID);
                    if (proProduct != null) {
                        m_pendingProTrigger = "remove_ads";
                        QueryProductDetailsAsync(proProduct.GetSku());
                    }
                }
            }
        } else if (menuItem == 140) {
            if (ValidSelection()) {
                OpenSaveDialog();
            }
        // view directions
        } else if (menuItem > 200 && menuItem < 300) {
            m_view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    m_view.SetView(menuItem);
                }
            });
        // drawing modes
        } else if (menuItem == 310) {
            m_view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    m_view.SetDrawingMode(DrawingMode.SHADED.Value());
                }
            });
        } else if (menuItem == 320) {
            m_view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    m_view.SetDrawingMode(DrawingMode.SHADED_WIREFRAME.Value());
                }
            });
        } else if (menuItem == 330) {
            m_view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    m_view.SetDrawingMode(DrawingMode.WIREFRAME.Value());
                }
            });
        } else if (menuItem == 340) {
            m_view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    m_view.SetDrawingMode(DrawingMode.FACES.Value());
                }
            });
        } else if (menuItem == 350) {
            m_view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    m_view.SetDrawingMode(DrawingMode.POINTS.Value());
                }
            });
        } else if (menuItem == 360) {
            PaidProduct product = m_paidProducts.get(menuItem);
            if (product != null) {
                if (product.IsPurchased() || m_proEnabled || isRewardUnlocked("normals"))
                    ShowNormalsDialog();
                else {
                    PaidProduct proProduct = m_paidProducts.get(PRO_BUTTON_ID);
                    if (proProduct != null) {
                        m_pendingProTrigger = "normals";
                        QueryProductDetailsAsync(proProduct.GetSku());
                    }
                }
            }
        // tools
        } else if (menuItem == 410) {
            // The test count is released in OnBoundaryFound.
            if (ValidSelection()) {
                if (m_stlOperationIsIdle != null)
                    m_stlOperationIsIdle.increment();
                OnShowProgress("Calculating boundaries");
                m_tools.FindBoundary();
            }
        } else if (menuItem == 420) {
            // The test count is released by OnUnconnectedFound when only one mesh exists, and by
            // OnUnconnectedDrawn otherwise.
            if (ValidSelection()) {
                if (m_stlOperationIsIdle != null)
                    m_stlOperationIsIdle.increment();
                OnShowProgress("Calculating unconnected meshes");
                m_tools.FindUnconnected();
            }
        } else if (menuItem == 430) {
            // No test count here; OnNormalsInverted hides the progress and redraws.
            if (ValidSelection()) {
                OnShowProgress("Inverting mesh normals");
                m_tools.InvertNormals();
            }
        } else if (menuItem == 440) {
            // The UI deselect runs first, then the deletion on the GL thread.
            // OnMeshDeletedFromScene releases the count.
            if (ValidSelection())
            {
                if (m_stlOperationIsIdle != null)
                    m_stlOperationIsIdle.increment();
                OnMeshDeselected();

                m_view.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        m_view.DeleteSelectedMesh();
                    }
                });
            }
        } else if (menuItem == 450) {
            PaidProduct product = m_paidProducts.get(menuItem);
            if (product != null) {
                if (product.IsPurchased() || m_proEnabled || isRewardUnlocked("volume")) {
                    if (ValidSelection()) {
                        OnShowProgress("Calculating mesh volume");
                        m_tools.CalculateVolume();
                    }
                } else {
                    PaidProduct proProduct = m_paidProducts.get(PRO_BUTTON_ID);
                    if (proProduct != null) {
                        m_pendingProTrigger = "volume";
                        QueryProductDetailsAsync(proProduct.GetSku());
                    }
                }
            }
        } else if (menuItem == 460) {
            PaidProduct product = m_paidProducts.get(menuItem);
            if (product != null) {
                if (product.IsPurchased() || m_proEnabled || isRewardUnlocked("area")) {
                    if (ValidSelection()) {
                        OnShowProgress("Calculating surface area");
                        m_tools.CalculateSurfaceArea();
                    }
                } else {
                    PaidProduct proProduct = m_paidProducts.get(PRO_BUTTON_ID);
                    if (proProduct != null) {
                        m_pendingProTrigger = "area";
                        QueryProductDetailsAsync(proProduct.GetSku());
                    }
                }
            }
        } else if (menuItem == 470) {
            PaidProduct product = m_paidProducts.get(menuItem);
            if (product != null) {
                if (product.IsPurchased() || m_proEnabled || isRewardUnlocked("distance")) {
                    if (CoreUtils.GetNModelsOnScene() > 0)
                        enterMeasurementMode();
                    else
                        Snackbar.make(m_view, "Open a model first to measure", Snackbar.LENGTH_LONG).show();
                } else {
                    PaidProduct proProduct = m_paidProducts.get(PRO_BUTTON_ID);
                    if (proProduct != null) {
                        m_pendingProTrigger = "distance";
                        QueryProductDetailsAsync(proProduct.GetSku());
                    }
                }
            }
        } else if (menuItem == 480) {
            PaidProduct product = m_paidProducts.get(menuItem);
            if (product != null) {
                if (product.IsPurchased() || m_proEnabled || isRewardUnlocked("properties")) {
                    if (ValidSelection()) {
                        showPropertiesDialog();
                    }
                } else {
                    PaidProduct proProduct = m_paidProducts.get(PRO_BUTTON_ID);
                    if (proProduct != null) {
                        m_pendingProTrigger = "properties";
                        QueryProductDetailsAsync(proProduct.GetSku());
                    }
                }
            }
        } else if (menuItem == 490) {
            PaidProduct product = m_paidProducts.get(menuItem);
            if (product != null) {
                if (product.IsPurchased() || m_proEnabled || isRewardUnlocked("printability")) {
                    if (ValidSelection()) {
                        if (m_stlOperationIsIdle != null)
                            m_stlOperationIsIdle.increment();
                        OnShowProgress("Checking printability");
                        m_tools.RunPrintabilityCheck();
                    }
                } else {
                    PaidProduct proProduct = m_paidProducts.get(PRO_BUTTON_ID);
                    if (proProduct != null) {
                        m_pendingProTrigger = "printability";
                        QueryProductDetailsAsync(proProduct.GetSku());
                    }
                }
            }
        } else if (menuItem == 499) {
            PaidProduct product = m_paidProducts.get(menuItem);
            if (product != null) {
                if (product.IsPurchased()) {
                    final Snackbar bar = Snackbar.make(m_view,"TEST PRODUCT IS PURCHASED",
                                                       Snackbar.LENGTH_INDEFINITE);
                    bar.setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bar.dismiss();
                        }
                    }).show();
                }
                else
                    QueryProductDetailsAsync(product.GetSku());
            }
        } else if (menuItem == PRO_BUTTON_ID) {
            if (m_proEnabled) {
                ShowToast("Pro is already active!", Toast.LENGTH_LONG);
            } else {
                PaidProduct product = m_paidProducts.get(PRO_BUTTON_ID);
                if (product != null) {
                    m_pendingProTrigger = "pro_button";
                    QueryProductDetailsAsync(product.GetSku());
                }
            }
        // projection
        } else if (menuItem == 510) {
            m_view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    m_view.EnableOrthographic();
                }
            });
        } else if (menuItem == 520) {
            m_view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    m_view.EnablePerspective();
                }
            });
        }
    }

    /**
     * Tells the user to select a mesh when none is selected, so callers only need to test the
     * result.
     */
    private boolean ValidSelection() {
        boolean validSelection = m_view.IsSelected();
        if (!validSelection)
            Snackbar.make(m_view, "Select a mesh first", Snackbar.LENGTH_LONG).show();
        return validSelection;
    }

    /**
     * Preference flag written when the survey is shown.
     */
    private static final String SURVEY_COMPLETED_KEY = "fsv.survey.completed";

    /**
     * The survey is marked complete before it is displayed, and it takes this session's
     * interstitial slot so no interstitial follows it.
     */
    private void showIndustrySurvey() {
        GetSharedPreferences().edit().putBoolean(SURVEY_COMPLETED_KEY, true).apply();
        m_shownInterstitialThisSession = true;
        IndustrySurveyDialog.newInstance()
            .show(getSupportFragmentManager(), "IndustrySurveyDialog");
    }

    /**
     * Asynchronous: the review flow is launched only if the request task succeeds, and a failure
     * is silent. The event records that a launch was requested, not that a review was left.
     */
    private void RequestInAppReview()
    {
        ReviewManager reviewManager = ReviewManagerFactory.create(this);
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                reviewManager.launchReviewFlow(this, reviewInfo);
                LogEvent("in_app_review_requested", null);
            }
        });
    }

    /**
     * Integers are stored as strings: a missing key reads as "0" and returns 0, and a stored text
     * that is not an integer makes Integer.parseInt throw NumberFormatException.
     */
    private int GetSavedValue(String key)
    {
        return Integer.parseInt(GetSharedPreferences().getString(key, "0"));
    }

    /**
     * Counterpart of GetSavedValue, writing the value in decimal text.
     */
    private void SaveValue(String key, int value)
    {
        SharedPreferences.Editor editor = GetSharedPreferences().edit();
        editor.putString(key, Integer.toString(value));
        editor.apply();
    }

    @Override
    public void OnShowProgress(String msg) {
        m_menu.ShowProgress(msg);
    }

    /**
     * Non-null only while the last shown printability dialog is tracked; dismissPrintabilityDialog
     * always clears it.
     */
    private AlertDialog m_printabilityDialog;

    private void dismissPrintabilityDialog() {
        if (m_printabilityDialog != null && m_printabilityDialog.isShowing())
            m_printabilityDialog.dismiss();
        m_printabilityDialog = null;
    }

    @Override
    public void OnSetProgress(int progress)
    {
        m_menu.SetProgressValue(progress);
    }

    @Override
    public void OnHideProgress()
    {
        m_menu.HideProgress();
    }

    @Override
    protected void onPause() {
        Logcat.de(TAG, className() + "::onPause");

        if (m_bannerAds != null)
            m_bannerAds.OnPause();
        if (m_interstitialAds != null)
            m_interstitialAds.CancelPendingShow();

        super.onPause();
        m_view.onPause();
    }

    private boolean IsApiGreaterOrEqualTo30() {
        return IsApiGreaterOrEqualToX(Build.VERSION_CODES.R);
    }

    private boolean IsApiGreaterOrEqualTo33() {
        return IsApiGreaterOrEqualToX(Build.VERSION_CODES.TIRAMISU);
    }

    private boolean IsApiGreaterOrEqualToX(final int x)
    {
        return Build.VERSION.SDK_INT >= x;
    }

    /**
     * Below API 30 there is no all-files-access permission to check, so access counts as enabled.
     */
    private boolean AllFilesAccessEnabled() {
        if (IsApiGreaterOrEqualTo30()) {
            return Environment.isExternalStorageManager();
        }
        return true;
    }

    /**
     * Shows the session's interstitial only when no load is deferring it, none has been shown yet,
     * and a picker action qualified. After a save picker, onResume reaches this with the deferral
     * false, so the ad can appear as soon as the user returns.
     */
    private void ShowInterstitialAdsIfCounterReady() {
        if (!m_deferInterstitialToAfterLoad && !m_shownInterstitialThisSession && m_qualifyingAdAction) {
            ShowSessionFirstInterstitial();
        }
    }

    /**
     * Skipped in instrumentation runs and after one ad this session. The shown flag is set only
     * when the helper is enabled, so while ads are disabled the slot is not used up.
     */
    private void ShowSessionFirstInterstitial() {
        if (FsvAds.isRunningInstrumentation() || m_shownInterstitialThisSession)
            return;
        int sessionCount = GetSharedPreferences().getInt(SESSION_COUNT_KEY, 0);
        if (sessionCount > NEW_USER_GRACE_SESSIONS) {
            if (m_interstitialAds != null && m_interstitialAds.Enabled()) {
                m_shownInterstitialThisSession = true;
                m_qualifyingAdAction = false;
                m_interstitialAds.ShowWhenReady();
            }
        }
    }

    @Override
    protected void onResume() {
        Logcat.de(TAG, className() + "::onResume");

        super.onResume();
        if (m_bannerAds != null)
            m_bannerAds.OnResume();

        // Runs before the view resumes, so a save picker's return can trigger the ad straight
        // away.
        ShowInterstitialAdsIfCounterReady();

        m_view.onResume();

        if (AllFilesAccessEnabled())
            Logcat.de(TAG, className() + "::All files access is ENABLED");
        else
            Logcat.de(TAG, className() + "::API >= 30, all files access is DISABLED");

        // Purchases are queried on every resume so that a purchase or cancellation made elsewhere
        // is picked up.
        QueryPurchases();
    }

    private void QueryPurchases() {
        Logcat.de(TAG, className() + "::QueryPurchases");
        if (m_billingManager != null)
            m_billingManager.queryPurchases();
    }

    @Override
    protected void onDestroy() {
        if (m_billingManager != null)
            m_billingManager.destroy();
        if (m_bannerAds != null)
            m_bannerAds.OnDestroy();
        if (m_interstitialAds != null)
            m_interstitialAds.CancelPendingShow();
        super.onDestroy();
    }

    /**
     * Every preference in this activity, settings included, lives in this one private file.
     */
    private SharedPreferences GetSharedPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void OnDemoStlSelected() {
        if (m_stlOperationIsIdle != null)
            m_stlOperationIsIdle.increment();

        UndrawAll();
        FileManager fileManager = new FileManager(this, GetSharedPreferences());
        fileManager.LoadDemoStl("app_name.stl", 80884L);
    }

    @Override
    public void OnFileSelected(String filePath) {
        if (m_stlOperationIsIdle != null)
            m_stlOperationIsIdle.increment();

        UndrawAll();
        FileManager fileManager = new FileManager(this, GetSharedPreferences());
        fileManager.LoadFile(filePath);
    }

    @Override
    public void OnNormalsInverted() {
        OnHideProgress();

        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_view.RedrawInvertedMesh();
            }
        });
    }

    // callback from Tools
    @Override
    public void OnUnconnectedFound(int noMeshes) {
        OnHideProgress();

        if (noMeshes == 1) {
            ShowToast("There is a single mesh only", Toast.LENGTH_LONG);
            // Nothing is drawn, so no OnUnconnectedDrawn releases the count of menu item 420.
            if (m_stlOperationIsIdle != null)
                m_stlOperationIsIdle.decrement();
        }
        else {
            ShowToast(Integer.toString(noMeshes) + " unconnected meshes found", Toast.LENGTH_LONG);
            OnMeshDeselected();

            m_view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    m_view.DrawMeshComponents();
                    m_view.ResetSelection();
                }
            });
        }
    }

    // callback
    @Override
    public void OnUnconnectedDrawn() {
        if (m_stlOperationIsIdle != null)
            m_stlOperationIsIdle.decrement();
    }

    /**
     * Returns null when the selected mesh id has no recorded path.
     */
    private String GetSelectedStlFilePath() {
        int meshId = CoreUtils.GetMeshIdInSelection();
        return m_meshIdToFilePath.get(meshId);
    }

    // callback
    @Override
    public void OnBoundaryFound(int noBoundaries) {
        OnHideProgress();

        if (noBoundaries == 0) {
            ShowToast("No boundaries found", Toast.LENGTH_LONG);
        }
        else {
            ShowToast(Integer.toString(noBoundaries) + " boundaries found", Toast.LENGTH_LONG);

            m_view.queueEvent(new Runnable() {
                @Override
                public void run() {
                    m_view.DrawMeshBoundary();
                }
            });
        }

        if (m_stlOperationIsIdle != null)
            m_stlOperationIsIdle.decrement();
    }

    @Override
    public void ResetColorScheme() {
        m_colorSettings.SetDefaultColors();

        m_view.queueEvent(() -> {
            m_view.UpdateMeshColor(m_colorSettings.GetMeshColor());
            m_view.UpdateSceneColor(m_colorSettings.GetSceneColor());
            m_view.UpdateWireframeColor(m_colorSettings.GetWireframeColor());
            m_view.UpdatePointColor(m_colorSettings.GetPointColor());
        });
    }

    @Override
    public void OnRgbUpdated(int rgb, final String colorpicker) {
        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                if ( colorpicker.equals("Mesh"))
                    m_view.UpdateMeshColor(rgb);
                else if (colorpicker.equals("Scene"))
                    m_view.UpdateSceneColor(rgb);
                else if (colorpicker.equals("Wireframe"))
                    m_view.UpdateWireframeColor(rgb);
                else if (colorpicker.equals("Point"))
                    m_view.UpdatePointColor(rgb);
                else
                    throw new RuntimeException("Unknown drawing mode: " + colorpicker);
            }
        });
    }

    @Override
    public void OnLightSettingsUpdated(float ambient, float diffuse, float specular) {
        m_view.queueEvent(() -> m_view.UpdateLightSettings(ambient, diffuse, specular));
    }

    @Override
    public void ResetLightSettings() {
        m_lightSettings.SetDefaults();
    }

    @Override
    public void OnNormalsConfigUpdated(int length, int color, int thickness) {
        m_view.queueEvent(() -> m_view.UpdateNormalsConfig(length, color, thickness));
    }

    @Override
    public void ResetNormals() {
        m_normalsSettings.reset();

        m_view.queueEvent(() -> {
            m_view.SetDrawingMode(DrawingMode.SHADED.Value());
            m_view.UpdateNormalsConfig(NormalsSettings.DEFAULT_LENGTH, NormalsSettings.DEFAULT_COLOR,
                NormalsSettings.DEFAULT_THICKNESS);
        });
    }

    @Override
    public void OnSectionPlaneUpdated(final int xProgress, final int xNegativeProgress,
                                      final int yProgress, final int yNegativeProgress,
                                      final int zProgress, final int zNegativeProgress) {
        Logcat.de(null, xProgress + ", " + xNegativeProgress  + ", " +
              yProgress + ", " + yNegativeProgress  + ", " + zProgress + ", " +
              zNegativeProgress);

        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_view.UpdateSectionView(xProgress, xNegativeProgress, yProgress,
                                         yNegativeProgress, zProgress, zNegativeProgress);
            }
        });
    }

    // callback
    @Override
    public void OnFileLoaded(double executionTimeSec, String filePath) {
        Logcat.de(TAG, className() + "::OnFileLoaded " + new File(filePath).getName()
            + " in " + String.format("%.3f", executionTimeSec) + "s");

        if (m_measurementMode) {
            exitMeasurementMode();
            m_view.queueEvent(() -> m_view.ClearMeasurement());
        }

        // The path is queued before UpdateScene is posted so it is waiting when
        // OnNewMeshAddedToScene takes it.
        m_filePathsQueue.add(filePath);

        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_view.UpdateScene(m_colorSettings.GetMeshColor(),
                                   m_colorSettings.GetWireframeColor(),
                                   m_colorSettings.GetPointColor());
            }
        });
    }

    // callback
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logcat.de(TAG, className() + "::onNewIntent");

        setIntent(intent);
    }

    /**
     * True once the current intent's files have been handled; a missing intent or missing extra
     * gives false.
     */
    private boolean IsLaunchedViaNewIntent() {
        Intent intent = getIntent();
        if (intent == null)
            return false;

        return intent.getBooleanExtra(LAUNCHED_VIA_NEW_INTENT, false );
    }

    // callback
    @Override
    public void OnOpenGLContextCreated() {
        Logcat.de(TAG, className() + "::OnOpenGLContextCreated");

        if (m_menu == null)
            throw new RuntimeException("why menu is not created?");

        // low-level call, called from OpenGL thread only
        m_view.queueEvent(() -> {
            m_view.UpdateLightSettings(
                    m_lightSettings.GetAmbientFloat(),
                    m_lightSettings.GetDiffuseFloat(),
                    m_lightSettings.GetSpecularFloat());

            m_view.UpdateNormalsConfig(
                    m_normalsSettings.getLength(),
                    m_normalsSettings.getColor(),
                    m_normalsSettings.getThickness());
        });

        if (!IsLaunchedViaNewIntent()) {
            if (GetSharedPreferences().getBoolean(PENDING_REVIEW_KEY, false)) {
                GetSharedPreferences().edit().remove(PENDING_REVIEW_KEY).apply();
                RequestInAppReview();
            }

            OpenFileDialog();
        }

        if (!m_view.IsSelected())
            ResetSceneStatus();
    }

    // callback
    @Override
    public void OnGLSurfaceViewCreated() {
        Logcat.de(TAG, className() + "::OnGLSurfaceViewCreated");

        if (!IsLaunchedViaNewIntent()) {
            List<Uri> uris = ExtractUrisFromIntent(getIntent());
            if (!uris.isEmpty()) {
                getIntent().putExtra(LAUNCHED_VIA_NEW_INTENT, true);

                LogIntentOpen(getIntent(), uris);

                // A single SEND or SEND_MULTIPLE stream is copied directly. A VIEW-style URI goes
                // through OpenFileOnNewIntent, which may first need the storage permission below
                // API 33.
                if (uris.size() == 1) {
                    Uri uri = uris.get(0);
                    if (Intent.ACTION_SEND.equals(getIntent().getAction())
                            || Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
                        FileManager fileManager = new FileManager(this, GetSharedPreferences());
                        fileManager.DownloadFile(uri);
                    } else {
                        OpenFileOnNewIntent();
                    }
                } else {
                    // The batch takes one test count per file, so the count taken in onCreate is
                    // released here.
                    m_deferInterstitialToAfterLoad = true;
                    LoadMultipleFiles(uris, "intent");
                    if (m_stlOperationIsIdle != null)
                        m_stlOperationIsIdle.decrement();
                }
            }
        }
    }

    /**
     * SEND_MULTIPLE reads the stream list, SEND the single stream and any other action the data
     * URI. ClipData is used only when those found nothing, and null items are skipped. For
     * example, a VIEW intent with a data URI gives a list of one.
     */
    private List<Uri> ExtractUrisFromIntent(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (intent != null) {
            String action = intent.getAction();
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> streamUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (streamUris != null)
                    uris.addAll(streamUris);
            } else if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null)
                    uris.add(uri);
            } else if (intent.getData() != null) {
                uris.add(intent.getData());
            }
            if (uris.isEmpty() && intent.getClipData() != null) {
                ClipData items = intent.getClipData();
                for (int i = 0; i < items.getItemCount(); i++) {
                    Uri uri = items.getItemAt(i).getUri();
                    if (uri != null)
                        uris.add(uri);
                }
            }
        }
        return uris;
    }

    /**
     * Needs a non-empty list, since the scheme comes from the first URI; its only caller checks
     * this. Two events are logged: app_open with scheme, action and type, and file_open with a
     * source name derived from the action.
     */
    private void LogIntentOpen(Intent intent, List<Uri> uris) {
        String action = intent.getAction();
        String uriScheme = uris.get(0).getScheme();

        String uriSchemeStr = (uriScheme != null) ? uriScheme : "null";
        String action_str = (action != null) ? action : "null";
        String mimeType = (intent.getType() != null) ? intent.getType() : "null";
        Bundle openBundle = new Bundle();
        openBundle.putString("on_new_intent", uriSchemeStr);
        openBundle.putString("action", action_str);
        openBundle.putString("mime_type", mimeType);
        openBundle.putInt("file_count", uris.size());
        LogEvent("app_open", openBundle);

        String intentSource = Intent.ACTION_SEND_MULTIPLE.equals(action) ? "send_multiple" :
            Intent.ACTION_SEND.equals(action) ? "send" : "view";
        LogFileOpen(intentSource, uris.size(), intent.getType());
    }

    /**
     * The MIME type is added only when known; the picker path passes null.
     */
    private void LogFileOpen(String source, int fileCount, String mimeType) {
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        bundle.putInt("file_count", fileCount);
        if (mimeType != null)
            bundle.putString("mime_type", mimeType);
        LogEvent("file_open", bundle);
    }

    /**
     * From API 33 no read permission is requested. Below that, a missing grant is requested, and a
     * granted reply comes back through REQUEST_READ_ES_ON_NEW_INTENT to this method.
     */
    private void OpenFileOnNewIntent()
    {
        if (IsApiGreaterOrEqualTo33()) {
            OpenFileOnNewIntentImp();
        } else if (ReadEsGranted()) {
            OpenFileOnNewIntentImp();
        } else {
            requestReadEsPermission(REQUEST_READ_ES_ON_NEW_INTENT);
        }
    }

    /**
     * Reads only the intent's data URI. Content URIs are copied through DownloadFile and file URIs
     * load their path directly. Any other scheme throws, and a missing URI or scheme does nothing.
     */
    private void OpenFileOnNewIntentImp()
    {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null) {
                if (scheme.equals("content")) {
                    FileManager fileManager = new FileManager(this, GetSharedPreferences());
                    fileManager.DownloadFile(uri);
                } else if (scheme.equals("file")) {
                    String path = uri.getPath();
                    if (path != null) {
                        FileManager fileManager = new FileManager(this, GetSharedPreferences());
                        fileManager.LoadFile(path);
                    }
                } else {
                    throw new RuntimeException("Unknown URI scheme");
                }
            }
        }
    }

    /**
     * Uses the application context so the toast does not depend on this activity's window.
     */
    void ShowToast(final String msg, final int duration)
    {
        Toast.makeText(getApplicationContext(), msg, duration).show();
    }

    @Override
    public void LogEvent(String name, Bundle bundle)
    {
        m_firebase.logEvent(name, bundle);
    }

    // callback
    @Override
    public void OnException(String message) {
        ShowToast(message, Toast.LENGTH_LONG);

        OnHideProgress();

        if (IsMultiFileLoading()) {
            m_multiFileSkipped++;
            if (m_stlOperationIsIdle != null)
                m_stlOperationIsIdle.decrement();
            LoadNextPendingUri();
        }
    }

    @Override
    public void OnMeshSelected() {
        if (m_measurementMode)
            return;
        if (this.m_menu == null)
            return;
        int nFacesInMesh = CoreUtils.GetNFacesInSelection();
        float[] bbox = CoreUtils.GetSelectionBbox();
        String filePath = GetSelectedStlFilePath();
        String fileName = (filePath != null) ? GetFileName(filePath) : "";
        m_menu.SetStatus(m_menu.ToStatus(fileName, nFacesInMesh, bbox[0], bbox[1], bbox[2]));
    }

    @Override
    public void OnMeshDeselected() {
        if (m_measurementMode)
            return;
        ResetSceneStatus();
    }

    /**
     * Builds "No Selection  |  " plus the app name, version and trailing spaces. It falls back to
     * "No Selection " if this package's info cannot be found.
     */
    private String GetNoSelectionStatus() {
        String verName;
        String status;
        try {
            verName = this.getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            String appname = getString(R.string.app_name);
            status = "No Selection";
            status += "  |  " + appname + " " + verName + "        ";
        } catch (PackageManager.NameNotFoundException e) {
            status = "No Selection ";
        }

        return status;
    }

    /**
     * Does nothing until the menu exists, because callbacks can arrive early.
     */
    private void ResetSceneStatus() {
        if (m_menu == null)
            return;

        m_menu.ResetStatus(GetNoSelectionStatus());
    }

    /**
     * Integer codes passed to SetDrawingMode. They are given explicitly, so reordering the
     * constants does not change what is sent.
     */
    private enum DrawingMode {
        SHADED(0),
        SHADED_WIREFRAME(1),
        WIREFRAME(2),
        FACES(3),
        POINTS(4),
        SHOW_NORMALS(5);

        private int m_value;

        public int Value() {
            return m_value;
        }

        DrawingMode(int value) {
            m_value = value;
        }
    }

    /**
     * The dialog is shown only when all-files access is missing, which can happen only on API 30
     * and later.
     */
    private void ShowAllFilesAccessDialog() {
        if (!AllFilesAccessEnabled())
            AllFilesAccessDialog.newInstance().show(getSupportFragmentManager(), "AllFilesAccessDialog");
    }

    /**
     * Details are cached before any early return, so a later buy click can still find them.
     * Nothing is shown once the activity is finishing or destroyed, or after its state is saved,
     * when a fragment commit would throw. The Pro product gets the Pro dialog with the recorded
     * trigger; any other product gets the generic subscription dialog from the parsed details.
     */
    public void ShowProductDetails(@NonNull ProductDetails productDetails) {
        Logcat.de(TAG, className() + "::ShowProductDetails");

        m_productDetails.put(productDetails.getProductId(), productDetails);

        if (isFinishing() || isDestroyed())
            return;
        if (getSupportFragmentManager().isStateSaved())
            return;

        // Check if this is the Pro product
        PaidProduct proProduct = m_paidProducts.get(PRO_BUTTON_ID);
        boolean isPro = (proProduct != null && productDetails.getProductId().equals(proProduct.GetSku()));

        if (isPro) {
            Bundle bundle = new Bundle();
            bundle.putString("trigger", m_pendingProTrigger);
            LogEvent("pro_dialog_shown", bundle);

            ProPurchaseDialog dialog = ProPurchaseDialog.newInstance(
                    productDetails, m_pendingProTrigger);
            dialog.show(getSupportFragmentManager(), "ProPurchaseDialog");
        } else {
            SubscriptionProductInfo productInfo = ProductDetailsParser.parse(productDetails);
            PurchaseDialog dialog = PurchaseDialog.newInstance(
                    productInfo.getTitle(),
                    productInfo.getDescription(),
                    productInfo.getPrice(),
                    productInfo.getFreeTrialPeriod(),
                    productInfo.getSubscriptionPeriod(),
                    productInfo.getProductId());
            dialog.show(getSupportFragmentManager(), "PurchaseDialog");
        }

        if (m_stlOperationIsIdle != null)
            m_stlOperationIsIdle.decrement();
    }

    /**
     * Takes a test count that ShowProductDetails releases, and queries the product as a
     * subscription.
     */
    private void QueryProductDetailsAsync(String sku) {
        if (m_stlOperationIsIdle != null)
            m_stlOperationIsIdle.increment();

        List<String> skuList = Collections.singletonList(sku);
        m_billingManager.queryProductDetailsAsync(ProductType.SUBS, skuList, this);
    }

    // callback
    @Override
    public void OnBuyClickedPurchaseDialog(@NonNull String productId) {
        ProductDetails productDetails = m_productDetails.get(productId);
        if (productDetails != null) {
            String offerToken = "";
            if (productDetails.getSubscriptionOfferDetails() != null
                    && !productDetails.getSubscriptionOfferDetails().isEmpty()) {
                offerToken = productDetails.getSubscriptionOfferDetails()
                        .get(0).getOfferToken();
            }
            m_billingManager.initiatePurchaseFlow(productDetails, offerToken);
        }
    }

    @Override
    public void OnBuyClickedProDialog(@NonNull String productId, @NonNull String offerToken) {
        ProductDetails productDetails = m_productDetails.get(productId);
        if (productDetails != null) {
            m_billingManager.initiatePurchaseFlow(productDetails, offerToken);
        }
    }

    @Override
    public void OnGoToManageAppAllFilesAccessPermissions()
    {
        if (IsApiGreaterOrEqualTo30()) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                        Uri.fromParts("package", getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Uploads the source file of the selected mesh. A mesh without a recorded path has nothing
     * to send.
     */
    @Override
    public void OnUploadButtonTreatStockDialog()
    {
        String path = GetSelectedStlFilePath();
        if (path == null) {
            Snackbar.make(m_view, R.string.save_no_selection, Snackbar.LENGTH_LONG).show();
            return;
        }
        // The progress stays until one of the two upload callbacks below hides it.
        OnShowProgress("Uploading...");
        new UploadMeshTreatstock(new File(path), this).execute();
    }

    // callback from UploadMeshTreatstock
    @Override
    public void OnUploadedToTreatStockSuccess(String redirectUrl, String fileName)
    {
        OnHideProgress();
        TreatStockFileUploadedDialog.newInstance(redirectUrl, fileName)
            .show(getSupportFragmentManager(), "TreatStockFileUploadedDialog");
    }

    // callback from UploadMeshTreatstock
    @Override
    public void OnUploadedToTreatStockFailure(String message)
    {
        OnHideProgress();
        ShowToast(message, Toast.LENGTH_LONG);
    }

    @Override
    public void OnGoToTreatStockWebsiteConfirmed(String url)
    {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Created on the first call; later calls return the same instance and ignore the name passed
     * in.
     */
    public static IdlingResource GetIdlingResource(String resourceName) {
        if (m_stlOperationIsIdle == null) {
            m_stlOperationIsIdle = new CountingIdlingResource(resourceName);
        }
        return m_stlOperationIsIdle;
    }

    public int GetNFacesOnScene() {
        return CoreUtils.GetNFacesOnScene();
    }

    public int GetNColorsInMesh(int meshId) {
        return CoreUtils.GetNColorsInMesh(meshId);
    }

    /**
     * Resets the result to -1 before the GL-thread lookup, so a test polling GetColorDetected can
     * tell a fresh answer from a stale one.
     */
    public void DetectColorAt(int x, int y) {
        m_color.set(-1);
        m_view.queueEvent(new Runnable() {
            @Override
            public void run() {
                m_view.DetectColorAt(x, y);
            }
        });
    }

    public int GetColorDetected() {
        return m_color.get();
    }

    /**
     * Atomic because OnColorDetected writes it and a test thread reads it through
     * GetColorDetected; -1 means no answer yet.
     */
    private AtomicInteger m_color = new AtomicInteger(-1);

    @Override
    public void OnColorDetected(int color) {
        m_color.set(color);
    }

    @Override
    public void OnVolumeCalculated(float mm3) {
        OnHideProgress();
        showMeasurementResult("Volume", mm3, true);
        if (m_stlOperationIsIdle != null)
            m_stlOperationIsIdle.decrement();
    }

    @Override
    public void OnSurfaceAreaCalculated(float mm2) {
        OnHideProgress();
        showMeasurementResult("Surface Area", mm2, false);
        if (m_stlOperationIsIdle != null)
            m_stlOperationIsIdle.decrement();
    }

    /**
     * The unit index (0 mm, 1 cm, 2 in) is read from preferences shared with the properties and
     * printability dialogs, and a change is written back. Any checked id other than mm or cm maps
     * to 2. The dialog sits at the bottom without dimming, raised by 16 dp, e.g. 44 px at density
     * 2.75.
     */
    private void showMeasurementResult(String title, float valueInMm, boolean isVolume) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.measurement_result, null);

        TextView[] valueViews = {
                dialogView.findViewById(R.id.value_mm),
                dialogView.findViewById(R.id.value_cm),
                dialogView.findViewById(R.id.value_in)
        };
        TextView[] labelViews = {
                dialogView.findViewById(R.id.label_mm),
                dialogView.findViewById(R.id.label_cm),
                dialogView.findViewById(R.id.label_in)
        };

        RadioGroup unitGroup = dialogView.findViewById(R.id.unit_group);
        int lastUnit = GetSharedPreferences().getInt(UNIT_PREF_KEY, 0);
        int[] radioIds = {R.id.unit_mm, R.id.unit_cm, R.id.unit_in};
        unitGroup.check(radioIds[lastUnit]);

        updateResultTable(valueViews, labelViews, valueInMm, isVolume, lastUnit);

        unitGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int unit = (checkedId == R.id.unit_mm) ? 0 : (checkedId == R.id.unit_cm) ? 1 : 2;
            GetSharedPreferences().edit().putInt(UNIT_PREF_KEY, unit).apply();
            updateResultTable(valueViews, labelViews, valueInMm, isVolume, unit);
        });

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(R.string.ok, null)
                .show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(0f);
            window.setGravity(Gravity.BOTTOM);
            window.getDecorView().setBackgroundColor(0xCC1A1A2E);
            WindowManager.LayoutParams params = window.getAttributes();
            params.y = (int) (16 * getResources().getDisplayMetrics().density);
            window.setAttributes(params);
        }
    }

    private static final String UNIT_PREF_KEY = "fsv.unit";

    /**
     * Fills all three unit columns by converting from unit 0 (mm) to each unit u. The selected
     * column is bold at full opacity and the others are normal at 0.6.
     */
    private void updateResultTable(TextView[] valueViews, TextView[] labelViews,
                                   float valueInMm, boolean isVolume, int selectedUnit) {
        for (int u = 0; u < 3; u++) {
            double converted = MeasurementFormatter.convert(valueInMm, isVolume, 0, u);
            valueViews[u].setText(MeasurementFormatter.format(converted));
            labelViews[u].setText(MeasurementFormatter.suffix(isVolume, u));

            int style = (u == selectedUnit) ? Typeface.BOLD : Typeface.NORMAL;
            float alpha = (u == selectedUnit) ? 1.0f : 0.6f;
            valueViews[u].setTypeface(null, style);
            valueViews[u].setAlpha(alpha);
            labelViews[u].setTypeface(null, style);
            labelViews[u].setAlpha(alpha);
        }
    }

    /**
     * Volume and area come back synchronously from CalculateDimensions as elements 0 and 1, and
     * the bounding box comes from the current selection. Each refresh reads the checked radio
     * button, so the first run and every later change use the same code.
     */
    private void showPropertiesDialog() {
        float[] bbox = CoreUtils.GetSelectionBbox();
        float[] dimensions = m_tools.CalculateDimensions();
        float volumeMm3 = dimensions[0];
        float areaMm2 = dimensions[1];

        View dialogView = LayoutInflater.from(this).inflate(R.layout.properties_result, null);

        int triangles = CoreUtils.GetNFacesInSelection();
        TextView trianglesText = dialogView.findViewById(R.id.triangles);
        // Groups digits by the default locale, e.g. 1234567 becomes "1,234,567" where the comma is
        // the separator.
        trianglesText.setText("Triangles: " + String.format("%,d", triangles));
        trianglesText.setAlpha(1.0f);

        TextView[][] bboxViews = {
                {dialogView.findViewById(R.id.bbox_x_0), dialogView.findViewById(R.id.bbox_x_1), dialogView.findViewById(R.id.bbox_x_2)},
                {dialogView.findViewById(R.id.bbox_y_0), dialogView.findViewById(R.id.bbox_y_1), dialogView.findViewById(R.id.bbox_y_2)},
                {dialogView.findViewById(R.id.bbox_z_0), dialogView.findViewById(R.id.bbox_z_1), dialogView.findViewById(R.id.bbox_z_2)}
        };
        TextView[] bboxLabels = {
                dialogView.findViewById(R.id.bbox_label_0),
                dialogView.findViewById(R.id.bbox_label_1),
                dialogView.findViewById(R.id.bbox_label_2)
        };
        TextView[] volValueViews = {
                dialogView.findViewById(R.id.vol_0), dialogView.findViewById(R.id.vol_1), dialogView.findViewById(R.id.vol_2)
        };
        TextView[] volLabelViews = {
                dialogView.findViewById(R.id.vol_label_0), dialogView.findViewById(R.id.vol_label_1), dialogView.findViewById(R.id.vol_label_2)
        };
        TextView[] areaValueViews = {
                dialogView.findViewById(R.id.area_0), dialogView.findViewById(R.id.area_1), dialogView.findViewById(R.id.area_2)
        };
        TextView[] areaLabelViews = {
                dialogView.findViewById(R.id.area_label_0), dialogView.findViewById(R.id.area_label_1), dialogView.findViewById(R.id.area_label_2)
        };

        RadioGroup unitGroup = dialogView.findViewById(R.id.dim_unit_group);
        int lastUnit = GetSharedPreferences().getInt(UNIT_PREF_KEY, 0);
        int[] radioIds = {R.id.dim_unit_mm, R.id.dim_unit_cm, R.id.dim_unit_in};
        unitGroup.check(radioIds[lastUnit]);

        Runnable refreshTable = () -> {
            int selectedUnit = (unitGroup.getCheckedRadioButtonId() == R.id.dim_unit_mm) ? 0
                    : (unitGroup.getCheckedRadioButtonId() == R.id.dim_unit_cm) ? 1 : 2;

            for (int d = 0; d < 3; d++) {
                for (int u = 0; u < 3; u++) {
                    double converted = MeasurementFormatter.convertLength(bbox[d], 0, u);
                    bboxViews[d][u].setText(MeasurementFormatter.format(converted));
                    int style = (u == selectedUnit) ? Typeface.BOLD : Typeface.NORMAL;
                    float alpha = (u == selectedUnit) ? 1.0f : 0.6f;
                    bboxViews[d][u].setTypeface(null, style);
                    bboxViews[d][u].setAlpha(alpha);
                }
            }
            for (int d = 0; d < 3; d++) {
                // The box labels are unit column headers, so they are highlighted by column index
                // rather than by axis.
                bboxLabels[d].setText(MeasurementFormatter.distanceSuffix(d));
                int style = (d == selectedUnit) ? Typeface.BOLD : Typeface.NORMAL;
                float alpha = (d == selectedUnit) ? 1.0f : 0.6f;
                bboxLabels[d].setTypeface(null, style);
                bboxLabels[d].setAlpha(alpha);
            }

            updateResultTable(volValueViews, volLabelViews, volumeMm3, true, selectedUnit);
            updateResultTable(areaValueViews, areaLabelViews, areaMm2, false, selectedUnit);
        };

        refreshTable.run();

        unitGroup.setOnCheckedChangeListener((group, checkedId) -> {
            int unit = (checkedId == R.id.dim_unit_mm) ? 0 : (checkedId == R.id.dim_unit_cm) ? 1 : 2;
            GetSharedPreferences().edit().putInt(UNIT_PREF_KEY, unit).apply();
            refreshTable.run();
        });

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Properties")
                .setView(dialogView)
                .setPositiveButton(R.string.ok, null)
                .show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setDimAmount(0f);
            window.setGravity(Gravity.BOTTOM);
            window.getDecorView().setBackgroundColor(0xCC1A1A2E);
            WindowManager.LayoutParams params = window.getAttributes();
            params.y = (int) (16 * getResources().getDisplayMetrics().density);
            window.setAttributes(params);
        }
    }

    // callback from printability check
    @Override
    public void OnPrintabilityResult(int openEdges, int inconsistentNormals, int nonManifold,
                                     int degenerate, int totalTriangles,
                                     float bboxSizeX, float bboxSizeY, float bboxSizeZ) {
        OnHideProgress();

        if (m_stlOperationIsIdle != null)
            m_stlOperationIsIdle.decrement();

        m_view.queueEvent(() -> m_view.DrawPrintabilityOverlay());

        showPrintabilityDialog(openEdges, inconsistentNormals, nonManifold, degenerate,
                               totalTriangles, bboxSizeX, bboxSizeY, bboxSizeZ);

        Bundle bundle = new Bundle();
        bundle.putInt("open_edges", openEdges);
        bundle.putInt("inconsistent_normals", inconsistentNormals);
        bundle.putInt("non_manifold", nonManifold);
        bundle.putInt("degenerate", degenerate);
        bundle.putInt("triangles", totalTriangles);
        LogEvent("printability_check", bundle);
    }

    /**
     * Open edges or non-manifold faces make the status red ("Issues Found"); otherwise flipped
     * normals or degenerate faces make it amber ("Warnings"); otherwise it is green. For example,
     * 0 open edges, 0 non-manifold and 5 degenerate give "Warnings". The size is shown in the
     * stored unit.
     */
    private void showPrintabilityDialog(int openEdges, int inconsistentNormals, int nonManifold,
                                        int degenerate, int totalTriangles,
                                        float bboxSizeX, float bboxSizeY, float bboxSizeZ) {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.printability_result, null);

        boolean hasErrors = openEdges > 0 || nonManifold > 0;
        boolean hasWarnings = inconsistentNormals > 0 || degenerate > 0;

        View trafficLight = dialogView.findViewById(R.id.traffic_light);
        TextView statusText = dialogView.findViewById(R.id.status_text);

        if (hasErrors) {
            trafficLight.setBackgroundColor(0xFFFF3333);
            statusText.setText("Issues Found");
            statusText.setTextColor(0xFFFF3333);
        } else if (hasWarnings) {
            trafficLight.setBackgroundColor(0xFFFFCC33);
            statusText.setText("Warnings");
            statusText.setTextColor(0xFFFFCC33);
        } else {
            trafficLight.setBackgroundColor(0xFF33CC33);
            statusText.setText("Printable");
            statusText.setTextColor(0xFF33CC33);
        }

        // the overlay type passed to setupIssueRow: 0 open edges, 1 normals, 2 non-manifold, 3 degenerate
        setupIssueRow(dialogView, R.id.row_watertight, "Watertight",
                "Has holes \u2014 slicer can\u2019t tell inside from outside",
                openEdges,
                openEdges == 0 ? "Pass" : openEdges + " open edge loops",
                0, openEdges > 0, 0xFFFF3333);

        setupIssueRow(dialogView, R.id.row_normals, "Normal Consistency",
                "Some faces point inward instead of outward",
                inconsistentNormals,
                inconsistentNormals == 0 ? "Pass" : inconsistentNormals + " flipped",
                1, inconsistentNormals > 0, 0xFF00FFFF);

        setupIssueRow(dialogView, R.id.row_manifold, "Non-manifold",
                "Impossible geometry \u2014 edges shared by 3+ faces",
                nonManifold,
                nonManifold == 0 ? "Pass" : nonManifold + " bad faces",
                2, nonManifold > 0, 0xFFFFFFFF);

        setupIssueRow(dialogView, R.id.row_degenerate, "Degenerate Faces",
                "Collapsed triangles with no surface",
                degenerate,
                degenerate == 0 ? "Pass" : degenerate + " zero-area",
                3, degenerate > 0, 0xFFFFFF00);

        int lastUnit = GetSharedPreferences().getInt(UNIT_PREF_KEY, 0);
        String[] unitNames = {"mm", "cm", "in"};
        double w = MeasurementFormatter.convertLength(bboxSizeX, 0, lastUnit);
        double h = MeasurementFormatter.convertLength(bboxSizeY, 0, lastUnit);
        double d = MeasurementFormatter.convertLength(bboxSizeZ, 0, lastUnit);
        String dims = String.format("%s \u00d7 %s \u00d7 %s %s",
                MeasurementFormatter.format(w),
                MeasurementFormatter.format(h),
                MeasurementFormatter.format(d),
                unitNames[lastUnit]);
        TextView dimsText = dialogView.findViewById(R.id.dimensions_value);
        dimsText.setText(dims);

        TextView triText = dialogView.findViewById(R.id.triangles_value);
        triText.setText(String.format("%,d", totalTriangles));

        m_printabilityDialog = new AlertDialog.Builder(this)
                .setTitle("Printability Check")
                .setView(dialogView)
                .setPositiveButton("Close", null)
                .show();

        Window window = m_printabilityDialog.getWindow();
        if (window != null) {
            window.setDimAmount(0f);
            window.setGravity(Gravity.BOTTOM);
            window.getDecorView().setBackgroundColor(0xCC1A1A2E);
            WindowManager.LayoutParams params = window.getAttributes();
            params.y = (int) (16 * getResources().getDisplayMetrics().density);
            // Touches outside the dialog reach the view behind it, so the model can still be
            // handled while the results are open.
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            window.setAttributes(params);
        }
    }

    /**
     * The subtitle appears only when the row has an issue. The overlay toggle starts as showing
     * ("HIDE"), and each tap flips it and sends the overlay type and new visibility to the
     * renderer. The state lives in a one-element array because the lambda needs a mutable capture.
     */
    private void setupIssueRow(View dialogView, int layoutId, String label, String description,
                               int count, String summary, int overlayType,
                               boolean hasIssue, int color) {
        View row = dialogView.findViewById(layoutId);

        TextView labelView = row.findViewById(R.id.issue_label);
        labelView.setText(label);

        TextView descView = row.findViewById(R.id.issue_subtitle);
        if (hasIssue) {
            descView.setText(description);
            descView.setVisibility(View.VISIBLE);
        }

        TextView statusView = row.findViewById(R.id.issue_status);
        statusView.setText(summary);

        View indicator = row.findViewById(R.id.issue_indicator);

        if (hasIssue) {
            statusView.setTextColor(color);
            indicator.setBackgroundColor(color);
        } else {
            statusView.setTextColor(0xFF33CC33);
            indicator.setBackgroundColor(0xFF33CC33);
        }

        TextView eyeToggle = row.findViewById(R.id.eye_toggle);
        if (hasIssue) {
            eyeToggle.setVisibility(View.VISIBLE);
            eyeToggle.setText("HIDE");
            final boolean[] isShowing = {true};
            eyeToggle.setOnClickListener(v -> {
                isShowing[0] = !isShowing[0];
                eyeToggle.setText(isShowing[0] ? "HIDE" : "SHOW");
                eyeToggle.setAlpha(isShowing[0] ? 1.0f : 0.4f);
                m_view.queueEvent(() -> m_view.TogglePrintabilityIssue(overlayType, isShowing[0]));
            });
        } else {
            // INVISIBLE rather than GONE keeps the toggle's space, so rows with and without issues
            // line up.
            eyeToggle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True while taps pick distance points; selection status updates are suppressed during this
     * time.
     */
    private boolean m_measurementMode = false;
    /**
     * True once two points have produced a distance; the next miss then ends measuring instead of
     * asking for a retry.
     */
    private boolean m_measurementComplete = false;

    /**
     * The view's mode flag is set right away on the UI thread, and the old marks and selection are
     * cleared on the GL thread.
     */
    private void enterMeasurementMode() {
        m_measurementMode = true;
        m_measurementComplete = false;
        m_view.SetMeasurementMode(true);
        m_view.queueEvent(() -> m_view.ClearMeasurement());
        m_view.queueEvent(() -> m_view.ResetSelection());
        m_menu.SetModeStatus("Tap first point on mesh");
    }

    /**
     * Resets the flags, the view and the status line but leaves the renderer's marks alone;
     * callers queue ClearMeasurement themselves.
     */
    private void exitMeasurementMode() {
        m_measurementMode = false;
        m_measurementComplete = false;
        m_view.SetMeasurementMode(false);
        m_menu.ClearModeStatus();
        ResetSceneStatus();
    }

    /**
     * A miss after a completed measurement ends measuring; a miss before that asks for a retry. A
     * hit with one point prompts for the second, and a hit with two shows the distance in mm, cm
     * and in using the formatter's factors. Any exception is logged as measurement_error and
     * measuring ends.
     */
    @Override
    public void OnMeasurementPick(boolean hit, float distanceMm, boolean twoPointsPicked) {
        try {
            if (!hit) {
                if (m_measurementComplete) {
                    exitMeasurementMode();
                    m_view.queueEvent(() -> m_view.ClearMeasurement());
                } else {
                    m_menu.SetModeStatus("No mesh detected, try again");
                }
                return;
            }

            if (!twoPointsPicked) {
                m_measurementComplete = false;
                m_menu.SetModeStatus("First point set \u00B7 Tap second point");
                return;
            }

            m_measurementComplete = true;
            double mm = distanceMm;
            double cm = mm * MeasurementFormatter.DISTANCE_FACTORS[1];
            double in = mm * MeasurementFormatter.DISTANCE_FACTORS[2];
            String result = MeasurementFormatter.format(mm * MeasurementFormatter.DISTANCE_FACTORS[0])
                    + " mm  \u00B7  " + MeasurementFormatter.format(cm) + " cm  \u00B7  "
                    + MeasurementFormatter.format(in) + " in";
            m_menu.SetModeStatus(result);

            Bundle bundle = new Bundle();
            bundle.putFloat("distance_mm", distanceMm);
            LogEvent("distance_measured", bundle);
        } catch (Exception e) {
            Bundle errBundle = new Bundle();
            errBundle.putString("error", e.getMessage());
            LogEvent("measurement_error", errBundle);
            exitMeasurementMode();
            m_view.queueEvent(() -> m_view.ClearMeasurement());
        }
    }

    public int GetNModelsOnScene() {
        return CoreUtils.GetNModelsOnScene();
    }

    public int GetNBoundariesOnScene() {
        return CoreUtils.GetNBoundariesOnScene();
    }

    public int GetNComponentsOnScene() {
        return CoreUtils.GetNComponentsOnScene();
    }

    /**
     * Returns the menu's current status text, including the no-selection text with app name and
     * version.
     */
    public String GetStatusBar() {
        return m_menu.GetStatus();
    }

    /**
     * An instance field initialized at construction, so it is already set when onCreate passes it
     * to StlView despite being declared last.
     */
    private final int GL_VERSION = 2;
    /**
     * ShowSessionFirstInterstitial needs the stored session count to be greater than this, so
     * sessions 1 and 2 show no interstitial.
     */
    private static final int NEW_USER_GRACE_SESSIONS = 2;
}
