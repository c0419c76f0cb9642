/*
 * Keeps a static reference to the running application, stores its cache directory path in
 * CompatibleUtil, initialises PlayControl, and configures Toasty and AutoSize screen adaptation.
 * It also offers static toast helpers that post their work to a Handler created with the
 * application, so toasts are shown on the main thread. Those helpers silently do nothing until
 * onCreate has set the instance.
 */
package com.belnenex.hwcar;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.Toast;

import com.belnenex.hwcar.tool.CompatibleUtil;
import com.belnenex.mirror.control.PlayControl;

import es.dmoral.toasty.Toasty;

import java.util.Locale;

import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.onAdaptListener;
import me.jessyan.autosize.utils.AutoSizeLog;
import me.jessyan.autosize.utils.ScreenUtils;

public class CustomApplication extends Application {

    private static CustomApplication sInstance;

    public static CustomApplication getInstance() {
        return sInstance;
    }

    private SharedPreferences mSharedPreferences;
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that any later code that calls getInstance or toast during startup sees a
        // non-null instance.
        sInstance = this;
        CompatibleUtil.APP_CACHE_FOLDER = getCacheDir().getAbsolutePath();

        PlayControl.getInstance().init(this);

        // Turns off Toasty's queueing, so toasts are not held back to show one after another.
        Toasty.Config.getInstance().allowQueue(false).apply();

        AutoSizeConfig.getInstance().setOnAdaptListener(new onAdaptListener() {
            @Override
            public void onAdaptBefore(Object target, Activity activity) {
                // The screen size is read again from each activity before it adapts, so the sizes
                // follow that activity's current screen.
                AutoSizeConfig.getInstance().setScreenWidth(ScreenUtils.getScreenSize(activity)[0]);
                AutoSizeConfig.getInstance().setScreenHeight(ScreenUtils.getScreenSize(activity)[1]);
                AutoSizeLog.d(String.format(Locale.ENGLISH, "%s onAdaptBefore!", target.getClass().getName()));
            }
            @Override
            public void onAdaptAfter(Object target, Activity activity) {

            }
        });
    }


    /**
     * One Toast is reused: a later message replaces the text of the toast already shown instead of
     * adding a new one.
     */
    private static Toast sToast;

    public static void toast(final String msg) {
        if (sInstance == null) {
            return;
        }
        try {
            sInstance.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sToast == null) {
                        sToast = Toast.makeText(sInstance, msg, Toast.LENGTH_SHORT);
                    } else {
                        sToast.setText(msg);
                    }
                    sToast.show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the string resource through Toasty with an accent background and white text. Unlike
     * the String version, this post is not wrapped in a try block.
     */
    public static void toast(final int msg) {
        if (sInstance == null) {
            return;
        }
        sInstance.mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toasty.custom(sInstance, sInstance.getString(msg), null, sInstance.getResources().getColor(R.color.colorAccent), sInstance.getResources().getColor(R.color.white), Toast.LENGTH_SHORT, false, true).show();
            }
        });
    }
}
