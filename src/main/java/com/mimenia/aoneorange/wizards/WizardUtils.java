package com.mimenia.aoneorange.wizards;

import com.mimenia.aoneorange.R;

import java.util.HashMap;
import java.util.Map;

public final class WizardUtils {

    public static class WizardInfo {
        public String id;
        public Class<?> classObject;

        public WizardInfo(String id, Class<?> classObject) {
            this.id = id;
            this.classObject = classObject;
        }
    }

    private static final Map<String, WizardInfo> WIZARDS = new HashMap<String, WizardInfo>();
    static {
        WIZARDS.put("BASIC", new WizardInfo("BASIC", Basic.class));
        // EXPERT is the fallback the account screens ask for; the basic wizard serves it
        WIZARDS.put("EXPERT", new WizardInfo("EXPERT", Basic.class));
    }

    private WizardUtils() {
    }

    /** The wizard with this id, or null when unknown. */
    public static WizardInfo getWizardClass(String id) {
        return id == null ? null : WIZARDS.get(id);
    }

    public static int getWizardIconRes(String id) {
        return R.drawable.advaitam;
    }
}
