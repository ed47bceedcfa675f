// Stand-in for the TalkingData game analytics SDK's account (com.tendcloud.tenddata.TDGAAccount):
// no analytics server, so the account and its type are logged (tag TalkingDataGA).
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
    private static final String TAG = "TalkingDataGA";

    private final String mAccountId;

    public enum AccountType {
        REGISTERED
    }

    private TDGAAccount(String accountId) {
        mAccountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        Log.d(TAG, "setAccount: " + accountId);
        return new TDGAAccount(accountId);
    }

    public void setAccountType(AccountType type) {
        Log.d(TAG, "setAccountType: " + mAccountId + " " + type);
    }
}
