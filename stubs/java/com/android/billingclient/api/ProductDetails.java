// Stand-in for Google Play Billing (com.android.billingclient), which is not served on the registries
// here. Written from this app's callers: only the members they use.
package com.android.billingclient.api;

import java.util.List;

/**
 * Holds a product's id, title, description and subscription offers as passed to its
 * package-private constructors; each offer holds a token and its pricing phases, each phase a
 * billing period, a price in micros and its display string, and each getter returns the stored
 * value.
 */
public final class ProductDetails {
    private final String m_productId;
    private final String m_title;
    private final String m_description;
    private final List<SubscriptionOfferDetails> m_subscriptionOfferDetails;

    // offers is null for a one-time product.
    ProductDetails(String productId, String title, String description, List<SubscriptionOfferDetails> offers) {
        m_productId = productId;
        m_title = title;
        m_description = description;
        m_subscriptionOfferDetails = offers;
    }

    public String getProductId() {
        return m_productId;
    }

    public String getTitle() {
        return m_title;
    }

    public String getDescription() {
        return m_description;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return m_subscriptionOfferDetails;
    }

    public static final class SubscriptionOfferDetails {
        private final String m_offerToken;
        private final PricingPhases m_pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            m_offerToken = offerToken;
            m_pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return m_offerToken;
        }

        public PricingPhases getPricingPhases() {
            return m_pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> m_pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            m_pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return m_pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String m_billingPeriod;
        private final long m_priceAmountMicros;
        private final String m_formattedPrice;

        PricingPhase(String billingPeriod, long priceAmountMicros, String formattedPrice) {
            m_billingPeriod = billingPeriod;
            m_priceAmountMicros = priceAmountMicros;
            m_formattedPrice = formattedPrice;
        }

        public String getBillingPeriod() {
            return m_billingPeriod;
        }

        public long getPriceAmountMicros() {
            return m_priceAmountMicros;
        }

        public String getFormattedPrice() {
            return m_formattedPrice;
        }
    }
}
