// Stand-in for Google Play Billing (com.android.billingclient), which is not served on the registries
// here. Written from this app's callers: only the members they use.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers every request asynchronously on the main looper. Products come from a small catalogue,
 * the purchase flow never completes a purchase (unpaid), and owned purchases are those in s_owned.
 */
public class BillingClient {

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    // Owned purchases. Starts empty; only test code (same package) fills it.
    static final List<Purchase> s_owned = new ArrayList<>();

    private final PurchasesUpdatedListener m_listener;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private boolean m_ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        m_listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener m_listener;

        private Builder() { }

        public Builder setListener(PurchasesUpdatedListener listener) {
            m_listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(m_listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        m_handler.post(() -> {
            m_ready = true;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    // Drops answers still waiting on the looper.
    public void endConnection() {
        m_ready = false;
        m_handler.removeCallbacksAndMessages(null);
    }

    public boolean isReady() {
        return m_ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!m_ready) {
            m_handler.post(() -> listener.onProductDetailsResponse(Disconnected(), new ArrayList<>()));
            return;
        }
        final List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.getProductList())
            details.add(CatalogueEntry(product.getProductId(), product.getProductType()));
        m_handler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!m_ready) {
            m_handler.post(() -> listener.onQueryPurchasesResponse(Disconnected(), new ArrayList<>()));
            return;
        }
        final List<Purchase> owned = new ArrayList<>();
        synchronized (s_owned) {
            for (Purchase purchase : s_owned) {
                if (purchase.getProductType().equals(params.getProductType()))
                    owned.add(purchase);
            }
        }
        m_handler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }

    // Never completes a purchase: the user is reported as having cancelled, nothing is paid.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!m_ready)
            return Disconnected();
        m_handler.post(() -> m_listener.onPurchasesUpdated(
                new BillingResult(BillingResponseCode.USER_CANCELED, "Stand-in store: no purchase (unpaid)"), null));
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!m_ready) {
            m_handler.post(() -> listener.onAcknowledgePurchaseResponse(Disconnected()));
            return;
        }
        synchronized (s_owned) {
            for (Purchase purchase : s_owned) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken()))
                    purchase.m_acknowledged = true;
            }
        }
        m_handler.post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, "")));
    }

    private static BillingResult Disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Stand-in store: not connected");
    }

    /**
     * The catalogue: any SUBS id is a subscription with a monthly offer (7-day free trial, then
     * $4.99 a month) and an annual offer ($39.99 a year); any INAPP id is a one-time product.
     */
    private static ProductDetails CatalogueEntry(String productId, String productType) {
        if (!ProductType.SUBS.equals(productType))
            return new ProductDetails(productId, "One-time product (stand-in)",
                    "A one-time purchase from the stand-in store", null);

        List<ProductDetails.PricingPhase> monthly = new ArrayList<>();
        monthly.add(new ProductDetails.PricingPhase("P7D", 0, "Free"));
        monthly.add(new ProductDetails.PricingPhase("P1M", 4_990_000, "$4.99"));
        List<ProductDetails.PricingPhase> annual = new ArrayList<>();
        annual.add(new ProductDetails.PricingPhase("P1Y", 39_990_000, "$39.99"));

        List<ProductDetails.SubscriptionOfferDetails> offers = new ArrayList<>();
        offers.add(new ProductDetails.SubscriptionOfferDetails("stand-in-offer-monthly-" + productId,
                new ProductDetails.PricingPhases(monthly)));
        offers.add(new ProductDetails.SubscriptionOfferDetails("stand-in-offer-annual-" + productId,
                new ProductDetails.PricingPhases(annual)));
        return new ProductDetails(productId, "Pro (stand-in)",
                "All premium features, from the stand-in store", offers);
    }
}
