/*
 * Maps each transaction direction to a one-letter code and a string-resource label. The code is
 * the only value written to and read back from a Parcel. Static predicates test a raw code string
 * against fixed groups of constants. Static helpers return quoted, comma-separated code lists
 * shaped for an SQL IN clause, and fresh arrays that group constants. The SQL lists are literals,
 * not built from the constants, so changing a constant's code means editing every list that holds
 * it.
 */
package com.beldetec.money.transaction;

import android.os.Parcel;
import android.os.Parcelable;

import com.beldetec.money.R;

public enum TransactionDirection implements Parcelable {
    ANY("W", R.string.any),
    TASK("Z", R.string.direction_task),
    PURCHASE("X", R.string.direction_purchase),
    INCOME("A", R.string.direction_income),
    EXPENSE("B", R.string.direction_expense),
    CORRECTION("C", R.string.direction_correction),
    REFUND("F", R.string.direction_refund),
    REFUNDED("E", R.string.direction_refunded),
    SALARY("D", R.string.direction_salary),
    PREPAYMENT("Y", R.string.direction_prepayment),
    SPEND_FOR_SOMEONE("V", R.string.direction_spend_for_someone),
    I_LEND("G", R.string.direction_i_lend_money),
    I_BORROW("H", R.string.direction_i_borrow_money),
    SOMEONE_SPEND_FOR_ME("P", R.string.direction_someone_spend_for_me),
    RENDERING_OF_SERVICE("R", R.string.direction_rendering_of_service),
    I_RETURN("I", R.string.direction_i_return_money),
    MONEY_RETURN("J", R.string.direction_money_returns_to_me),
    DEAL("Q", R.string.direction_deal),
    DEAL_PROFIT("S", R.string.direction_deal_profit),
    DEAL_COST("O", R.string.direction_deal_cost),
    EXCHANGE_FROM("K", R.string.direction_exchange_from),
    EXCHANGE_TO("L", R.string.direction_exchange_to),
    TRANSFER_FROM("M", R.string.direction_transfer_from),
    TRANSFER_TO("N", R.string.direction_transfer_to);

    private final String code;
    private final int labelRes;

    /**
     * Rebuilds a constant from the single string that writeToParcel wrote. An unknown or null code
     * yields null rather than an exception.
     */
    public static final Parcelable.Creator<TransactionDirection> CREATOR = new Parcelable.Creator<TransactionDirection>() {
        @Override
        public TransactionDirection createFromParcel(Parcel in) {
            return fromCode(in.readString());
        }

        @Override
        public TransactionDirection[] newArray(int size) {
            return new TransactionDirection[size];
        }
    };

    TransactionDirection(String code, int labelRes) {
        this.code = code;
        this.labelRes = labelRes;
    }

    /**
     * Gives the incoming list from getIncomingSqlCodes without 'H' (I_BORROW) and 'J'
     * (MONEY_RETURN).
     */
    public static String getIncomingNonDebtSqlCodes() {
        return "'A','D','E','Y','S'";
    }

    /**
     * True for seven codes, G, I, B, F, O, V and X, the same set as getOutgoingSqlCodes. A null
     * argument gives false, because equals is called on each constant's code.
     */
    public static boolean isOutgoing(String direction) {
        return I_LEND.getCode().equals(direction) || I_RETURN.getCode().equals(direction) || EXPENSE.getCode().equals(direction) || REFUND.getCode().equals(direction) || DEAL_COST.getCode().equals(direction) || SPEND_FOR_SOMEONE.getCode().equals(direction) || PURCHASE.getCode().equals(direction);

    }

    public static String getIncomingSqlCodes() {
        return "'A','D','E','Y','H','J','S'";
    }

    /**
     * True for nine codes: H, J, S, A, E, P, D, Y and C. A null argument gives false.
     */
    public static boolean isIncoming(String direction) {
        return I_BORROW.getCode().equals(direction) || MONEY_RETURN.getCode().equals(direction) || DEAL_PROFIT.getCode().equals(direction) || INCOME.getCode().equals(direction) || REFUNDED.getCode().equals(direction) || SOMEONE_SPEND_FOR_ME.getCode().equals(direction) || SALARY.getCode().equals(direction) || PREPAYMENT.getCode().equals(direction) || CORRECTION.getCode().equals(direction);
    }

    /**
     * Gives the incoming list plus 'L' (EXCHANGE_TO) and 'N' (TRANSFER_TO).
     */
    public static String getIncomingOrTransferToSqlCodes() {
        return "'A','D','E','Y','H','J','S','L','N'";
    }

    /**
     * Delegates to isIncoming first, then also accepts the TRANSFER_TO and EXCHANGE_TO codes.
     */
    public static boolean isIncomingOrTransferTo(String direction) {
        return isIncoming(direction) || TRANSFER_TO.getCode().equals(direction) || EXCHANGE_TO.getCode().equals(direction);
    }

    /**
     * Holds the codes of EXPENSE, PURCHASE, REFUND and DEAL_COST.
     */
    public static String getOutgoingNonDebtSqlCodes() {
        return "'B','X','F','O'";
    }

    /**
     * Covers only the two transfer constants; the exchange pair is tested by isExchange.
     */
    public static boolean isTransfer(String direction){
        return (TRANSFER_FROM.getCode().equals(direction) || TRANSFER_TO.getCode().equals(direction));
    }

    /**
     * Equals getOutgoingNonDebtSqlCodes (B, X, F, O) joined with getIncomingNonDebtSqlCodes (A, D,
     * E, Y, S).
     */
    public static String getNonDebtSqlCodes() {
        return "'B','X','F','A','D','E','Y','O','S'";
    }

