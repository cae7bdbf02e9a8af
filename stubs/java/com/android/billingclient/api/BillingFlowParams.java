// Stand-in for Google Play Billing (com.android.billingclient), which is not served on the registries
// here. Written from this app's callers: only the members they use.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

// The stand-in flow reads nothing from these parameters; they only carry what the caller sets.
public final class BillingFlowParams {
    private final List<ProductDetailsParams> m_productDetailsParamsList;

    private BillingFlowParams(List<ProductDetailsParams> productDetailsParamsList) {
        m_productDetailsParamsList = productDetailsParamsList;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private List<ProductDetailsParams> m_productDetailsParamsList = new ArrayList<>();

        private Builder() { }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> productDetailsParamsList) {
            m_productDetailsParamsList = new ArrayList<>(productDetailsParamsList);
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(m_productDetailsParamsList);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails m_productDetails;
        private final String m_offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            m_productDetails = productDetails;
            m_offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        public static final class Builder {
            private ProductDetails m_productDetails;
            private String m_offerToken;

            private Builder() { }

            public Builder setProductDetails(ProductDetails productDetails) {
                m_productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                m_offerToken = offerToken;
                return this;
            }

            /**
             * Accepts product details that were never set, where the real builder throws for
             * missing product details.
             */
            public ProductDetailsParams build() {
                return new ProductDetailsParams(m_productDetails, m_offerToken);
            }
        }
    }
}
