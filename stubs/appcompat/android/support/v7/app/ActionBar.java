/*
 * Stand-in for the support library's ActionBar: only the member the app calls, handed on to the
 * platform's action bar.
 */
package android.support.v7.app;

import android.graphics.drawable.Drawable;

public class ActionBar {

    private final android.app.ActionBar platformBar;

    ActionBar(android.app.ActionBar platformBar) {
        this.platformBar = platformBar;
    }

    public void setBackgroundDrawable(Drawable drawable) {
        platformBar.setBackgroundDrawable(drawable);
    }
}
