/*
 * Gives callers no-op hooks to override only the outcomes they need.
 */
package com.obroren.htcviveserver.connection;

public abstract class Callback {
    public void onSuccess(String message){}
    public void onSuccess(){}
    public void onFail(){}
}
