package com.rallelin.ceuteh.Util;

import android.content.pm.PackageManager;

public class PermissionUtil {

    /** True when at least one result came back and every one is granted. */
    public static boolean verifyPermissions(int[] grantResults) {
        if (grantResults.length < 1) {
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
