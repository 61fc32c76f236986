/*
 * Carries what a finished top-up hands back to its dialog: any caught exception, the top-up
 * status, the account balance, the amount topped up, and the payment currencies. It also has room
 * for a 3-D Secure URL and an order id. Every field starts null and is filled only by whoever
 * builds the result, so readers check which fields are present.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.network.CommunicationManager;

/**
 * Outcome of a balance top-up, handed from the top-up task to its dialog.
 */
public class TopUpResult {

    /**
     * Null unless the top-up threw; checking it first tells failure apart from the other fields.
     */
    private Exception exception;
    private CommunicationManager.TopUpStatus status;
    private Money accountBalance;
    private Money topUpMoney;
    private CurrenciesResponse poCurrencies;
    private String auth3DSUrl;
    private String orderId;

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public CommunicationManager.TopUpStatus getStatus() {
        return status;
    }

    public void setStatus(CommunicationManager.TopUpStatus status) {
        this.status = status;
    }

    public Money getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(Money accountBalance) {
        this.accountBalance = accountBalance;
    }

    public Money getTopUpMoney() {
        return topUpMoney;
    }

    public void setTopUpMoney(Money topUpMoney) {
        this.topUpMoney = topUpMoney;
    }

    public CurrenciesResponse getPoCurrencies() {
        return poCurrencies;
    }

    public void setPoCurrencies(CurrenciesResponse poCurrencies) {
        this.poCurrencies = poCurrencies;
    }

    public String getAuth3DSUrl() {
        return auth3DSUrl;
    }

    public void setAuth3DSUrl(String auth3DSUrl) {
        this.auth3DSUrl = auth3DSUrl;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}
