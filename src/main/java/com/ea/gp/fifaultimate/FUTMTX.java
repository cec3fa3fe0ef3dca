/*
 * Connects the Nimble MTX purchase component to the activity's script side. Purchases, grants and
 * finalizations run through a chain of callback objects, and their catalog, transaction, grant and
 * error results are turned into JSON strings and passed to mainActivity.toJS with an event name.
 * createReceiver must run first: it stores the activity that every result path uses, registers a
 * single receiver for catalog-refresh and transaction-recovery notifications, and requests a
 * catalog refresh. A purchase starts in startPurchase, and purchaseComplete sends the transaction
 * out; the script side answers through finalizePurchase, which either grants and then finalizes or
 * finalizes directly. A successful finalize calls completeRecoveredTransaction, which resumes one
 * recovered transaction at a time.
 */
package com.ea.gp.fifaultimate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ea.nimble.ApplicationEnvironment;
import com.ea.nimble.Utility;
import com.ea.nimble.mtx.INimbleMTX;
import com.ea.nimble.mtx.NimbleCatalogItem;
import com.ea.nimble.mtx.NimbleMTX;
import com.ea.nimble.mtx.NimbleMTXError;
import com.ea.nimble.mtx.NimbleMTXTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FUTMTX {

    /**
     * Set by createReceiver. All callbacks and error handlers send their results through it, so it
     * must be set before a purchase or any callback runs.
     */
    private MainActivity mainActivity;
    /**
     * A single receiver handles both notification actions. It is kept so destroyReceiver can
     * unregister it, and so createReceiver registers it only while this is null.
     */
    private BroadcastReceiver m_MTXReceiver;
    /**
     * Receipts keyed by transaction ID. An entry is added when an unverified receipt arrives and
     * removed when that transaction's purchase completes; nothing shown here reads the values.
     */
    private HashMap<String, String> m_receipts = new HashMap<>();

    public FUTMTX() {
        super();
    }

    /**
     * Repeated calls skip registration because of the null check, so they only update the
     * activity, refresh the catalog and check for recovered transactions.
     */
    public void createReceiver(MainActivity activity) {
        logStatusText("createMTXReceiver");
        mainActivity = activity;

        // Listen for application notifications.
        if (m_MTXReceiver == null) {
            m_MTXReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    logStatusText("NIMBLEBROADCASTRECEIVER Intent: " + intent.getAction());
                    if (intent.getAction() != null) {
                        if (intent.getAction().equals("nimble.notification.mtx.refreshcatalogfinished")) {
                            Bundle bundle = intent.getExtras();
                            // A result of "0" signals a failed refresh.
                            if (bundle != null && bundle.getString("result").equals("0")) {
                                handleError((com.ea.nimble.Error) bundle.getParcelable("error"), "Refresh catalog items error");
                            } else {
                                // Every other case, including a missing extras bundle, is treated
                                // as a successful refresh and sends the catalog.
                                updateCatalog();
                            }
                        } else if (intent.getAction().equals("nimble.notification.mtx.transactionsrecovered")) {
                            logStatusText("NIMBLEBROADCASTRECEIVER Transactions recovered.");
                            completeRecoveredTransaction();
                        }
                    }
                }
            };
            Utility.registerReceiver("nimble.notification.mtx.refreshcatalogfinished", m_MTXReceiver);
            Utility.registerReceiver("nimble.notification.mtx.transactionsrecovered", m_MTXReceiver);
        }

        // The refresh result arrives later through the refreshcatalogfinished notification, which
        // leads to updateCatalog.
        NimbleMTX.getComponent().refreshAvailableCatalogItems();

        // Transactions the component has already recovered are resumed now, rather than waiting
        // for a transactionsrecovered notification.
        completeRecoveredTransaction();
    }

    /**
     * m_MTXReceiver is cleared here, so a later createReceiver call registers it again.
     */
    public void destroyReceiver() {
        logStatusText("destroyReceiver");
        Context context = ApplicationEnvironment.getComponent().getApplicationContext();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(m_MTXReceiver);
        m_MTXReceiver = null;
    }

    public void startPurchase(String sku) {
        INimbleMTX mtxComponent = NimbleMTX.getComponent();
        if (mtxComponent != null) {
            logStatusText("Purchasing item, " + sku + ".");
            // Only a purchase callback is passed; grant and finalize happen later through
            // finalizePurchase. A null return means the request was accepted, and results arrive
            // in the callback.
            com.ea.nimble.Error result = mtxComponent.purchaseItem(sku, new FUTPurchaseTransactionCallback("Normal"), null);
            if (result != null)
                if( result.getCode() == NimbleMTXError.Code.TRANSACTION_PENDING.intValue() ){
                    handleError(result, "Cannot perform purchase due to a pending transaction.");
                    completeRecoveredTransaction();
                } else {
                    handleError(result, "Error making purchase item call");
                }
        } else {
            logStatusText("No NimbleMTX component registered.");
        }
    }

    /**
     * Receives the script side's decision on a transaction sent by purchaseComplete. If
     * authorized, the item is granted and the grant callback finalizes it; otherwise the
     * transaction is finalized without a grant. itemType must be an exact ItemType constant name
     * such as "UNKNOWN", since valueOf throws IllegalArgumentException for any other text.
     */
    public void finalizePurchase(boolean authorized, String transactionId, String itemType) {
        INimbleMTX mtxComponent = NimbleMTX.getComponent();
        if (mtxComponent != null) {
            logStatusText("Finalizing purchase for transaction ID: " + transactionId);
            if (authorized) {
                mtxComponent.itemGranted(transactionId, NimbleCatalogItem.ItemType.valueOf(itemType), new FUTItemGrantedCallback());
            } else {
                mtxComponent.finalizeTransaction(transactionId, new FUTFinalizeTransactionCallback());
            }
        } else {
            logStatusText("No NimbleMTX component registered.");
        }
    }

    /**
     * Handles purchase results. m_title only labels log lines with the source of the purchase:
     * "Normal", "Retry" or "Recovered".
     */
    class FUTPurchaseTransactionCallback implements INimbleMTX.PurchaseTransactionCallback {
        String m_title;

        public FUTPurchaseTransactionCallback(String title) {
            logStatusText("Creating FUTPurchaseTransactionCallback: " + title);
            m_title = title;
        }

        @Override
        public void unverifiedReceiptReceived(NimbleMTXTransaction result) {
            logStatusText(m_title + ": Unverified receipt received for item, " + result.getItemSku() + ".");
            m_receipts.put(result.getTransactionId(), result.getReceipt());
        }

        @Override
        public void purchaseComplete(NimbleMTXTransaction result) {
            // The receipt is removed whether the purchase succeeded or failed.
            m_receipts.remove(result.getTransactionId());

            // Fetching item type
            NimbleCatalogItem.ItemType itemType = NimbleCatalogItem.ItemType.UNKNOWN;
            NimbleCatalogItem catalogItem = getCatalogItemBySku(result.getItemSku());
            if (catalogItem != null ) {
                itemType = catalogItem.getItemType();
            }

            String transactionId = result.getTransactionId();
            logStatusText("purchaseComplete for transaction ID: " + transactionId);

            INimbleMTX mtxComponent = NimbleMTX.getComponent();
            if (result.getError() == null) {
                logStatusText(m_title + ": Purchase success, SKU: " + result.getItemSku());

                FUTMTXTransaction transaction = new FUTMTXTransaction(result);
                transaction.setMtxItemType(itemType);
                // A successful purchase is not finalized here; the transaction stays open until
                // the script side calls finalizePurchase.
                mainActivity.toJS(transaction.toString(), "onMTXTransaction");

           } else {
                // Finalize unsuccessful purchase
                Exception err = result.getError();
                logStatusText(m_title + ": Purchase failed, SKU: " + result.getItemSku() + ", " + err);
                if (mtxComponent != null) {
                    mtxComponent.finalizeTransaction(transactionId, new FUTFinalizeTransactionCallback());
                }
            }
        }
    }

    /**
     * Runs after itemGranted, which is called from finalizePurchase or from a resumed transaction.
     */
    class FUTItemGrantedCallback implements INimbleMTX.ItemGrantedCallback {
        @Override
        public void itemGrantedComplete(NimbleMTXTransaction result) {
            INimbleMTX mtxComponent = NimbleMTX.getComponent();
            if (result.getError() == null) {
                logStatusText("Item grant success, SKU: " + result.getItemSku());
                if(mtxComponent != null){
                    // Finalize is requested before the script side is told of the grant; its
                    // result arrives later in FUTFinalizeTransactionCallback.
                    mtxComponent.finalizeTransaction(result.getTransactionId(), new FUTFinalizeTransactionCallback());
                }
                mainActivity.toJS(result.getItemSku(), "onMTXItemGranted");
            } else {
                handleError(result.getError(), "Item grant error, SKU: " + result.getItemSku());
                // After a failed grant, the transaction is resumed with a new set of callbacks, so
                // it passes through the purchase, grant and finalize chain again.
                com.ea.nimble.Error resumeError = mtxComponent.resumeTransaction(result.getTransactionId(), new FUTPurchaseTransactionCallback("Retry"), new FUTItemGrantedCallback(), new FUTFinalizeTransactionCallback());
                if( resumeError != null ) handleError(resumeError, "Error making resumeTransaction item call");
            }
        }
    }

    class FUTFinalizeTransactionCallback implements INimbleMTX.FinalizeTransactionCallback {
        @Override
        public void finalizeComplete(NimbleMTXTransaction result) {
            if (result.getError() == null) {
                logStatusText("Finalize successful for transaction for SKU, " + result.getItemSku());
                // Each successful finalize checks for another recovered transaction, so recovered
                // transactions are handled one after another.
                completeRecoveredTransaction();
            } else {
                handleError(result.getError(), "Finalized transaction with error for SKU, " + result.getItemSku());
            }
        }
    }

    private void logStatusText(String status) {
        Log.d("FUTMTX", status);
    }

    /**
     * Sends a Nimble error's code and message as JSON under "onMTXError". A null or empty
     * errorText is logged as "Error: ".
     */
    private void handleError(com.ea.nimble.Error error, String errorText) {
        logStatusText((errorText == null || errorText.isEmpty()?"Error: ":errorText) + " (" + error.getCode() + "): + " + error.getMessage());
        FUTMTXError displayError = new FUTMTXError(error.getCode(), error.getMessage());
        mainActivity.toJS(displayError.toString(), "onMTXError");
    }

    /**
     * For other exceptions, only errorText is logged. FUTMTXError takes a numeric code from the
     * exception text when one appears between parentheses.
     */
    private void handleError(Exception error, String errorText) {
        logStatusText(errorText);
        FUTMTXError displayError = new FUTMTXError(error);
        mainActivity.toJS(displayError.toString(), "onMTXError");
    }

    /**
     * Linear search of the current catalog by exact SKU match. Returns the first match, or null if
     * the list is null or has no match.
     */
    private NimbleCatalogItem getCatalogItemBySku(String sku) {
        INimbleMTX mtxComponent = NimbleMTX.getComponent();
        NimbleCatalogItem returnVal = null;

        List<NimbleCatalogItem> items = mtxComponent.getAvailableCatalogItems();
        if (items != null) {
            for (NimbleCatalogItem item : items) {
                if( item.getSku().equals(sku)) {
                    returnVal = item;
                    break;
                }
            }
        }
        return returnVal;
    }

    /**
     * Items with a null or empty sell ID are left out, and each remaining item becomes a
     * FUTMTXCatalogItem JSON object; the objects are joined into one array. For example, two items
     * with one lacking a sell ID give "[{...}]". When the list is null nothing is sent, but the
     * log line still runs.
     */
    private void updateCatalog()
    {
        INimbleMTX mtxComponent = NimbleMTX.getComponent();
        List<NimbleCatalogItem> items = mtxComponent.getAvailableCatalogItems();

        if (items != null) {
            // Creating list of JSON strings
            List<String> mtxItemStrings = new ArrayList<>(items.size());
            for (NimbleCatalogItem item : items) {
                String id = item.getSellId();
                if( id != null && !id.isEmpty() )
                    mtxItemStrings.add(new FUTMTXCatalogItem(item).toString());
            }

            mainActivity.toJS("[" + TextUtils.join(",", mtxItemStrings) + "]", "onMTXCatalog");
        }
        logStatusText("Catalog updated.");
    }


    /**
     * Resumes only the first recovered transaction per call. The others wait for a later call,
     * such as the one made after a successful finalize.
     */
    private void completeRecoveredTransaction() {
        // Check if we have some in-flight transactions sitting around.
        INimbleMTX mtxComponent = NimbleMTX.getComponent();
        List<NimbleMTXTransaction> pendingTransactions = mtxComponent.getRecoveredTransactions();
        if (pendingTransactions != null && pendingTransactions.size() > 0) {
            NimbleMTXTransaction pendingTransaction = pendingTransactions.get(0);
            logStatusText("Nimble Recovered Transaction: " + pendingTransaction);

            // Resumed with the same callback types as a normal purchase, so the result goes
            // through purchaseComplete, the grant and the finalize in the usual order.
            com.ea.nimble.Error result = mtxComponent.resumeTransaction(pendingTransaction.getTransactionId(),
                    new FUTPurchaseTransactionCallback("Recovered"), new FUTItemGrantedCallback(), new FUTFinalizeTransactionCallback());

            // A null result means the resume request was accepted.
            if( result != null )
                handleError(result, "Error making resumeTransaction call");
        }
    }

}
