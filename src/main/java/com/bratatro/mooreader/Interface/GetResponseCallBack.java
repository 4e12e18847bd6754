/*
 * Callback pair: one method receives an integer response value, the other a response string.
 */
package com.bratatro.mooreader.Interface;

public interface GetResponseCallBack {
    void getResponseCode(int response);

    void getResponseObj(String responseStr);
}
