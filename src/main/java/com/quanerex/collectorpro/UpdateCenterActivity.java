/*
 * Builds a single screen in code that shows the installed version name and build number, with a
 * button that calls UpdateManager.check, passing true.
 */
package com.quanerex.collectorpro;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UpdateCenterActivity extends Activity {
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Keeps the top padding at least 14dp below the status bar inset.
        root.setPadding(40,30,40,40); root.setBackgroundColor(Color.rgb(4, 11, 17)); SafeArea.applyTop(this, root, 14);
        TextView t = new TextView(this); t.setText("APP UPDATE CENTER"); t.setTextSize(25); t.setTextColor(Color.rgb(80, 207, 255));
        root.addView(t);
        long code=0; String name="?";
        // getLongVersionCode exists from API 28, so older releases read the int versionCode; if
        // the lookup fails, the screen shows "?" and build 0.
        try { PackageInfo p=getPackageManager().getPackageInfo(getPackageName(), 0); name=p.versionName; code = Build.VERSION.SDK_INT>=28?p.getLongVersionCode():p.versionCode; } catch(Exception ignored) {}
        TextView tv = new TextView(this); tv.setText("\nInstalled Version\n"+name+"  •  Build "+code+"\n\nCollector Pro X checks your activation server for published releases and release notes."); tv.setTextSize(17); tv.setTextColor(Color.WHITE); root.addView(tv);
        Button btn = new Button(this); btn.setText("CHECK FOR UPDATES"); btn.setOnClickListener(x -> UpdateManager.check(this, true)); root.addView(btn);
        setContentView(root);
    }
}
