/*
 * Holds a drawable, a firstTime flag and two strings, selectedUrl and notSelectedUrl, all set only
 * in the constructor and read back through getters, since no setters exist.
 */
package com.pelnenix.view.util;

import android.graphics.drawable.Drawable;

public class MultiStateDrawable {
    private Drawable drawable;
    private boolean firstTime;
    private String selectedUrl;
    private String notSelectedUrl;

    /**
     * Arguments are stored as given, with no null checks, so any getter may return null.
     */
    public MultiStateDrawable(Drawable drawable, boolean firstTime, String selectedUrl, String notSelectedUrl) {
        this.drawable = drawable;
        this.firstTime = firstTime;
        this.selectedUrl = selectedUrl;
        this.notSelectedUrl = notSelectedUrl;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public boolean isFirstTime() {
        return firstTime;
    }

    public String getSelectedUrl() {
        return selectedUrl;
    }

    public String getNotSelectedUrl() {
        return notSelectedUrl;
    }
}
