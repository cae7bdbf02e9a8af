/*
 * Builds the "Go Pro" subscription dialog from Play Billing ProductDetails. newInstance picks at
 * most one monthly (P1M) and one annual (P1Y) offer. For each plan it stores the price text, the
 * price in micros and the offer token in the fragment arguments, along with the SKU and trigger.
 * onCreateDialog reads these back to write the message, including trial end date and annual
 * savings. It adds one button per available plan, plus a rewarded-ad button for known triggers.
 * Clicks report to the host through OnEvent, and m_buyClicked lets onDismiss log only dismissals
 * without a click.
 */
package com.veltetra.meshview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.android.billingclient.api.ProductDetails;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProPurchaseDialog extends DialogFragment {

    /**
     * Host callbacks taken from the attached context; stays null if that context does not
     * implement OnEvent.
     */
    private OnEvent m_activity;
    /**
     * Set by every button, so that onDismiss, which also runs after a button press, can tell a
     * choice from a plain dismissal.
     */
    private boolean m_buyClicked = false;

    /**
     * Values go into the fragment arguments so they come back when the fragment is re-created.
     * When getSubscriptionOfferDetails is null, only sku and trigger are stored and every price
     * key stays absent.
     */
    static ProPurchaseDialog newInstance(ProductDetails productDetails, String triggerFeature) {
        ProPurchaseDialog dialog = new ProPurchaseDialog();
        Bundle args = new Bundle();
        args.putString("sku", productDetails.getProductId());
        args.putString("trigger", triggerFeature);

        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        if (offers != null) {
            for (ProductDetails.SubscriptionOfferDetails offer : offers) {
                List<ProductDetails.PricingPhase> phases = offer.getPricingPhases().getPricingPhaseList();
                // An offer with no pricing phases has no price to show and is skipped.
                if (phases.isEmpty()) continue;
                // Phases run in order, so the last one is the recurring price after any free or
                // introductory phases.
                ProductDetails.PricingPhase finalPhase = phases.get(phases.size() - 1);
                String period = finalPhase.getBillingPeriod();
                // Only exact one-month and one-year periods are kept; other periods such as P3M
                // are ignored.
                if (period.equals("P1M")) {
                    // Prefer an offer with a free trial if multiple offers share the same period
                    if (args.getString("monthly.offerToken") == null
                            || (phases.size() > 1 && phases.get(0).getPriceAmountMicros() == 0)) {
                        // The first monthly offer is taken, and a later one replaces it only if
                        // its first phase costs 0 micros. Example: a base offer followed by a
                        // 7-day-trial offer ends with the trial offer's price and token.
                        args.putString("monthly.price", finalPhase.getFormattedPrice());
                        args.putLong("monthly.priceMicros", finalPhase.getPriceAmountMicros());
                        args.putString("monthly.offerToken", offer.getOfferToken());
                        if (phases.size() > 1 && phases.get(0).getPriceAmountMicros() == 0) {
                            // Only the monthly plan records a trial period, so an annual trial
                            // never reaches the message text.
                            args.putString("monthly.trialPeriod", phases.get(0).getBillingPeriod());
                        }
                    }
                } else if (period.equals("P1Y")) {
                    if (args.getString("annual.offerToken") == null
                            || (phases.size() > 1 && phases.get(0).getPriceAmountMicros() == 0)) {
                        // Same rule as the monthly branch: first offer taken, later offer kept
                        // only if it opens with a 0-micro phase.
                        args.putString("annual.price", finalPhase.getFormattedPrice());
                        args.putLong("annual.priceMicros", finalPhase.getPriceAmountMicros());
                        args.putString("annual.offerToken", offer.getOfferToken());
                    }
                }
            }
        }

        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Returns today plus the given days as abbreviated month, day and four-digit year in the
     * device locale. Calendar.add carries over month and year ends, and a negative count moves
     * back.
     */
    static String getFutureDate(int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DATE, days);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    /**
     * Maps a trigger key to the feature name shown on the rewarded-ad button; unknown or empty
     * triggers give null, which leaves that button out.
     */
    private static String triggerToDisplayName(String trigger) {
        switch (trigger) {
            case "properties":    return "Properties";
            case "volume":        return "Volume";
            case "area":          return "Surface Area";
            case "distance":      return "Distance";
            case "slice":         return "Slice View";
            case "light":         return "Lighting";
            case "colors":        return "Colors";
            case "normals":       return "Normals";
            case "printability":  return "Printability";
            default:              return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not an OnEvent leaves m_activity null instead of failing here.
            m_activity = (OnEvent) context;
        } catch (ClassCastException ignored) { }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String sku = getArguments().getString("sku");
        // Missing keys read as empty strings, and those empties decide below which text and which
        // buttons appear.
        final String monthlyPrice = getArguments().getString("monthly.price", "");
        final String monthlyOfferToken = getArguments().getString("monthly.offerToken", "");
        final String freeTrialPeriod = getArguments().getString("monthly.trialPeriod", "");
        final String annualPrice = getArguments().getString("annual.price", "");
        final String annualOfferToken = getArguments().getString("annual.offerToken", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Go Pro");

        StringBuilder msg = new StringBuilder();
        msg.append("\n");
        msg.append("Unlock all premium features:\n\n");
        msg.append("• Printability check\n");
        msg.append("• Properties & dimensions\n");
        msg.append("• Volume & surface area\n");
        msg.append("• Point-to-point distance\n");
        msg.append("• Slice view\n");
        msg.append("• Color & lighting settings\n");
        msg.append("• Normal visualization\n");
        msg.append("• No ads\n");
        msg.append("• All future Pro features\n\n");

        // Records whether the chosen monthly offer carries a trial before the message text is
        // built.
        Bundle trialArgs = new Bundle();
        trialArgs.putString("has_trial", freeTrialPeriod.isEmpty() ? "no" : "yes");
        trialArgs.putString("trial_period", freeTrialPeriod.isEmpty() ? "none" : freeTrialPeriod);
        m_activity.LogEvent("pro_dialog_trial_info", trialArgs);

        if (!freeTrialPeriod.isEmpty()) {
            // The helper returns the day count as text. Text that is not an integer leaves
            // trialDaysInt at 0, which selects the wording without a day count or end date.
            String trialDays = Iso8601ToHumanReadable.FreeTrialPeriodIso8601ToDays(freeTrialPeriod);
            int trialDaysInt = 0;
            try { trialDaysInt = Integer.parseInt(trialDays); } catch (NumberFormatException ignored) {}
            if (trialDaysInt > 0) {
                String endDate = getFutureDate(trialDaysInt);
                // Example: a 7-day trial writes "Includes 7-day free trial (ends ...)" with the
                // date seven days from now, and the same date is repeated in the cancellation
                // line.
                msg.append("Includes ").append(trialDaysInt).append("-day free trial (ends ").append(endDate).append(")\n\n");
                msg.append("After trial: ");
                msg.append(monthlyPrice).append("/month");
                if (!annualPrice.isEmpty()) msg.append(" or ").append(annualPrice).append("/year");
                msg.append("\nYou won't be charged if you cancel before ").append(endDate).append("\n\n");
            } else {
                msg.append("Includes free trial\n\nAfter trial: ");
                msg.append(monthlyPrice).append("/month");
                if (!annualPrice.isEmpty()) msg.append(" or ").append(annualPrice).append("/year");
                msg.append("\n\n");
            }
        } else {
            // Without a monthly trial only renewal prices are shown, and the annual price is added
            // only when an annual offer was found.
            msg.append("Auto-renews at ").append(monthlyPrice).append("/month");
            if (!annualPrice.isEmpty()) {
                msg.append(" or ").append(annualPrice).append("/year");
            }
            msg.append("\n\n");
        }

        // A savings line needs both micro prices; 0 means that plan was not found.
        long monthlyMicros = getArguments().getLong("monthly.priceMicros", 0);
        long annualMicros = getArguments().getLong("annual.priceMicros", 0);
        if (monthlyMicros > 0 && annualMicros > 0) {
            // The math stays in longs, so the times-12 and times-100 products do not overflow.
            // Example: 4,990,000 monthly gives 59,880,000 a year, and an annual 39,990,000 gives
            // 19,890,000 × 100 / 59,880,000 = 33 after integer truncation.
            long annualEquivalent = monthlyMicros * 12;
            int savingsPercent = (int) ((annualEquivalent - annualMicros) * 100 / annualEquivalent);
            // An annual price at or above twelve monthly payments gives 0 or less, so no savings
            // line is shown.
            if (savingsPercent > 0) {
                msg.append("Annual plan saves ").append(savingsPercent).append("% vs monthly\n\n");
            }
        }
        msg.append("Cancel anytime in Google Play → Subscriptions\n");

        builder.setMessage(msg.toString());

        // The positive button is the annual plan, the neutral button the monthly plan and the
        // negative button the rewarded ad. Each appears only when its data exists, so with no
        // offers the dialog has no purchase buttons.
        if (!annualPrice.isEmpty()) {
            builder.setPositiveButton(annualPrice + "/year", (dialog, which) -> {
                m_buyClicked = true;
                Bundle b = new Bundle(); b.putString("plan", "annual"); m_activity.LogEvent("pro_dialog_buy_clicked", b);
                // The SKU is passed together with the offer token of the plan that was clicked.
                m_activity.OnBuyClickedProDialog(sku, annualOfferToken);
            });
        }
        if (!monthlyPrice.isEmpty()) {
            builder.setNeutralButton(monthlyPrice + "/month", (dialog, which) -> {
                m_buyClicked = true;
                Bundle b = new Bundle(); b.putString("plan", "monthly"); m_activity.LogEvent("pro_dialog_buy_clicked", b);
                m_activity.OnBuyClickedProDialog(sku, monthlyOfferToken);
            });
        }
        String trigger = getArguments().getString("trigger", "");
        String featureName = triggerToDisplayName(trigger);
        if (featureName != null) {
            // Choosing the ad also sets m_buyClicked, so it is not logged as a dismissal.
            builder.setNegativeButton("Watch ad · try " + featureName + " for 2h", (dialog, which) -> {
                m_buyClicked = true;
                Bundle b = new Bundle(); b.putString("plan", "rewarded_ad"); m_activity.LogEvent("pro_dialog_buy_clicked", b);
                m_activity.OnWatchAdClicked();
            });
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // m_activity is checked here because onAttach may have left it null.
        if (!m_buyClicked && m_activity != null) {
            m_activity.LogEvent("pro_dialog_dismissed", null);
        }
    }
}
