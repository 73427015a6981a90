package com.quanerex.collectorpro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * The installed version as the screens show it. If the package lookup fails, the name is "?" and
 * the build 0.
 */
public final class AppVersion {
    private AppVersion(){}
    public static String name(Context c){try{return c.getPackageManager().getPackageInfo(c.getPackageName(),0).versionName;}catch(Exception e){return "?";}}
    public static String label(Context c){try{PackageInfo p=c.getPackageManager().getPackageInfo(c.getPackageName(),0);return p.versionName+" (build "+(Build.VERSION.SDK_INT>=28?p.getLongVersionCode():p.versionCode)+")";}catch(Exception e){return "? (build 0)";}}
}
