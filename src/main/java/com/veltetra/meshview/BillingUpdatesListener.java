/*
 * Receives purchase updates from BillingManager, gathers the SKUs of all purchases into one flat
 * list and passes that list, with the received flag, to MeshViewActivity.
 */
package com.veltetra.meshview;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

class BillingUpdatesListener implements BillingManager.BillingUpdatesListener {
    private final MeshViewActivity m_activity;

    BillingUpdatesListener(MeshViewActivity activity) {
        m_activity = activity;
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases, boolean purchaseReceived) {
        final List skuList = new ArrayList<String>();
        for (Purchase purchase : purchases)
            skuList.addAll(purchase.getSkus());
        // The activity handler is posted through runOnUiThread, so it runs on the main thread
        // whichever thread delivers this callback.
        m_activity.runOnUiThread(() -> {
            m_activity.OnPurchasesUpdated(skuList, purchaseReceived);
        });
    }
}
