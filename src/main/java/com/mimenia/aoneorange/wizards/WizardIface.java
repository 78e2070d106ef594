package com.mimenia.aoneorange.wizards;

import com.mimenia.aoneorange.api.SipProfile;
import com.mimenia.aoneorange.models.Filter;
import com.mimenia.aoneorange.utils.PreferencesWrapper;

import java.util.List;

/** Account wizard: the settings and filters a new account of its kind gets. */
public interface WizardIface {

    void setDefaultParams(PreferencesWrapper prefs);

    List<Filter> getDefaultFilters(SipProfile acc);

    boolean needRestart();
}
