// Stand-in for the EA Nimble SDK's catalog item (a billing service that can't be had): one entry of
// the stand-in's catalog.json.
package com.ea.nimble.mtx;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NimbleCatalogItem {

    public enum ItemType {
        UNKNOWN,
        CONSUMABLE,
        NONCONSUMABLE
    }

    private final String mSku;
    private final String mSellId;
    private final String mTitle;
    private final float mPriceDecimal;
    private final String mPriceWithCurrencyAndFormat;
    private final ItemType mItemType;
    private final Map<String, Object> mAdditionalInfo = new HashMap<>();

    NimbleCatalogItem(JSONObject item) {
        mSku = item.optString("sku");
        mSellId = item.optString("sellId", null);
        mTitle = item.optString("title");
        mPriceDecimal = (float) item.optDouble("price", 0);
        mPriceWithCurrencyAndFormat = item.optString("priceFormatted");
        mItemType = ItemType.valueOf(item.optString("itemType", ItemType.UNKNOWN.name()));
        if (item.has("localCurrency")) {
            mAdditionalInfo.put("localCurrency", item.optString("localCurrency"));
        }
    }

    public String getSku() {
        return mSku;
    }

    public String getSellId() {
        return mSellId;
    }

    public String getTitle() {
        return mTitle;
    }

    public float getPriceDecimal() {
        return mPriceDecimal;
    }

    public String getPriceWithCurrencyAndFormat() {
        return mPriceWithCurrencyAndFormat;
    }

    public ItemType getItemType() {
        return mItemType;
    }

    public Map<String, Object> getAdditionalInfo() {
        return mAdditionalInfo;
    }
}
