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
    public static String label(Context c){long code=0;try{PackageInfo p=c.getPackageManager().getPackageInfo(c.getPackageName(),0);code=Build.VERSION.SDK_INT>=28?p.getLongVersionCode():p.versionCode;}catch(Exception ignored){}return name(c)+" (build "+code+")";}
}
