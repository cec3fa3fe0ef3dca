/*
 * Builds a snapshot of a completed Nimble purchase, together with device and account identifiers,
 * and serializes it as a JSON object string. The constructor reads the transaction, its
 * additional-info map, and the Synergy environment, ID manager and application environment
 * components, and passes each value through a private setter that normalizes it. setMtxItemType is
 * the only setter callable after construction, and toString then emits every field. FUTMTX creates
 * one in purchaseComplete and sends its toString output to the script side.
 */
package com.ea.gp.fifaultimate;

import android.provider.Settings;
import android.util.Log;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.IApplicationEnvironment;
import com.ea.nimble.ISynergyEnvironment;
import com.ea.nimble.ISynergyIdManager;
import com.ea.nimble.SynergyEnvironment;
import com.ea.nimble.SynergyIdManager;
import com.ea.nimble.Utility;
import com.ea.nimble.mtx.NimbleCatalogItem;
import com.ea.nimble.mtx.NimbleMTXTransaction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for transferring transaction-related information to the
 * embedded HTML/JS application running in the web view.
 * This should only be used on the transaction data received from the
 * 'onMTXTransaction' trigger.
 */
class FUTMTXTransaction {
    private String androidId;
    /**
     * Stays "" when the ID manager returns a null anonymous ID.
     */
    private String anonymousSynergyId = "";
    /**
     * Price in hundredths, e.g. 4.99 becomes 499, rounded to the nearest hundredth.
     */
    private int price;
    /**
     * The constructor always overwrites this default, with an empty string when localCurrency is
     * absent from the additional info.
     */
    private String currency = "USD";
    private String eaDeviceId;
    private String hwId;
    private String id;
    private String itemSellId;
    private String itemSku;
    private String masterSellId;
    /**
     * The parsed purchaseData object from the additional info, or an empty object when that data
     * is missing.
     */
    private JsonObject receipt;
    /**
     * True only for a RESTORE transaction type.
     */
    private boolean restore;
    /**
     * Holds the value the transaction returns from getReceipt.
     */
    private String signature;
    private String state;
    private String timestamp;
    /**
     * Stays "UNKNOWN" until setMtxItemType is called.
     */
    private String mtxItemType = "UNKNOWN";

    /**
     * Stays "" when the ID manager returns a null Synergy ID.
     */
    private String synergyUid = "";

    FUTMTXTransaction(NimbleMTXTransaction mtxTransaction){

        IApplicationEnvironment applicationEnvironment = ApplicationEnvironment.getComponent();
        ISynergyEnvironment synergyEnvironment = SynergyEnvironment.getComponent();
        ISynergyIdManager synergyIdManager = SynergyIdManager.getComponent();

        Map<String,Object> additionalInfo = mtxTransaction.getAdditionalInfo();

        setId(mtxTransaction.getTransactionId());
        setItemSku(mtxTransaction.getItemSku());
        setReceipt(getMapValueAsString(additionalInfo, "purchaseData"));
        setSignature(mtxTransaction.getReceipt());
        setState(mtxTransaction.getTransactionState());
        setTimestamp(mtxTransaction.getTimeStamp());
        setRestore(mtxTransaction.getTransactionType());
        setCurrency(getMapValueAsString(additionalInfo, "localCurrency"));
        // Example: 4.99 times 100 is about 499.0 as a float, and Math.round gives the int 499.
        setPrice(Math.round(mtxTransaction.getPriceDecimal() * 100.f));
        setItemSellId(mtxTransaction.getItemSellId());
        // masterSellId comes from the environment, while itemSellId above belongs to the purchased
        // item.
        setMasterSellId(synergyEnvironment.getSellId());
        setHwId(synergyEnvironment.getEAHardwareId());
        setSynergyUid(synergyIdManager.getSynergyId());
        setEaDeviceId(synergyEnvironment.getEADeviceId());
        setAndroidId(applicationEnvironment);
        setAnonymousSynergyId(synergyIdManager.getAnonymousSynergyId());
    }

    /**
     * A missing key or a null value gives "", so setReceipt and setCurrency receive an empty
     * string rather than null. Any non-string value is converted with its toString.
     */
    private String getMapValueAsString(Map map, String key){
        Object obj = map.get(key);
        if(obj != null){
            return obj.toString();
        }
        return "";
    }

    private void setId(String id){
        this.id = id;
    }

    private void setItemSku(String sku){
        this.itemSku = sku;
    }