    public static boolean isExchange(String direction) {
        return EXCHANGE_TO.getCode().equals(direction) || EXCHANGE_FROM.getCode().equals(direction);
    }

    public static String getOutgoingSqlCodes() {
        return "'B','X','F','G','I','O','V'";
    }

    public static boolean isDebtRelated(String direction) {
        return I_BORROW.getCode().equals(direction) || MONEY_RETURN.getCode().equals(direction) || DEAL_PROFIT.getCode().equals(direction) || DEAL_COST.getCode().equals(direction) || SOMEONE_SPEND_FOR_ME.getCode().equals(direction) || RENDERING_OF_SERVICE.getCode().equals(direction) || I_LEND.getCode().equals(direction) || I_RETURN.getCode().equals(direction) || DEAL.getCode().equals(direction);
    }

    /**
     * Scans values() in declaration order with a case-sensitive match. All 24 codes are distinct,
     * so at most one constant matches. For example, "B" gives EXPENSE, while "b" or null gives
     * null.
     */
    public static TransactionDirection fromCode(String code) {
        if (code != null) {
            for (TransactionDirection item : values()) {
                if (code.equals(item.getCode())) {
                    return item;
                }
            }
        }

        return null;

    }


    /**
     * Holds the outgoing codes plus 'K' (EXCHANGE_FROM) and 'M' (TRANSFER_FROM).
     */
    public static String getOutgoingOrTransferFromSqlCodes() {

        return "'B','X','F','G','I','O','K','M'";
    }

    /**
     * Uses the same scan as fromCode but falls back to R.string.none, so callers always receive a
     * resource id.
     */
    public static int getLabelResForCode(String code) {
        if (code != null) {
            for (TransactionDirection item : values()) {
                if (code.equals(item.getCode())) {
                    return item.getLabelRes();
                }
            }
        }

        return R.string.none;
    }


    /**
     * Holds fourteen codes, exactly the union of getOutgoingSqlCodes and getIncomingSqlCodes.
     */
    public static String getAllSqlCodes() {
        return "'B','X','F','G','I','A','D','E','Y','H','J','O','S','V'";
    }


    /**
     * Holds both sides of exchanges (K, L) and of transfers (M, N).
     */
    public static String getExchangeSqlCodes() {

        return "'K','L','M','N'";
    }

    /**
     * Holds the "from" side of an exchange or a transfer.
     */
    public static String getExchangeOutSqlCodes() {

        return "'K','M'";
    }

    /**
     * Holds the "to" side of an exchange or a transfer.
     */
    public static String getExchangeInSqlCodes() {

        return "'L','N'";
    }

    /**
     * Holds getAllSqlCodes plus the four exchange and transfer codes and 'C', 19 codes in all.
     */
    public static String getReportSqlCodes() {

        return "'B','X','F','G','I','A','D','E','Y','H','J','O','S','K','L','M','N','C','V'";
    }

    /**
     * Holds the nine codes that isIncoming accepts plus 'L' and 'N', which is the set
     * isIncomingOrTransferTo accepts.
     */
    public static String getBalanceSqlCodes() {
        return "'A','C','E','D','Y','J','H','L','N','P','S'";
    }


    /**
     * Each of these group methods builds a new array per call, so a caller can reorder or
     * overwrite it without affecting others.
     */
    public static TransactionDirection[] getDebtDirections() {

        return new TransactionDirection[]{I_LEND, I_BORROW, I_RETURN, MONEY_RETURN, SOMEONE_SPEND_FOR_ME, RENDERING_OF_SERVICE, DEAL_PROFIT,DEAL_COST};
    }


    /**
     * Holds ANY followed by the eight constants of getDebtDirections, in the same order.
     */
    public static TransactionDirection[] getCommonDirections() {
        return new TransactionDirection[]{ANY, I_LEND, I_BORROW, I_RETURN, MONEY_RETURN, SOMEONE_SPEND_FOR_ME, RENDERING_OF_SERVICE, DEAL_PROFIT, DEAL_COST};
    }

    public static TransactionDirection[] getCashFlowDirections() {
        return new TransactionDirection[]{EXPENSE, INCOME, REFUND, REFUNDED, SALARY, PREPAYMENT, SPEND_FOR_SOMEONE, CORRECTION};
    }

    public static TransactionDirection[] getIncomeExpenseDirections() {
        return new TransactionDirection[]{EXPENSE, INCOME, CORRECTION};
    }

    public static TransactionDirection[] getReportDirections() {
        return new TransactionDirection[]{ANY, EXPENSE, INCOME, REFUND, REFUNDED, SALARY, PREPAYMENT, SPEND_FOR_SOMEONE,CORRECTION};
    }

    public static TransactionDirection[] getAllDirections() {
        return new TransactionDirection[]{ANY, EXPENSE, INCOME, TRANSFER_FROM, EXCHANGE_FROM, REFUND, REFUNDED, SALARY, PREPAYMENT, SPEND_FOR_SOMEONE, CORRECTION,PURCHASE,DEAL, I_LEND, I_BORROW, I_RETURN, MONEY_RETURN};
    }


    /**
     * Returns 0 because the parcel holds only a string and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }


    public String getCode() {
        return code;
    }

    public int getLabelRes() {
        return labelRes;
    }

    /**
     * Writes only the code, and createFromParcel restores identity through fromCode. Codes
     * therefore have to stay unique and stable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getCode());
    }
}
