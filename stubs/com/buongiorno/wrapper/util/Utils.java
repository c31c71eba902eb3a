// Stand-in for com.buongiorno.wrapper.util.Utils (the distributor's app wrapper; no registry serves it):
// the package info passes through unchanged, as for an app that is not wrapped.
package com.buongiorno.wrapper.util;

import android.content.pm.PackageInfo;

public class Utils {
    public static PackageInfo filterPackageInfo(PackageInfo packageInfo) {
        return packageInfo;
    }
}
