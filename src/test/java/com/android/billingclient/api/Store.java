package com.android.billingclient.api;

import java.util.Collections;

/** Test code only: owned purchases put into, and taken out of, the billing stand-in. */
public final class Store {
    public static void Own(String productType, String sku) {
        synchronized (BillingClient.s_owned) {
            BillingClient.s_owned.add(new Purchase(productType, Collections.singletonList(sku),
                    Purchase.PurchaseState.PURCHASED, true));
        }
    }

    public static void Clear() {
        synchronized (BillingClient.s_owned) {
            BillingClient.s_owned.clear();
        }
    }
}
