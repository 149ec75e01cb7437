package org.telegram.OpenPlatform.api.model;

/**
 * The rate of one OD in USD.
 */
public class CurrencyExchangeResponse {

    private double rate;

    public double getRate() {
        return rate;
    }
}
