/*
 * Contract shared by the balance sources: listeners register, check asks for a balance for a given
 * trigger, and results arrive through IBalanceListener.onBalance.
 */
package com.dalromex.vcall.features.balance;

public interface IBalanceHandler {
    public interface IBalanceListener {
        public void onBalance(String balance);
        public void onError();
    }

    public static enum OnAction {
        ON_REGISTRATION,
        REFRESH,
    }

    void registerListener(IBalanceListener listener);
    void unregisterListener(IBalanceListener listener);
    void check(OnAction action, String... parameters);
    String getCurrentBalance();
}
