/*
 * Static permission helpers. hasPermissions is true only when every listed permission is granted.
 * shouldShowRationale is true as soon as one listed permission wants a rationale.
 * verifyPermissions checks the grant results of a permission request.
 */
package permission.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import android.app.Activity;

public class PermissionUtils {

    /**
     * With no permissions listed, the loop is skipped and the result is true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the running device's API level. The context argument is not read.
     */
    public static int getSdkVersion(Context context) {
        return Build.VERSION.SDK_INT;
    }

    public static boolean verifyPermissions(int... grantResults) {
        // An empty result array counts as denied. An interrupted request can deliver no results.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
