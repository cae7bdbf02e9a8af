// Stand-in for Google Play Billing (com.android.billingclient), which is not served on the registries
// here. Written from this app's callers: only the members they use.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public final class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    private static final AtomicInteger s_tokenCounter = new AtomicInteger();

    private final String m_productType;
    private final List<String> m_productIds;
    private final int m_purchaseState;
    private final String m_purchaseToken;
    // Set by BillingClient.acknowledgePurchase.
    volatile boolean m_acknowledged;

    // For test code only: an owned purchase to put into BillingClient.s_owned.
    Purchase(String productType, List<String> productIds, int purchaseState, boolean acknowledged) {
        m_productType = productType;
        m_productIds = Collections.unmodifiableList(new ArrayList<>(productIds));
        m_purchaseState = purchaseState;
        m_acknowledged = acknowledged;
        m_purchaseToken = "stand-in-purchase-token-" + s_tokenCounter.incrementAndGet();
    }

    // The product ids of this purchase.
    public List<String> getSkus() {
        return m_productIds;
    }

    public int getPurchaseState() {
        return m_purchaseState;
    }

    public boolean isAcknowledged() {
        return m_acknowledged;
    }

    public String getPurchaseToken() {
        return m_purchaseToken;
    }

    String getProductType() {
        return m_productType;
    }
}
