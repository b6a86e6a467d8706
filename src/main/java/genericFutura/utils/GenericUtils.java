package genericFutura.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class GenericUtils {

    /** Keeps the screen in its current orientation, so a rotation does not recreate it mid-work. */
    public static void lockOrientationChange(Activity pActivity) {
        pActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }
}
