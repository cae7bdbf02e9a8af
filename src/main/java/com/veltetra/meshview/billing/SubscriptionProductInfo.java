package com.veltetra.meshview.billing;

/**
 * The parts of a subscription's details that the generic purchase dialog shows. Periods are
 * ISO 8601 strings such as "P1M"; an empty string means none.
 */
public class SubscriptionProductInfo {
    private final String m_title;
    private final String m_description;
    private final String m_price;
    private final String m_freeTrialPeriod;
    private final String m_subscriptionPeriod;
    private final String m_productId;

    SubscriptionProductInfo(String title, String description, String price, String freeTrialPeriod,
                            String subscriptionPeriod, String productId) {
        m_title = title;
        m_description = description;
        m_price = price;
        m_freeTrialPeriod = freeTrialPeriod;
        m_subscriptionPeriod = subscriptionPeriod;
        m_productId = productId;
    }

    public String getTitle() {
        return m_title;
    }

    public String getDescription() {
        return m_description;
    }

    public String getPrice() {
        return m_price;
    }

    public String getFreeTrialPeriod() {
        return m_freeTrialPeriod;
    }

    public String getSubscriptionPeriod() {
        return m_subscriptionPeriod;
    }

    public String getProductId() {
        return m_productId;
    }
}
