// Stand-in for the TalkingData game analytics SDK's account (com.tendcloud.tenddata.TDGAAccount):
// holds the current account and logs it (tag TalkingDataGA).
package com.tendcloud.tenddata;

import android.util.Log;

public class TDGAAccount {
    private static final String TAG = "TalkingDataGA";
    private static TDGAAccount sAccount;

    private final String mAccountId;
    private AccountType mAccountType = AccountType.ANONYMOUS;

    public enum AccountType {
        ANONYMOUS, REGISTERED, SINA_WEIBO, QQ, QQ_WEIBO, ND91, TYPE1, TYPE2
    }

    private TDGAAccount(String accountId) {
        mAccountId = accountId;
    }

    public static TDGAAccount setAccount(String accountId) {
        if (sAccount == null || !sAccount.mAccountId.equals(accountId)) {
            sAccount = new TDGAAccount(accountId);
        }
        Log.d(TAG, "setAccount: " + accountId);
        return sAccount;
    }

    public void setAccountType(AccountType type) {
        mAccountType = type;
        Log.d(TAG, "setAccountType: " + mAccountId + " " + type);
    }
}
