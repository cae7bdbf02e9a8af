package com.veltetra.meshview;

import android.app.Activity;

/**
 * A purchasable feature with its own menu button. Enable and Disable follow the store's answer and
 * refresh the button title through the activity.
 */
abstract class PaidProduct {

    // The activity must implement OnEvent, or the cast in the constructor throws.
    protected final OnEvent m_activity;
    private final String m_title;
    private final int m_buttonId;
    private final int m_parentMenuIndex;
    private boolean m_purchased;

    /**
     * parentMenuIndex is the top menu button (0 File, 1 View, 2 Mode, 3 Tools) that holds this
     * product's button, and buttonId is the id its click sends to OnMenuClick.
     */
    PaidProduct(Activity activity, String title, int buttonId, int parentMenuIndex) {
        m_activity = (OnEvent) activity;
        m_title = title;
        m_buttonId = buttonId;
        m_parentMenuIndex = parentMenuIndex;
        m_purchased = false;
    }

    abstract String GetSku();

    String GetButtonText() {
        return m_title;
    }

    int GetButtonId() {
        return m_buttonId;
    }

    int GetParentMenuIndex() {
        return m_parentMenuIndex;
    }

    boolean IsPurchased() {
        return m_purchased;
    }

    /**
     * The flag is set before the title is read, so subclasses can word the button by the new state.
     */
    void Enable() {
        m_purchased = true;
        m_activity.UpdateMenuButtonText(m_buttonId, GetButtonText());
    }

    void Disable() {
        m_purchased = false;
        m_activity.UpdateMenuButtonText(m_buttonId, GetButtonText());
    }
}
