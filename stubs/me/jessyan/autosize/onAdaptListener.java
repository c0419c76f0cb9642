// Stand-in for AndroidAutoSize (me.jessyan.autosize), which no registry here serves.
package me.jessyan.autosize;

import android.app.Activity;

/** Called around the adaptation of each activity. */
public interface onAdaptListener {

    void onAdaptBefore(Object target, Activity activity);

    void onAdaptAfter(Object target, Activity activity);
}
