/*
 * Helper of the Firebase stand-ins (not a Firebase class): tells which app process the in-memory
 * state belongs to, so that a new Application (a new process, or a new Robolectric test) starts
 * with an empty database and no signed-in user, as a fresh install would.
 */
package com.google.firebase;

public final class StandInScope {

    private StandInScope() {
    }

    public static Object currentProcess() {
        try {
            return Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
