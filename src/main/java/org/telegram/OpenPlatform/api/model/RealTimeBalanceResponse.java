package org.telegram.OpenPlatform.api.model;

public class RealTimeBalanceResponse {

    private double balance;

    public double getBalance() {
        return balance;
    }
}
