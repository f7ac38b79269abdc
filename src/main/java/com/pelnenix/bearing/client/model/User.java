package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * The app's user. Signing in is a stand-in: {@link #signIn} records the user's oid and ident; the
 * state (and the user's visibility in each event's attendee list) is kept in SharedPreferences.
 */
public class User {
    private static final User INSTANCE = new User();

    public static User getInstance() {
        return INSTANCE;
    }

    /**
     * The "user" file is private to the app and is opened from the application context on every
     * call, so this works from any screen.
     */
    private SharedPreferences preferences() {
        return ApplicationDelegate.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public String getOid() {
        return preferences().getString("oid", null);
    }

    public String getIdent() {
        return preferences().getString("ident", null);
    }

    /**
     * Signed in means an oid is stored; an ident without an oid does not count.
     */
    public boolean isSignedIn() {
        return getOid() != null;
    }

    public void signIn(String oid, String ident) {
        // apply updates memory at once and writes to disk in the background, so isSignedIn sees
        // the new oid right after this call.
        preferences().edit().putString("oid", oid).putString("ident", ident).apply();
    }

    /**
     * One key per event, "visible_" plus the event oid; false until it has been set.
     */
    public boolean isVisibleOnAttendeeList(String eventOid) {
        return preferences().getBoolean("visible_" + eventOid, false);
    }

    public void setVisibleOnAttendeeList(String eventOid, boolean visible) {
        preferences().edit().putBoolean("visible_" + eventOid, visible).apply();
    }
}
