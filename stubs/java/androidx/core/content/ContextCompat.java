/*
 * Stand-in for androidx.core's ContextCompat (served only as an .aar whose dependencies the
 * registry lacks): the one member the project calls, handed on to the platform.
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {
    /**
     * Unlike androidx, which throws on a null permission, this stub does no null check.
     */
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
