package com.mimenia.aoneorange.utils;

import com.mimenia.aoneorange.wizards.WizardUtils;

public final class CustomDistribution {

    private CustomDistribution() {
    }

    /** The wizard this distribution creates its account with. */
    public static WizardUtils.WizardInfo getCustomDistributionWizard() {
        return WizardUtils.getWizardClass("BASIC");
    }
}
