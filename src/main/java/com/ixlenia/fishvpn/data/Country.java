/*
 * Maps lowercase two-letter country codes to a Country that holds a flag drawable id. The static
 * block fills the table once, when the class loads, and later lookups only read it.
 */
package com.ixlenia.fishvpn.data;

import com.ixlenia.fishvpn.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Countries with a flag drawable, looked up by ISO code.
 */
public class Country {
    private static final Map<String, Country> COUNTRIES = new HashMap<String, Country>();

    static {
        add("us", R.drawable.us);
        add("de", R.drawable.de);
        add("ca", R.drawable.ca);
        add("sg", R.drawable.sg);
        add("gb", R.drawable.gb);
        add("nl", R.drawable.nl);
        add("in", R.drawable.in_flag);
        add("jp", R.drawable.jp);
        add("fr", R.drawable.fr);
    }

    private final int flag;

    private Country(int flag) {
        this.flag = flag;
    }

    private static void add(String code, int flag) {
        COUNTRIES.put(code, new Country(flag));
    }

    /**
     * Lookup is an exact, case-sensitive key match, so "US" or any code not added above returns
     * null, and callers must handle that.
     */
    public static Country getCountryByISO(String code) {
        return COUNTRIES.get(code);
    }

    public int getFlag() {
        return flag;
    }
}
