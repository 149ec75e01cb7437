package org.telegram.OpenPlatform.api.model;

public class PromoCodeResponse {

    private double amount;

    private double balance;

    public double getAmount() {
        return amount;
    }

    public double getBalance() {
        return balance;
    }
}
