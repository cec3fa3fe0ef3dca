// Stand-in for the EA Nimble SDK's MTX transaction (a billing service that can't be had). Callbacks
// get a copy, so an error handed to one callback stays out of the kept transaction.
package com.ea.nimble.mtx;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class NimbleMTXTransaction {

    public enum TransactionState {
        USER_INITIATED,
        WAITING_FOR_GRANT,
        GRANTED,
        COMPLETE
    }

    public enum TransactionType {
        PURCHASE,
        RESTORE
    }

    final String mTransactionId;
    final String mItemSku;
    final String mItemSellId;
    final float mPriceDecimal;
    final Date mTimeStamp = new Date();
    final Map<String, Object> mAdditionalInfo = new HashMap<>();
    TransactionType mTransactionType = TransactionType.PURCHASE;
    TransactionState mTransactionState = TransactionState.USER_INITIATED;
    String mReceipt;
    Exception mError;

    NimbleMTXTransaction(String transactionId, String itemSku, String itemSellId, float priceDecimal) {
        mTransactionId = transactionId;
        mItemSku = itemSku;
        mItemSellId = itemSellId;
        mPriceDecimal = priceDecimal;
    }

    NimbleMTXTransaction copy(Exception error) {
        NimbleMTXTransaction copy = new NimbleMTXTransaction(mTransactionId, mItemSku, mItemSellId, mPriceDecimal);
        copy.mTimeStamp.setTime(mTimeStamp.getTime());
        copy.mAdditionalInfo.putAll(mAdditionalInfo);
        copy.mTransactionType = mTransactionType;
        copy.mTransactionState = mTransactionState;
        copy.mReceipt = mReceipt;
        copy.mError = error;
        return copy;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public String getItemSku() {
        return mItemSku;
    }

    public String getItemSellId() {
        return mItemSellId;
    }

    public float getPriceDecimal() {
        return mPriceDecimal;
    }

    public String getReceipt() {
        return mReceipt;
    }

    public Map<String, Object> getAdditionalInfo() {
        return mAdditionalInfo;
    }

    public TransactionState getTransactionState() {
        return mTransactionState;
    }

    public TransactionType getTransactionType() {
        return mTransactionType;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public Exception getError() {
        return mError;
    }

    @Override
    public String toString() {
        return "NimbleMTXTransaction{" + mTransactionId + ", " + mItemSku + ", " + mTransactionState + "}";
    }
}
