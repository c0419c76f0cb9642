/*
 * Runs three actions of MainActivity only once their runtime permissions are held: handling NFC
 * data (fine location), starting screen mirroring (notifications and audio recording), and
 * starting mirroring on newer Android versions (audio recording). Each WithPermissionCheck method
 * either calls the action at once or asks the system for the permissions under its own request
 * code. The activity must pass its permission results to onRequestPermissionsResult, which runs
 * the matching action if the grants pass. The NFC payload is kept in a static field between the
 * request and the result.
 */
package com.belnenex.hwcar.ui.activity;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
    /**
     * Request codes tell onRequestPermissionsResult which pending action the system result belongs
     * to.
     */
    private static final int REQUEST_PROCESSNFCDATA = 0;
    private static final int REQUEST_STARTSCREENMIRROR = 1;
    private static final int REQUEST_STARTSCREENMIRRORABOVEQ = 2;
    private static final String[] PERMISSION_PROCESSNFCDATA = {Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * NFC payload held while the location request is pending. It is static, so it is shared by
     * every MainActivity instance, and a second request before the first result replaces it.
     */
    private static String processNFCDataNfcData;

    private static final String[] PERMISSION_STARTSCREENMIRROR = {Manifest.permission.POST_NOTIFICATIONS,Manifest.permission.RECORD_AUDIO};

    private static final String[] PERMISSION_STARTSCREENMIRRORABOVEQ = {Manifest.permission.RECORD_AUDIO};

    private MainActivityPermissionsDispatcher() {
    }

    static void processNFCDataWithPermissionCheck(@NonNull MainActivity target, @NonNull String nfcData) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PROCESSNFCDATA)) {
            target.processNFCData(nfcData);
        } else {
            //make local copies of passed data
            processNFCDataNfcData = nfcData;

            // If the user has refused before, the activity shows its rationale first. It is
            // expected to continue through proceedProcessNFCDataPermissionRequest, which sends the
            // same request.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PROCESSNFCDATA)) {
                target.showLocationRational();
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_PROCESSNFCDATA, REQUEST_PROCESSNFCDATA);
            }
        }
    }

    static void proceedProcessNFCDataPermissionRequest(@NonNull MainActivity target) {
        ActivityCompat.requestPermissions(target, PERMISSION_PROCESSNFCDATA, REQUEST_PROCESSNFCDATA);
    }

    static void onRequestPermissionsResult(@NonNull MainActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PROCESSNFCDATA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.processNFCData(processNFCDataNfcData);
                }
                // Cleared whether or not the grant passed, so a later result cannot replay a stale
                // payload.
                processNFCDataNfcData = null;
                break;
            case REQUEST_STARTSCREENMIRROR:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startScreenMirror();
                }
                break;
            case REQUEST_STARTSCREENMIRRORABOVEQ:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.startScreenMirrorAboveQ();
                }
                break;
        }
    }

    static void startScreenMirrorWithPermissionCheck(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTSCREENMIRROR)) {
            target.startScreenMirror();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STARTSCREENMIRROR, REQUEST_STARTSCREENMIRROR);
        }
    }

    static void startScreenMirrorAboveQWithPermissionCheck(@NonNull MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTSCREENMIRRORABOVEQ)) {
            target.startScreenMirrorAboveQ();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_STARTSCREENMIRRORABOVEQ, REQUEST_STARTSCREENMIRRORABOVEQ);
        }
    }
}
