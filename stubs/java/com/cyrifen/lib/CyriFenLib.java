// Stand-in for the state of the native analytics library CyriFenLib (outside code that can't be
// had, no analytics server): stubs/native/CyriFenLib.c forwards each native method of the CyriFen
// plugin here, which keeps what it is handed.
package com.cyrifen.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CyriFenLib {

    /** A logged event, or a revenue entry (name is the sku, price set). */
    public static final class Entry {
        public final String name;
        public final double price;
        public final Map<String, String> params;

        Entry(String name, double price, Map<String, String> params) {
            this.name = name;
            this.price = price;
            this.params = new HashMap<>(params);
        }
    }

    private static String sEngineId;
    private static String sAppName;
    private static String sToken;
    private static String sUserId;
    private static Boolean sUsageSharingConsent;
    private static final List<Entry> sEvents = new ArrayList<>();
    private static final List<Entry> sRevenue = new ArrayList<>();

    private CyriFenLib() {
    }

    static synchronized void initialize(Object activity, String engineId, String appName, String token) {
        sEngineId = engineId;
        sAppName = appName;
        sToken = token;
    }

    static synchronized void setUserId(String userId) {
        sUserId = userId;
    }

    static synchronized void logEvent(Object activity, String eventName, HashMap<String, String> params) {
        sEvents.add(new Entry(eventName, 0, params));
    }

    static synchronized void trackRevenue(Object activity, String sku, double price, HashMap<String, String> params) {
        sRevenue.add(new Entry(sku, price, params));
    }

    static synchronized void setUsageSharingConsent(boolean hasConsent) {
        sUsageSharingConsent = hasConsent;
    }

    public static synchronized String[] getInitialization() {
        return new String[] {sEngineId, sAppName, sToken};
    }

    public static synchronized String getUserId() {
        return sUserId;
    }

    public static synchronized Boolean getUsageSharingConsent() {
        return sUsageSharingConsent;
    }

    public static synchronized List<Entry> getEvents() {
        return new ArrayList<>(sEvents);
    }

    public static synchronized List<Entry> getRevenue() {
        return new ArrayList<>(sRevenue);
    }
}
