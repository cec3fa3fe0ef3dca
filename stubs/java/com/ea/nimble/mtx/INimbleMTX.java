// Stand-in for the EA Nimble SDK's MTX interface (a billing service that can't be had).
package com.ea.nimble.mtx;

import com.ea.nimble.Error;

import java.util.List;
import java.util.Map;

public interface INimbleMTX {

    interface PurchaseTransactionCallback {
        void unverifiedReceiptReceived(NimbleMTXTransaction transaction);

        void purchaseComplete(NimbleMTXTransaction transaction);
    }

    interface ItemGrantedCallback {
        void itemGrantedComplete(NimbleMTXTransaction transaction);
    }

    interface FinalizeTransactionCallback {
        void finalizeComplete(NimbleMTXTransaction transaction);
    }

    void refreshAvailableCatalogItems();

    List<NimbleCatalogItem> getAvailableCatalogItems();

    Error purchaseItem(String sku, PurchaseTransactionCallback callback, Map<String, String> purchaseParameters);

    void itemGranted(String transactionId, NimbleCatalogItem.ItemType itemType, ItemGrantedCallback callback);

    void finalizeTransaction(String transactionId, FinalizeTransactionCallback callback);

    Error resumeTransaction(String transactionId, PurchaseTransactionCallback purchaseCallback,
                            ItemGrantedCallback itemGrantedCallback, FinalizeTransactionCallback finalizeCallback);

    List<NimbleMTXTransaction> getRecoveredTransactions();
}
