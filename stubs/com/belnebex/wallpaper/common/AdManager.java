package com.belnebex.wallpaper.common;

import android.app.Activity;

/**
 * Stand-in for the app's bridge to an ad network, which is not rebuilt here: it shows no ad and
 * only lets the screens that call it run.
 */
public class AdManager {

    public enum AdType { V1, V2 }

    public AdManager(Activity activity) {
    }

    public void handleAdOnCreate(int containerViewId, AdType type) {
    }

    public void handleAdOnResume() {
    }

    public void handleAdOnPause() {
    }

    public void handleAdOnDestroy() {
    }
}
