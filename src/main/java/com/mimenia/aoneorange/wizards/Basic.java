/*
 * Account wizard for a plain SIP account. It turns on SIP use, incoming and outgoing, over 3G,
 * GPRS and EDGE, adds no default filters, and reports that a restart is needed.
 */
package com.mimenia.aoneorange.wizards;

import com.mimenia.aoneorange.api.SipConfigManager;
import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.models.Filter;
import com.mimenia.aoneorange.utils.PreferencesWrapper;

import java.util.List;

/** Plain SIP account with user name and password. */
public class Basic implements WizardIface {

    @Override
    public void setDefaultParams(PreferencesWrapper prefs) {
        // Allow SIP over every mobile network
        prefs.setPreferenceBooleanValue(SipConfigManager.USE_3G_IN, true);
        // Each write goes into the caller's shared editor if startEditing was called, and
        // otherwise straight into the store.
        prefs.setPreferenceBooleanValue(SipConfigManager.USE_3G_OUT, true);
        prefs.setPreferenceBooleanValue(SipConfigManager.USE_GPRS_IN, true);
        prefs.setPreferenceBooleanValue(SipConfigManager.USE_GPRS_OUT, true);
        prefs.setPreferenceBooleanValue(SipConfigManager.USE_EDGE_IN, true);
        prefs.setPreferenceBooleanValue(SipConfigManager.USE_EDGE_OUT, true);
    }

    @Override
    public List<Filter> getDefaultFilters(SipProfile acc) {
        // Returns null, not an empty list, for this wizard's default filters.
        return null;
    }

    @Override
    public boolean needRestart() {
        return true;
    }
}
