/*
 * Shows one product's title, description, price and optional free trial in an alert dialog, and on
 * Buy logs the click and passes the product id to the host. newInstance packs the six strings into
 * the fragment arguments, which Android keeps when it recreates the fragment. onCreateDialog reads
 * them back with empty-string defaults. onAttach runs before the dialog is built, so the Buy
 * handler can reach the host through OnEvent. Periods come in as ISO 8601 text, and
 * Iso8601ToHumanReadable turns them into readable words.
 */
package com.veltetra.meshview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * The generic subscription dialog: title, description, price per period, the free trial when
 * there is one, and a buy button that hands the product id to the host through OnEvent.
 */
public class PurchaseDialog extends DialogFragment {

    private static final String TITLE_KEY = "title";
    private static final String DESCRIPTION_KEY = "description";
    private static final String PRICE_KEY = "price";
    private static final String FREE_TRIAL_PERIOD_KEY = "freeTrialPeriod";
    private static final String SUBSCRIPTION_PERIOD_KEY = "subscriptionPeriod";
    private static final String PRODUCT_ID_KEY = "productId";

    private OnEvent m_activity;

    /**
     * Values are stored as given. A null read back through getString with a default yields the
     * empty string, so onCreateDialog never sees null.
     */
    static PurchaseDialog newInstance(String title, String description, String price,
                                      String freeTrialPeriod, String subscriptionPeriod, String productId) {
        PurchaseDialog dialog = new PurchaseDialog();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(DESCRIPTION_KEY, description);
        args.putString(PRICE_KEY, price);
        args.putString(FREE_TRIAL_PERIOD_KEY, freeTrialPeriod);
        args.putString(SUBSCRIPTION_PERIOD_KEY, subscriptionPeriod);
        args.putString(PRODUCT_ID_KEY, productId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Stays null when the host does not implement OnEvent.
        try {
            m_activity = (OnEvent) context;
        } catch (ClassCastException ignored) { }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        final String productId = args.getString(PRODUCT_ID_KEY, "");
        String price = args.getString(PRICE_KEY, "");
        String subscriptionPeriod = args.getString(SUBSCRIPTION_PERIOD_KEY, "");
        String freeTrialPeriod = args.getString(FREE_TRIAL_PERIOD_KEY, "");

        // The view is inflated without a parent because AlertDialog attaches it through setView
        // below.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.purchase_dialog, null);

        TextView description = view.findViewById(R.id.purchase_description);
        description.setText(args.getString(DESCRIPTION_KEY, ""));

        // A product without a period (one-time) shows its price alone.
        TextView priceView = view.findViewById(R.id.purchase_price);
        if (subscriptionPeriod.isEmpty())
            priceView.setText(price);
        else
            priceView.setText(price + " / "
                    + Iso8601ToHumanReadable.SubscriptionPeriodIso8601ToHumanReadable(subscriptionPeriod));

        TextView freeTrial = view.findViewById(R.id.purchase_free_trial);
        // ProductDetailsParser fills the trial only when an offer's first pricing phase costs 0.
        // Any other product reaches this branch with an empty string and hides the line.
        if (freeTrialPeriod.isEmpty()) {
            freeTrial.setVisibility(View.GONE);
        } else {
            // The converter returns digits, or its own unknown text for periods it cannot count.
            String days = Iso8601ToHumanReadable.FreeTrialPeriodIso8601ToDays(freeTrialPeriod);
            // A digits-only result such as "7" becomes "Free trial: 7 days", and exactly "1" gets
            // the singular "day". Any other text is shown just as the converter returned it.
            if (days.matches("\\d+"))
                freeTrial.setText("Free trial: " + days + (days.equals("1") ? " day" : " days"));
            else
                freeTrial.setText(days);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(args.getString(TITLE_KEY, ""))
                .setView(view)
                .setPositiveButton("Buy", (dialog, which) -> {
                    // If the host does not implement OnEvent, the click only closes the dialog,
                    // with no event logged and no purchase started.
                    if (m_activity == null)
                        return;
                    Bundle bundle = new Bundle();
                    bundle.putString("product_id", productId);
                    m_activity.LogEvent("purchase_dialog_buy_clicked", bundle);
                    // The event is logged before the purchase call, so the click is recorded
                    // whatever that call then does.
                    m_activity.OnBuyClickedPurchaseDialog(productId);
                })
                .setNegativeButton("Cancel", null);
        return builder.create();
    }
}