    /**
     * Empty data is replaced by "{}" so the parser yields an empty object. Text that parses to
     * JSON other than an object makes getAsJsonObject throw.
     */
    private void setReceipt(String receipt) {
        if( receipt.isEmpty() ) {
            Log.w("FUTMTXTransaction", "Missing purchase receipt data");
            receipt = "{}";
        }
        this.receipt = new JsonParser().parse(receipt).getAsJsonObject();
    }

    private void setSignature(String signature) {
        this.signature = signature;
    }

    private void setState(NimbleMTXTransaction.TransactionState state) {
        // Stores the enum constant's name as a string.
        this.state = state.name();
    }

    private void setTimestamp(Date timestamp) {
        // Formats the timestamp as a UTC date string and passes it through safeString.
        this.timestamp = Utility.safeString(Utility.getUTCDateStringFormat(timestamp));
    }

    private void setRestore(NimbleMTXTransaction.TransactionType restore) {
        this.restore = restore.equals(NimbleMTXTransaction.TransactionType.RESTORE);
    }

    private void setCurrency(String currency) {
        // An empty currency is only logged as a warning; it is still stored.
        if( currency.isEmpty() ) {
            Log.w("FUTMTXTransaction", "Missing currency type");
        }
        this.currency = currency;
    }

    private void setPrice(int price) {
        this.price = price;
    }

    private void setItemSellId(String sellId) {
        this.itemSellId = sellId;
    }

    private void setMasterSellId(String masterSellId){
        this.masterSellId = masterSellId;
    }

    private void setHwId(String hwId){
        this.hwId = hwId;
    }

    private void setSynergyUid(String synergyUid){
        // A null ID leaves the "" default in place.
        if(synergyUid != null) {
            this.synergyUid = Utility.safeString(synergyUid);
        }
    }

    private void setEaDeviceId(String eaDeviceId){
        this.eaDeviceId = Utility.safeString(eaDeviceId);
    }

    private void setAndroidId(IApplicationEnvironment applicationEnvironment){
        // Reads ANDROID_ID from the secure settings, using the application context's content
        // resolver.
        String id = Settings.Secure.getString(applicationEnvironment.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        androidId = Utility.safeString(id);
    }

    private void setAnonymousSynergyId(String id){
        if(id != null) {
            anonymousSynergyId = Utility.safeString(id);
        }
    }

    public void setMtxItemType(NimbleCatalogItem.ItemType itemType){
        // FUTMTX calls this after construction with the type found in the catalog; only the
        // constant's name is kept.
        mtxItemType = itemType.name();
    }

    public String toString() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("androidId", androidId);
            obj.put("anonymousSynergyId", anonymousSynergyId);
            obj.put("currency", currency);
            obj.put("eaDeviceId", eaDeviceId);
            obj.put("hwId", hwId);
            obj.put("id", id);
            obj.put("itemSellId", itemSellId);
            obj.put("itemSku", itemSku);
            obj.put("masterSellId", masterSellId);
            obj.put("mtxItemType", mtxItemType);
            obj.put("price", price);
            // The Gson receipt is re-parsed through its text, so it nests as an object rather than
            // as a string.
            obj.put("receipt", new JSONObject(receipt.toString()));
            obj.put("restore", restore);
            obj.put("signature", signature);
            obj.put("state", state);
            obj.put("synergyUid", synergyUid);
            obj.put("timestamp", timestamp);

            return obj.toString();
        }
        catch(JSONException e) {
            // The fallback builds the JSON by concatenation and quotes every value as a string,
            // including price, restore and the receipt's text.
            e.printStackTrace();
            return "{" +
                    "\"androidId\":\"" + androidId + "\"," +
                    "\"anonymousSynergyId\":\"" + anonymousSynergyId + "\"," +
                    "\"currency\":\"" + currency + "\"," +
                    "\"eaDeviceId\":\"" + eaDeviceId + "\"," +
                    "\"hwId\":\"" + hwId + "\"," +
                    "\"id\":\"" + id + "\"," +
                    "\"itemSellId\":\"" + itemSellId + "\"," +
                    "\"itemSku\":\"" + itemSku + "\"," +
                    "\"masterSellId\":\"" + masterSellId + "\"," +
                    "\"mtxItemType\":\"" + mtxItemType + "\"," +
                    "\"price\":\"" + price + "\"," +
                    "\"receipt\":\"" + receipt + "\"," +
                    "\"restore\":\"" + restore + "\"," +
                    "\"signature\":\"" + signature + "\"," +
                    "\"state\":\"" + state + "\"," +
                    "\"synergyUid\":\"" + synergyUid + "\"," +
                    "\"timestamp\":\"" + timestamp + "\"" +
                    "}";
        }
    }
}
