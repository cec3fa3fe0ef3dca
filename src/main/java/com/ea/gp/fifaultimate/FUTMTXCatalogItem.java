package com.ea.gp.fifaultimate;

import com.ea.nimble.mtx.NimbleCatalogItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for transferring catalog-related information to the
 * embedded HTML/JS application running in the web view.
 * This should only be used on the catalog item data received from the
 * 'onMTXCatalog' trigger, as this sets the sku and item title
 * unlike a receipt/transaction where the non-sellIds are used.
 */
class FUTMTXCatalogItem {
    private String sku = "";
    private String priceFormatted = "$0";
    private float price = 0.f;
    private String title = "";
    /**
     * "---" remains when additionalInfo has no localCurrency entry.
     */
    private String currency = "---";

    /**
     * sku is filled from the sell id, not the item SKU. Setters may store null over the defaults.
     */
    public FUTMTXCatalogItem(NimbleCatalogItem catalogItem) {
        setId(catalogItem.getSellId());
        setPriceFormatted(catalogItem.getPriceWithCurrencyAndFormat());
        setTitle(catalogItem.getTitle());
        price = catalogItem.getPriceDecimal();
        if (catalogItem.getAdditionalInfo().containsKey("localCurrency")){
            currency = (String) catalogItem.getAdditionalInfo().get("localCurrency");
        }
    }

    public void setId(String id) {
        this.sku = id;
    }

    public void setPriceFormatted(String priceFormatted) {
        this.priceFormatted = priceFormatted;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String toString() {

        JSONObject obj = new JSONObject();
        try {
            obj.put("sku", sku);
            obj.put("title", title);
            obj.put("priceFormatted", priceFormatted);
            obj.put("price", price);
            obj.put("currency", currency);

            return obj.toString();
        }
        catch(JSONException e) {
            e.printStackTrace();
            // The fallback text holds only sku, title and priceFormatted, and inserts the values
            // unescaped.
            return "{" +
                    "\"sku\":\"" +sku + "\"," +
                    "\"title\":\"" +title + "\"," +
                    "\"priceFormatted\":\"" +priceFormatted + "\"" +
                    "}";
        }
    }
}
