/*
 * Holds one currency rate: its id, the currency's id and codes, the rate as text, a timestamp and
 * a status. rate, date and status can change after construction; the ids and codes cannot.
 */
package com.beldetec.money.currency;

 public class CurrencyRate {
    public String rate;
    public final Long id;
    public final String literalCode;
    public final String numeralCode;
    private final long currencyId;
    public long date;
    public int status;

    /**
     * The alphabethCode argument becomes literalCode and numberCode becomes numeralCode.
     */
    public CurrencyRate(long id, long currencyId, String alphabethCode, String numberCode, String rate, long dateTime, int status) {
        this.id = id;
        this.rate = rate;
        this.literalCode = alphabethCode;
        this.numeralCode = numberCode;
        this.currencyId = currencyId;
        this.date = dateTime;
        this.status = status;
    }
}
