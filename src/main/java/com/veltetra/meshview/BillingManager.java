/*
 * Keeps one billing connection and routes every store request through ExecuteServiceRequest, which
 * runs it at once when connected or queues it until the next successful setup. m_pendingRequests
 * is both the queue and the lock that guards the two connection flags, so queueing, draining and
 * flag changes never interleave. Purchase data arrives from two paths: queryPurchases for owned
 * items, and the client's purchases-updated listener for a finished flow. Both end in
 * HandlePurchases, which filters and acknowledges purchases before telling the listener.
 */
package com.veltetra.meshview;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Owns the billing client. Requests made before the connection is ready are queued and run once
 * it is. Owned purchases are reported with purchaseReceived=false, a just completed purchase with
 * purchaseReceived=true.
 * No purchase signature is verified here: the key lies in the chunk natives, which are not decoded.
 */
class BillingManager {

    private static final String TAG = "xyz";

    /**
     * The list holds only purchases in PURCHASED state, and when purchaseReceived is true it is
     * never empty.
     */
    interface BillingUpdatesListener {
        void onPurchasesUpdated(List<Purchase> purchases, boolean purchaseReceived);
    }

    private final Activity m_activity;
    private final BillingUpdatesListener m_listener;
    private final BillingClient m_billingClient;
    /**
     * Requests made while the service is not connected wait here until the next successful setup.
     */
    private final List<Runnable> m_pendingRequests = new ArrayList<>();
    private boolean m_isServiceConnected = false;
    /**
     * Set while a startConnection call is in flight, so several queued requests start only one
     * connection attempt.
     */
    private boolean m_isConnecting = false;

    BillingManager(Activity activity, BillingUpdatesListener listener) {
        m_activity = activity;
        m_listener = listener;
        m_billingClient = BillingClient.newBuilder(activity)
                .setListener((billingResult, purchases) -> OnPurchasesUpdated(billingResult, purchases))
                .enablePendingPurchases()
                .build();
        // Connecting at construction lets the first request usually find the service already
        // connected.
        StartConnection();
    }

    /**
     * Queries owned subscriptions, then owned in-app products, and reports both as one list. A
     * failed query reports nothing, so products are not disabled on a store error.
     */
    void queryPurchases() {
        ExecuteServiceRequest(() -> {
            QueryPurchasesParams subsParams = QueryPurchasesParams.newBuilder()
                    .setProductType(ProductType.SUBS).build();
            m_billingClient.queryPurchasesAsync(subsParams, (subsResult, subsPurchases) -> {
                if (subsResult.getResponseCode() != BillingResponseCode.OK) {
                    Logcat.wa(TAG, className() + "::queryPurchases SUBS failed: " + subsResult.getDebugMessage());
                    return;
                }
                // A mutable copy, so the in-app purchases can be appended to the subscription
                // results.
                final List<Purchase> owned = new ArrayList<>(subsPurchases);
                QueryPurchasesParams inAppParams = QueryPurchasesParams.newBuilder()
                        .setProductType(ProductType.INAPP).build();
                // The in-app query runs only after the subscription query succeeds, so the
                // listener gets one merged owned set. For example, one subscription and two in-app
                // products give a list of three.
                m_billingClient.queryPurchasesAsync(inAppParams, (inAppResult, inAppPurchases) -> {
                    if (inAppResult.getResponseCode() != BillingResponseCode.OK) {
                        Logcat.wa(TAG, className() + "::queryPurchases INAPP failed: " + inAppResult.getDebugMessage());
                        return;
                    }
                    owned.addAll(inAppPurchases);
                    HandlePurchases(owned, false);
                });
            });
        });
    }

