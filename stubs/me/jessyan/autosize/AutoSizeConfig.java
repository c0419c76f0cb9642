// Stand-in for AndroidAutoSize (me.jessyan.autosize), which no registry here serves.
// Like the library, it adapts every activity as it is created: the screen width becomes
// DESIGN_WIDTH_IN_DP dp wide, and the listener is called before and after.
package me.jessyan.autosize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.DisplayMetrics;

public final class AutoSizeConfig {

    private static final AutoSizeConfig INSTANCE = new AutoSizeConfig();
    /**
     * Fixed here; the library reads the design width from the manifest's meta-data.
     */
    private static final float DESIGN_WIDTH_IN_DP = 360f;

    private onAdaptListener onAdaptListener;
    private int screenWidth;
    private int screenHeight;

    private AutoSizeConfig() {
    }

    public static AutoSizeConfig getInstance() {
        return INSTANCE;
    }

    public AutoSizeConfig setOnAdaptListener(onAdaptListener listener) {
        onAdaptListener = listener;
        return this;
    }

    public AutoSizeConfig setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
        return this;
    }

    public AutoSizeConfig setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
        return this;
    }

    void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                if (onAdaptListener != null) {
                    onAdaptListener.onAdaptBefore(activity, activity);
                }
                // Nothing is adapted until setScreenWidth is called; the library measures the
                // screen itself in init.
                if (screenWidth > 0) {
                    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                    metrics.density = screenWidth / DESIGN_WIDTH_IN_DP;
                    metrics.densityDpi = (int) (metrics.density * DisplayMetrics.DENSITY_DEFAULT);
                    metrics.scaledDensity = metrics.density;
                }
                if (onAdaptListener != null) {
                    onAdaptListener.onAdaptAfter(activity, activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
