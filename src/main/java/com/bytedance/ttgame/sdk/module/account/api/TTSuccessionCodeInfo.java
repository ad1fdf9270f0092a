package com.bytedance.ttgame.sdk.module.account.api;

import androidx.annotation.Keep;

/**
 * A succession code and the password chosen when it was made; together they log the account in
 * on another device.
 */
@Keep
public class TTSuccessionCodeInfo {
    private String successionCode;
    private String password;

    public TTSuccessionCodeInfo() {
    }

    public TTSuccessionCodeInfo(String successionCode, String password) {
        this.successionCode = successionCode;
        this.password = password;
    }

    public String getSuccessionCode() {
        return successionCode;
    }

    public void setSuccessionCode(String successionCode) {
        this.successionCode = successionCode;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
