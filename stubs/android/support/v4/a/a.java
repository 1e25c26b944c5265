/*
 * Stand-in for the support library's ContextCompat under its shortened name (android.support.v4.a.a):
 * a(context, permission) is the context's check of that permission.
 */
package android.support.v4.a;

import android.content.Context;
import android.os.Process;

public class a {

    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
