/*
 * Reports the outcome of a Wi-Fi join; neither call carries any detail.
 */
package com.belnenex.api.callback;

public interface ConnectApCallback {
    void onSuccess();

    void onError();
}
