package com.belnenex.linedisplay.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import unnamed.Logger;

/**
 * Opens the attached accessory (asking for the USB permission when needed), gets the overlay
 * permission and the screen-capture consent, and hands the accessory and the consent to
 * KeepAliveService. It shows nothing and finishes once that is done or refused.
 */
public class SourceActivity extends Activity {

    private static final String TAG = "SourceActivity";
    private static final String ACTION_USB_PERMISSION = "com.belnenex.linedisplay.USB_PERMISSION";
    private static final int REQUEST_CODE_OVERLAY = 2000;
    private static final int REQUEST_CODE_CAPTURE = 3000;

    /**
     * The head unit's version, as it sent it; 0 until then.
     */
    private static volatile int serverVersion = 0;

    /**
     * The opened accessory, waiting for KeepAliveService to take it. A descriptor cannot travel
     * in an intent.
     */
    private static ParcelFileDescriptor pendingDescriptor;

    private UsbManager usbManager;
    private UsbAccessory accessory;
    private boolean receiverRegistered;

    public static int getServerVersion() {
        return serverVersion;
    }

    static void setServerVersion(int version) {
        serverVersion = version;
    }

    static synchronized ParcelFileDescriptor takeDescriptor() {
        ParcelFileDescriptor descriptor = pendingDescriptor;
        pendingDescriptor = null;
        return descriptor;
    }

    private static synchronized void putDescriptor(ParcelFileDescriptor descriptor) {
        pendingDescriptor = descriptor;
    }

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                openAccessory();
            } else {
                Logger.log(TAG, "usb permission denied");
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG, "start, firstRun " + getIntent().getBooleanExtra("firstRun", false));

        // Sent again by KeepAliveService when the projection was lost: the accessory is open
        // already, only the consent is missing.
        if (KeepAliveService.isConnected()) {
            askCaptureConsent();
            return;
        }

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        UsbAccessory[] accessories = usbManager.getAccessoryList();
        if (accessories == null || accessories.length == 0) {
            Logger.log(TAG, "no accessory attached");
            finish();
            return;
        }
        accessory = accessories[0];
        Logger.log(TAG, "accessory " + accessory);

        if (usbManager.hasPermission(accessory)) {
            openAccessory();
        } else {
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(permissionReceiver, filter);
            }
            receiverRegistered = true;
            // The USB service adds its extras to this intent, so it must stay mutable.
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            usbManager.requestPermission(accessory, PendingIntent.getBroadcast(this, 0, intent, flags));
        }
    }

    private void openAccessory() {
        ParcelFileDescriptor descriptor = usbManager.openAccessory(accessory);
        if (descriptor == null) {
            Logger.log(TAG, "could not open accessory");
            finish();
            return;
        }
        Logger.log(TAG, "accessory opened");
        putDescriptor(descriptor);
        // The service runs the transport at once, so the head unit is served while the user
        // answers the dialogs below.
        ForegroundServiceHelper.startServiceCompat(this, new Intent(this, KeepAliveService.class));
        if (PermissionHelper.ensureOverlayPermission(this)) {
            askCaptureConsent();
        }
    }

    private void askCaptureConsent() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OVERLAY) {
            // The overlay is not needed for the capture itself, so a refusal still goes on.
            askCaptureConsent();
        } else if (requestCode == REQUEST_CODE_CAPTURE) {
            if (resultCode == RESULT_OK && data != null) {
                Intent intent = new Intent(this, KeepAliveService.class);
                intent.putExtra("code", resultCode);
                intent.putExtra("data", data);
                ForegroundServiceHelper.startServiceCompat(this, intent);
            } else {
                Logger.log(TAG, "screen capture refused");
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(permissionReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }
}
