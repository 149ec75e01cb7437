package org.telegram.OpenPlatform.api.model;

public class CatchODResponse {

    private double amount;

    private double balance;

    public double getAmount() {
        return amount;
    }

    public double getBalance() {
        return balance;
    }
}
