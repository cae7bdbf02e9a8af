package com.veltetra.meshview.billing;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

/**
 * Reads the first subscription offer: its last pricing phase is the recurring price and period,
 * and a first phase priced 0 before it is the free trial. A product without offers gives empty
 * price and periods.
 */
public class ProductDetailsParser {

    private ProductDetailsParser() { }

    public static SubscriptionProductInfo parse(ProductDetails productDetails) {
        String price = "";
        String freeTrialPeriod = "";
        String subscriptionPeriod = "";

        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers != null && !offers.isEmpty()) {
            List<ProductDetails.PricingPhase> phases = offers.get(0).getPricingPhases().getPricingPhaseList();
            if (!phases.isEmpty()) {
                ProductDetails.PricingPhase recurring = phases.get(phases.size() - 1);
                price = recurring.getFormattedPrice();
                subscriptionPeriod = recurring.getBillingPeriod();
                if (phases.size() > 1 && phases.get(0).getPriceAmountMicros() == 0)
                    freeTrialPeriod = phases.get(0).getBillingPeriod();
            }
        }

        return new SubscriptionProductInfo(
                productDetails.getTitle(),
                productDetails.getDescription(),
                price,
                freeTrialPeriod,
                subscriptionPeriod,
                productDetails.getProductId());
    }
}
