// Stand-in for the EA Nimble SDK's MTX error (a billing service that can't be had).
package com.ea.nimble.mtx;

import com.ea.nimble.Error;

public class NimbleMTXError extends Error {

    public enum Code {
        UNRECOGNIZED_SKU(1001),
        TRANSACTION_PENDING(1002),
        TRANSACTION_NOT_FOUND(1003),
        NOT_PAID(1004),
        ITEM_TYPE_MISMATCH(1005),
        CATALOG_UNAVAILABLE(1006);

        private final int mValue;

        Code(int value) {
            mValue = value;
        }

        public int intValue() {
            return mValue;
        }
    }

    public NimbleMTXError(Code code, String message) {
        super(code.intValue(), message);
    }
}
