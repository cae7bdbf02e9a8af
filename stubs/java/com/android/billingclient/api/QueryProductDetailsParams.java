// Stand-in for Google Play Billing (com.android.billingclient), which is not served on the registries
// here. Written from this app's callers: only the members they use.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    private final List<Product> m_productList;

    private QueryProductDetailsParams(List<Product> productList) {
        m_productList = productList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<Product> getProductList() {
        return m_productList;
    }

    public static final class Builder {
        private List<Product> m_productList = new ArrayList<>();

        private Builder() { }

        /**
         * Accepts an empty list or one that mixes product types, where the real builder throws.
         * BillingClient here looks up each product by its own type.
         */
        public Builder setProductList(List<Product> productList) {
            m_productList = new ArrayList<>(productList);
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(m_productList);
        }
    }

    public static final class Product {
        private final String m_productId;
        private final String m_productType;

        private Product(String productId, String productType) {
            m_productId = productId;
            m_productType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        String getProductId() {
            return m_productId;
        }

        String getProductType() {
            return m_productType;
        }

        public static final class Builder {
            private String m_productId;
            private String m_productType;

            private Builder() { }

            public Builder setProductId(String productId) {
                m_productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                m_productType = productType;
                return this;
            }

            /**
             * Builds even when the id or type was never set, where the real builder throws for
             * either one missing.
             */
            public Product build() {
                return new Product(m_productId, m_productType);
            }
        }
    }
}
