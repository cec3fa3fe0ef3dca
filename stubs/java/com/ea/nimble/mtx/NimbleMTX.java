// Stand-in for the EA Nimble SDK's MTX component (a billing service that can't be had). It sells
// the items of catalog.json beside it and answers unpaid: every purchase completes with NOT_PAID.
// Only a test hands it a Billing that pays. Transactions left unfinished when the application
// stops are recovered at its next start.
package com.ea.nimble.mtx;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Error;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class NimbleMTX implements INimbleMTX {

    public static final String NOTIFICATION_REFRESH_CATALOG_FINISHED = "nimble.notification.mtx.refreshcatalogfinished";
    public static final String NOTIFICATION_TRANSACTIONS_RECOVERED = "nimble.notification.mtx.transactionsrecovered";

    /**
     * The store's payment step: the purchase data (JSON object text) and signature of a paid
     * purchase, or null when nothing was paid.
     */
    public interface Billing {
        String[] pay(NimbleCatalogItem item, String transactionId);
    }

    private static final NimbleMTX sComponent = new NimbleMTX();
    private static Billing sBilling = (item, transactionId) -> null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, NimbleMTXTransaction> mTransactions = new LinkedHashMap<>();
    private final List<NimbleMTXTransaction> mRecovered = new ArrayList<>();
    private JSONObject mCatalog;

    public static INimbleMTX getComponent() {
        return sComponent;
    }

    public static void setBilling(Billing billing) {
        sBilling = billing;
    }

    public static String getMasterSellId() {
        try {
            return sComponent.catalog().getString("masterSellId");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Called by ApplicationLifecycle when the application starts: what the last run left
     * unfinished is recovered.
     */
    public static void onApplicationStart() {
        sComponent.mRecovered.clear();
        sComponent.mRecovered.addAll(sComponent.mTransactions.values());
        if (!sComponent.mRecovered.isEmpty()) {
            sComponent.mHandler.post(() -> sComponent.notify(new Intent(NOTIFICATION_TRANSACTIONS_RECOVERED)));
        }
    }

    private synchronized JSONObject catalog() throws Exception {
        if (mCatalog == null) {
            try (InputStream in = NimbleMTX.class.getResourceAsStream("catalog.json")) {
                mCatalog = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return mCatalog;
    }

    private void notify(Intent intent) {
        Context context = ApplicationEnvironment.getComponent().getApplicationContext();
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void refreshAvailableCatalogItems() {
        mHandler.post(() -> {
            Intent intent = new Intent(NOTIFICATION_REFRESH_CATALOG_FINISHED);
            try {
                mCatalog = null;
                catalog();
                intent.putExtra("result", "1");
            } catch (Exception e) {
                intent.putExtra("result", "0");
                intent.putExtra("error", (android.os.Parcelable) new NimbleMTXError(NimbleMTXError.Code.CATALOG_UNAVAILABLE, "Catalog unavailable: " + e));
            }
            notify(intent);
        });
    }

    @Override
    public List<NimbleCatalogItem> getAvailableCatalogItems() {
        try {
            JSONArray items = catalog().getJSONArray("items");
            List<NimbleCatalogItem> result = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                result.add(new NimbleCatalogItem(items.getJSONObject(i)));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Error purchaseItem(String sku, PurchaseTransactionCallback callback, Map<String, String> purchaseParameters) {
        NimbleCatalogItem item = null;
        List<NimbleCatalogItem> items = getAvailableCatalogItems();
        for (int i = 0; items != null && i < items.size() && item == null; i++) {
            item = sku != null && sku.equals(items.get(i).getSku()) ? items.get(i) : null;
        }
        if (item == null) {
            return new NimbleMTXError(NimbleMTXError.Code.UNRECOGNIZED_SKU, "Unrecognized sku: " + sku);
        }
        if (!mTransactions.isEmpty()) {
            return new NimbleMTXError(NimbleMTXError.Code.TRANSACTION_PENDING,
                    "Transaction " + mTransactions.keySet().iterator().next() + " is not finished");
        }
        final NimbleCatalogItem boughtItem = item;
        final NimbleMTXTransaction transaction = new NimbleMTXTransaction(UUID.randomUUID().toString(),
                item.getSku(), item.getSellId(), item.getPriceDecimal());
        transaction.mAdditionalInfo.putAll(item.getAdditionalInfo());
        mTransactions.put(transaction.mTransactionId, transaction);
        mHandler.post(() -> {
            String[] payment = sBilling.pay(boughtItem, transaction.mTransactionId);
            if (payment == null) {
                transaction.mError = new NimbleMTXError(NimbleMTXError.Code.NOT_PAID, "No payment was made for " + boughtItem.getSku());
            } else {
                transaction.mAdditionalInfo.put("purchaseData", payment[0]);
                transaction.mReceipt = payment[1];
                transaction.mTransactionState = NimbleMTXTransaction.TransactionState.WAITING_FOR_GRANT;
                callback.unverifiedReceiptReceived(transaction.copy(null));
            }
            callback.purchaseComplete(transaction.copy(transaction.mError));
        });
        return null;
    }

    @Override
    public void itemGranted(String transactionId, NimbleCatalogItem.ItemType itemType, ItemGrantedCallback callback) {
        NimbleMTXTransaction transaction = mTransactions.get(transactionId);
        Error error = null;
        if (transaction == null) {
            transaction = new NimbleMTXTransaction(transactionId, null, null, 0);
            error = new NimbleMTXError(NimbleMTXError.Code.TRANSACTION_NOT_FOUND, "No transaction '" + transactionId + "'");
        } else if (transaction.mTransactionState != NimbleMTXTransaction.TransactionState.WAITING_FOR_GRANT) {
            error = new NimbleMTXError(NimbleMTXError.Code.NOT_PAID, "Transaction " + transactionId + " is not paid");
        } else if (itemType != typeOf(transaction.mItemSku)) {
            error = new NimbleMTXError(NimbleMTXError.Code.ITEM_TYPE_MISMATCH, "Item " + transaction.mItemSku + " is not " + itemType);
        } else {
            transaction.mTransactionState = NimbleMTXTransaction.TransactionState.GRANTED;
        }
        final NimbleMTXTransaction result = transaction.copy(error);
        mHandler.post(() -> callback.itemGrantedComplete(result));
    }

    private NimbleCatalogItem.ItemType typeOf(String sku) {
        for (NimbleCatalogItem item : getAvailableCatalogItems()) {
            if (item.getSku().equals(sku)) {
                return item.getItemType();
            }
        }
        return NimbleCatalogItem.ItemType.UNKNOWN;
    }

    @Override
    public void finalizeTransaction(String transactionId, FinalizeTransactionCallback callback) {
        NimbleMTXTransaction transaction = mTransactions.remove(transactionId);
        final NimbleMTXTransaction result;
        if (transaction == null) {
            result = new NimbleMTXTransaction(transactionId, null, null, 0)
                    .copy(new NimbleMTXError(NimbleMTXError.Code.TRANSACTION_NOT_FOUND, "No transaction '" + transactionId + "'"));
        } else {
            mRecovered.remove(transaction);
            transaction.mTransactionState = NimbleMTXTransaction.TransactionState.COMPLETE;
            result = transaction.copy(null);
        }
        mHandler.post(() -> callback.finalizeComplete(result));
    }

    /**
     * Hands an unfinished transaction to the new callbacks at the step where it stopped.
     */
    @Override
    public Error resumeTransaction(String transactionId, PurchaseTransactionCallback purchaseCallback,
                                   ItemGrantedCallback itemGrantedCallback, FinalizeTransactionCallback finalizeCallback) {
        final NimbleMTXTransaction transaction = mTransactions.get(transactionId);
        if (transaction == null) {
            return new NimbleMTXError(NimbleMTXError.Code.TRANSACTION_NOT_FOUND, "No transaction '" + transactionId + "'");
        }
        final NimbleMTXTransaction result = transaction.copy(transaction.mError);
        if (transaction.mTransactionState == NimbleMTXTransaction.TransactionState.GRANTED) {
            mHandler.post(() -> itemGrantedCallback.itemGrantedComplete(result));
        } else {
            mHandler.post(() -> purchaseCallback.purchaseComplete(result));
        }
        return null;
    }

    @Override
    public List<NimbleMTXTransaction> getRecoveredTransactions() {
        List<NimbleMTXTransaction> result = new ArrayList<>();
        for (NimbleMTXTransaction transaction : mRecovered) {
            result.add(transaction.copy(transaction.mError));
        }
        return result;
    }
}
