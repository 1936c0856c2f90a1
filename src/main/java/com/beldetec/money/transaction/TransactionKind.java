/*
 * Lists the document kinds, each tied to a one-letter code that is its only Parcel form. fromCode
 * maps a code back to its constant, and createFromParcel relies on it.
 */
package com.beldetec.money.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public enum TransactionKind implements Parcelable, Serializable {
    DEAL("L"),
    TRANSACTION("T"),
    TRANSFER("R"),
    EXCHANGE("E"),
    PURCHASE("P"),
    PAYMENT_TEMPLATE("X"),
    BUDGET("B"),
    TASK("K");

    private final String code;

    public static final Parcelable.Creator<TransactionKind> CREATOR = new Parcelable.Creator<TransactionKind>() {
        @Override
        public TransactionKind createFromParcel(Parcel in) {
            return fromCode(in.readString());
        }

        @Override
        public TransactionKind[] newArray(int size) {
            return new TransactionKind[size];
        }
    };

    TransactionKind(String code) {
        this.code = code;
    }


    /**
     * Scans values() with a case-sensitive match and returns null for null or unknown codes.
     * createFromParcel passes that null on unchanged.
     */
    public static TransactionKind fromCode(String code) {
        if (code != null) {
            for (TransactionKind item : values()) {
                if (code.equals(item.getCode())) {
                    return item;
                }
            }
        }

        return null;
    }

    public String getCode() {
        return code;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getCode());
    }

}
