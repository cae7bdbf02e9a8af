// Stand-in for Google Play Billing (com.android.billingclient), which is not served on the registries
// here. Written from this app's callers: only the members they use.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    private final String m_productType;

    private QueryPurchasesParams(String productType) {
        m_productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return m_productType;
    }

    public static final class Builder {
        private String m_productType;

        private Builder() { }

        public Builder setProductType(String productType) {
            m_productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(m_productType);
        }
    }
}
