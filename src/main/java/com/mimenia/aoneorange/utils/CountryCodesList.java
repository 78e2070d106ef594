package com.mimenia.aoneorange.utils;

import com.mimenia.aoneorange.api.ApiList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The registration country list, loaded once in the background from
 * ApiList.API_GET_USERREG_COUNTRYLIST. The four lists share one index order. A failed load is
 * tried again on the next getInstance().
 */
public class CountryCodesList {

    public static final int LOAD_FAILED = -1;
    public static final int LOAD_RUNNING = 0;
    public static final int LOAD_DONE = 1;

    private static CountryCodesList sInstance;

    private volatile int mLoadStat = LOAD_RUNNING;
    // Replaced as a whole after a successful parse, so readers never see half a list.
    private volatile Countries mCountries = new Countries();

    /** The four columns of one country list, in one index order. */
    private static class Countries {
        final List<String> ids = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        final List<String> codes = new ArrayList<>();
        final List<String> shortNames = new ArrayList<>();
    }

    private CountryCodesList() {
    }

    public static synchronized CountryCodesList getInstance() {
        if (sInstance == null) {
            sInstance = new CountryCodesList();
            sInstance.startLoad();
        } else if (sInstance.mLoadStat == LOAD_FAILED) {
            sInstance.startLoad();
        }
        return sInstance;
    }

    private void startLoad() {
        mLoadStat = LOAD_RUNNING;
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, "CountryCodesList");
        loader.setDaemon(true);
        loader.start();
    }

    private void load() {
        String result = new HTTPOrHTTPSConnectAndStream().getJSONFeed(ApiList.API_GET_USERREG_COUNTRYLIST);
        Countries parsed = new Countries();
        if (parseCountryList(result, parsed.ids, parsed.names, parsed.codes, parsed.shortNames)) {
            mCountries = parsed;
            mLoadStat = LOAD_DONE;
        } else {
            mLoadStat = LOAD_FAILED;
        }
    }

    /**
     * Parses {"Status":"success","CountryList":[{"CountryId","CountryName","CountryCode","ShortName"}]}
     * into the given lists (code without "+", short name upper-case). False for "error",
     * "timeout", bad JSON or a status other than success.
     */
    public static boolean parseCountryList(String result, List<String> ids, List<String> names,
                                           List<String> codes, List<String> shortNames) {
        if (result == null || result.equals("error") || result.equals("timeout"))
            return false;
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (!"success".equalsIgnoreCase(jsonObject.optString("Status")))
                return false;
            // The list may come as an array or as its string form.
            Object list = jsonObject.get("CountryList");
            JSONArray countries = list instanceof JSONArray ? (JSONArray) list : new JSONArray(list.toString());
            for (int i = 0; i < countries.length(); i++) {
                JSONObject c = countries.getJSONObject(i);
                ids.add(c.getString("CountryId").trim());
                names.add(c.getString("CountryName").trim());
                codes.add(c.getString("CountryCode").trim().replace("+", ""));
                shortNames.add(c.optString("ShortName", "").trim().toUpperCase(Locale.US));
            }
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            ids.clear();
            names.clear();
            codes.clear();
            shortNames.clear();
            return false;
        }
    }

    /**
     * -1 failed, 1 loaded, 0 still loading.
     */
    public int getLoadStat() {
        return mLoadStat;
    }

    public List<String> getRegCountryShortNames() {
        return Collections.unmodifiableList(mCountries.shortNames);
    }

    public List<String> getRegCountryCodes() {
        return Collections.unmodifiableList(mCountries.codes);
    }

    public List<String> getRegCountryNames() {
        return Collections.unmodifiableList(mCountries.names);
    }

    public List<String> getRegCountryIds() {
        return Collections.unmodifiableList(mCountries.ids);
    }

    /**
     * The name of the country whose code is the longest prefix of the number ("+" or "00"
     * in front is ignored), or null when none matches or the list is not loaded.
     */
    public String getCountryByNumber(String number) {
        if (number == null)
            return null;
        String digits = number.trim();
        if (digits.startsWith("+"))
            digits = digits.substring(1);
        else if (digits.startsWith("00"))
            digits = digits.substring(2);
        if (digits.length() == 0)
            return null;

        Countries countries = mCountries;
        String country = null;
        int bestLength = 0;
        for (int i = 0; i < countries.codes.size(); i++) {
            // Codes such as "1-264" match as their digits.
            String code = countries.codes.get(i).replaceAll("\\D", "");
            if (code.length() > bestLength && digits.startsWith(code)) {
                bestLength = code.length();
                country = countries.names.get(i);
            }
        }
        return country;
    }
}
