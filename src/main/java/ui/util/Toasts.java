/*
 * Static helpers that show a toast through the application context.
 */
package ui.util;

import android.widget.Toast;

import com.netease.android.cloudgame.application.CGApp;

public final class Toasts {

    /**
     * Private, so the class is never instantiated.
     */
    private Toasts() {
    }

    public static void showToast(String msg) {
        Toast.makeText(CGApp.Companion.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Differs from showToast only in the long duration.
     */
    public static void showErrorToast(String msg) {
        Toast.makeText(CGApp.Companion.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
    }
}