    /**
     * Each returned product reaches activity.ShowProductDetails on the UI thread.
     */
    void queryProductDetailsAsync(String productType, List<String> skus, MeshViewActivity activity) {
        ExecuteServiceRequest(() -> {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String sku : skus) {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(productType)
                        .build());
            }
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(products).build();
            m_billingClient.queryProductDetailsAsync(params, (billingResult, detailsList) -> {
                // A null list counts as a failure even when the code is OK.
                if (billingResult.getResponseCode() != BillingResponseCode.OK || detailsList == null) {
                    Logcat.wa(TAG, className() + "::queryProductDetailsAsync failed: " + billingResult.getDebugMessage());
                    return;
                }
                // Each returned product gets its own ShowProductDetails call, posted to the UI
                // thread.
                for (ProductDetails details : detailsList)
                    activity.runOnUiThread(() -> activity.ShowProductDetails(details));
            });
        });
    }

    /**
     * The offer token is set only when non-empty (subscriptions need one, one-time products none).
     */
    void initiatePurchaseFlow(ProductDetails details, String offerToken) {
        ExecuteServiceRequest(() -> {
            BillingFlowParams.ProductDetailsParams.Builder detailsParams =
                    BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
            if (offerToken != null && !offerToken.isEmpty())
                detailsParams.setOfferToken(offerToken);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(detailsParams.build()))
                    .build();
            // This result only tells whether the flow started; the purchase outcome arrives later
            // through OnPurchasesUpdated.
            BillingResult result = m_billingClient.launchBillingFlow(m_activity, flowParams);
            if (result.getResponseCode() != BillingResponseCode.OK)
                Logcat.wa(TAG, className() + "::initiatePurchaseFlow failed: " + result.getDebugMessage());
        });
    }

    void destroy() {
        // With the queue emptied, a setup callback that still arrives after this finds no requests
        // to run.
        synchronized (m_pendingRequests) {
            m_pendingRequests.clear();
            m_isServiceConnected = false;
            m_isConnecting = false;
        }
        m_billingClient.endConnection();
    }

    private void OnPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int code = billingResult.getResponseCode();
        // An OK code with a null list falls through to the warning branch.
        if (code == BillingResponseCode.OK && purchases != null) {
            HandlePurchases(purchases, true);
        } else if (code == BillingResponseCode.USER_CANCELED) {
            Logcat.de(TAG, className() + "::OnPurchasesUpdated user cancelled");
        } else {
            Logcat.wa(TAG, className() + "::OnPurchasesUpdated code " + code + ": " + billingResult.getDebugMessage());
        }
    }

    /**
     * Keeps purchased ones only (pending ones grant nothing), acknowledges those not yet
     * acknowledged, and reports them.
     */
    private void HandlePurchases(List<Purchase> purchases, boolean purchaseReceived) {
        List<Purchase> purchased = new ArrayList<>();
        for (Purchase purchase : purchases) {
            // Pending and unspecified states are skipped, so they are neither acknowledged nor
            // reported.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
                continue;
            purchased.add(purchase);
            // The owned-purchase path also runs this, so an acknowledgement that failed earlier is
            // retried on the next queryPurchases.
            if (!purchase.isAcknowledged())
                AcknowledgePurchase(purchase.getPurchaseToken());
        }
        // A flow that ended with only pending purchases received nothing yet. The owned list is
        // always reported, even empty, since it disables what is not owned.
        if (purchaseReceived && purchased.isEmpty())
            return;
        m_listener.onPurchasesUpdated(purchased, purchaseReceived);
    }

    private void AcknowledgePurchase(String purchaseToken) {
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken).build();
        // A failed acknowledgement is only logged here.
        m_billingClient.acknowledgePurchase(params, billingResult -> {
            if (billingResult.getResponseCode() != BillingResponseCode.OK)
                Logcat.wa(TAG, className() + "::AcknowledgePurchase failed: " + billingResult.getDebugMessage());
        });
    }

    /**
     * Runs the request now when connected; otherwise queues it and connects.
     */
    private void ExecuteServiceRequest(Runnable request) {
        // The connection check and the enqueue happen under one lock, so a setup callback draining
        // the queue cannot miss a request added at the same time.
        synchronized (m_pendingRequests) {
            if (!m_isServiceConnected) {
                m_pendingRequests.add(request);
                if (!m_isConnecting)
                    StartConnection();
                return;
            }
        }
        // The request runs outside the lock, so its client calls and callbacks do not hold
        // m_pendingRequests.
        request.run();
    }

    private void StartConnection() {
        synchronized (m_pendingRequests) {
            // The flag is set before the call, so a request arriving during setup queues without
            // starting a second connection.
            m_isConnecting = true;
        }
        m_billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                List<Runnable> requests;
                synchronized (m_pendingRequests) {
                    m_isConnecting = false;
                    // After a failure m_isConnecting is false again, so the next
                    // ExecuteServiceRequest starts a new attempt and the queued requests run after
                    // it succeeds.
                    if (billingResult.getResponseCode() != BillingResponseCode.OK) {
                        // Queued requests wait for the next connection attempt.
                        Logcat.wa(TAG, className() + "::setup failed: " + billingResult.getDebugMessage());
                        return;
                    }
                    m_isServiceConnected = true;
                    // The queue is copied and cleared under the lock, then run outside it, so
                    // requests that queue more work do not change the list being iterated.
                    requests = new ArrayList<>(m_pendingRequests);
                    m_pendingRequests.clear();
                }
                for (Runnable request : requests)
                    request.run();
            }

            @Override
            public void onBillingServiceDisconnected() {
                synchronized (m_pendingRequests) {
                    // Only the connected flag changes, so the next request queues itself and
                    // reconnects because m_isConnecting is false.
                    m_isServiceConnected = false;
                }
            }
        });
    }

    private String className() {
        return getClass().getSimpleName();
    }
}
