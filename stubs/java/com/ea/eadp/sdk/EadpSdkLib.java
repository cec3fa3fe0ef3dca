// Stand-in for the state of the native EADP crash and telemetry reporter eadpsdklib (outside code
// that can't be had, no telemetry server): stubs/native/eadpsdklib.c forwards each native method
// of the EadpSdk plugin here. Reports are kept as pending events until a flush hands them on.
package com.ea.eadp.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class EadpSdkLib {

    /** One report: its kind and what it was handed. */
    public static final class Event {
        public final String type;
        public final String sessionId;
        public final Map<String, Object> data;

        Event(String type, String sessionId, Object... keysAndValues) {
            this.type = type;
            this.sessionId = sessionId;
            this.data = new LinkedHashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                data.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        }
    }

    private static final Map<String, String> sSettings = new LinkedHashMap<>();
    private static final HashMap<String, String> sContextData = new HashMap<>();
    private static final List<Event> sPending = new ArrayList<>();
    private static final List<Event> sFlushed = new ArrayList<>();
    private static String sSessionId;

    private EadpSdkLib() {
    }

    static synchronized String init(String sku, String clientId, String productId, String uuid, String platform,
                                    String environmentIdentifier, int buildTimestamp, String codeline,
                                    String buildline, String revision, String bundleVersion) {
        String[] names = {"sku", "clientId", "productId", "uuid", "platform", "environmentIdentifier",
                "buildTimestamp", "codeline", "buildline", "revision", "bundleVersion"};
        String[] values = {sku, clientId, productId, uuid, platform, environmentIdentifier,
                String.valueOf(buildTimestamp), codeline, buildline, revision, bundleVersion};
        sSettings.clear();
        for (int i = 0; i < names.length; i++) {
            sSettings.put(names[i], values[i]);
        }
        if (sSessionId == null) {
            sSessionId = UUID.randomUUID().toString();
        }
        return sSessionId;
    }

    static synchronized void destroy() {
        sSessionId = null;
    }

    static synchronized String getStableSessionId() {
        return sSessionId;
    }

    static synchronized void setContextData(HashMap<String, String> contextData) {
        sContextData.clear();
        sContextData.putAll(contextData);
    }

    static synchronized void addContextData(String key, String value) {
        sContextData.put(key, value);
    }

    static synchronized HashMap<String, String> getContextData() {
        return new HashMap<>(sContextData);
    }

    private static void report(String type, Object... keysAndValues) {
        sPending.add(new Event(type, sSessionId, keysAndValues));
    }

    static synchronized void reportBootSession() {
        report("bootSession", "contextData", getContextData());
    }

    static synchronized void reportServerSession() {
        report("serverSession", "contextData", getContextData());
    }

    static synchronized void reportConnectionFailure(String serverName, String serverType, int errorCode) {
        report("connectionFailure", "serverName", serverName, "serverType", serverType, "errorCode", errorCode);
    }

    static synchronized void reportHang() {
        report("hang");
    }

    static synchronized String reportOutOfMemory() {
        String requestId = UUID.randomUUID().toString();
        report("outOfMemory", "requestId", requestId);
        return requestId;
    }

    static synchronized String reportCrash(String message, HashMap<?, ?>[] stack, String hardwareModel,
                                           String hardwareManufacturer, Long usedMemoryInBytes,
                                           Long freeMemoryInBytes, boolean isUserInitiated) {
        String requestId = UUID.randomUUID().toString();
        report("crash", "requestId", requestId, "message", message, "stack", Arrays.asList(stack),
                "hardwareModel", hardwareModel, "hardwareManufacturer", hardwareManufacturer,
                "usedMemoryInBytes", usedMemoryInBytes, "freeMemoryInBytes", freeMemoryInBytes,
                "isUserInitiated", isUserInitiated);
        return requestId;
    }

    static synchronized void reportAssert(String message, HashMap<?, ?>[] stack, String file, String function, int line) {
        report("assert", "message", message, "stack", Arrays.asList(stack), "file", file,
                "function", function, "line", line);
    }

    /** There is no server: the pending events are handed on to the flushed list. */
    static synchronized void flushPersistedEvents() {
        sFlushed.addAll(sPending);
        sPending.clear();
    }

    public static synchronized Map<String, String> getSettings() {
        return new LinkedHashMap<>(sSettings);
    }

    public static synchronized List<Event> getPendingEvents() {
        return new ArrayList<>(sPending);
    }

    public static synchronized List<Event> getFlushedEvents() {
        return new ArrayList<>(sFlushed);
    }
}
