/*
 * Builds a scrollable support menu entirely in code, with no layout resource. onCreate creates a
 * vertical container, stores it in root, and adds a header followed by seven clickable tiles. Each
 * tile's listener does one of three things: it starts another screen or opens a web page in an
 * external viewer; it hands off to UpdateManager or RemoteControlManager; or it shows the About or
 * Diagnostics dialog. Small helpers convert dp to pixels and build the styled text views and
 * rounded panels that every tile shares.
 */
package com.quanerex.collectorpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

public class AppSupportActivity extends Activity {
    /**
     * Assigned in onCreate before any tile is built, because tile appends its row here and would
     * throw NullPointerException if called earlier.
     */
    LinearLayout root;

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast truncates. For example, 15 dp
     * at density 1.5 gives 22.5 + 0.5 = 23.0, so 23 px.
     */
    int dp(int v){return (int)(v*getResources().getDisplayMetrics().density+.5f);}
    /**
     * Returns a new drawable on each call, so tiles never share one background instance.
     */
    GradientDrawable panel(int fill,int stroke){GradientDrawable d=new GradientDrawable();d.setColor(fill);d.setCornerRadius(dp(18));d.setStroke(dp(1),stroke);return d;}
    TextView text(String s,int size,int color){TextView t=new TextView(this);t.setText(s);t.setTextSize(size);t.setTextColor(color);return t;}
    /**
     * Passes the URL to whichever installed app handles ACTION_VIEW, normally a browser.
     */
    void open(String url){startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));}

    void tile(String icon,String title,String sub,View.OnClickListener click){
        // The row lays out a fixed 48 dp icon, a flexible text column and a trailing arrow, with
        // the whole row acting as the click target.
        LinearLayout row=new LinearLayout(this);row.setOrientation(LinearLayout.HORIZONTAL);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(dp(16),dp(15),dp(16),dp(15));row.setBackground(panel(Color.rgb(24,45,61),Color.rgb(53,101,130)));
        TextView i=text(icon,24,Color.rgb(80,207,255));i.setGravity(Gravity.CENTER);row.addView(i,new LinearLayout.LayoutParams(dp(48),dp(48)));
        // A width of 0 with weight 1 makes the text column take the space left between the icon
        // and the arrow. The -2 is WRAP_CONTENT for its height.
        LinearLayout col=new LinearLayout(this);col.setOrientation(LinearLayout.VERTICAL);TextView ti=text(title,17,Color.WHITE);ti.setTypeface(Typeface.DEFAULT_BOLD);col.addView(ti);col.addView(text(sub,13,Color.rgb(173,202,220)));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);lp.leftMargin=dp(10);row.addView(col,lp);TextView arrow=text("›",30,Color.rgb(80,207,255));row.addView(arrow);
        // Each row spans the full width (-1 is MATCH_PARENT) with a 12 dp gap above it, so tiles
        // appear in the order tile is called.
        row.setOnClickListener(click);LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,-2);p.topMargin=dp(12);root.addView(row,p);
    }

    @Override public void onCreate(Bundle s){super.onCreate(s);ScrollView sc=new ScrollView(this);sc.setBackgroundColor(Color.rgb(4,11,17));root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(dp(20),dp(28),dp(20),dp(50));sc.addView(root);
        TextView k=text("COLLECTOR PRO X",12,Color.rgb(75,205,255));k.setLetterSpacing(.14f);root.addView(k);TextView title=text("App & Support",28,Color.WHITE);title.setTypeface(Typeface.DEFAULT_BOLD);root.addView(title);root.addView(text("Account, support, activation and app services",14,Color.rgb(153,184,203)));
        tile("🎫","Customer Support","Create a ticket and continue support conversations",ignored->startActivity(new Intent(this,SupportCenterActivity.class)));
        tile("◉","My Account / Customer Portal","License, devices, subscription and account details",ignored->open("https://app-services.example/portal.php"));
        // Passes true to UpdateManager.check, as the License & Activation tile does as well.
        tile("↻","App Updates","Check the activation server for the latest release",ignored->UpdateManager.check(this,true));
        tile("⌁","App Control","Sync maintenance, update policy and remote feature switches",ignored->RemoteControlManager.syncAndApply(this,true));
        // Runs the same update check as App Updates and adds a toast so the tap gets immediate
        // feedback.
        tile("✓","License & Activation","Recheck activation and server authorization",ignored->{UpdateManager.check(this,true);Toast.makeText(this,"Activation/server recheck requested.",Toast.LENGTH_LONG).show();});
        tile("ⓘ","About Collector Pro X","Version, build and Collector Pro X website",ignored->showAbout());
        tile("⚙","Diagnostics","Check update, announcement and support-server connectivity",ignored->showDiagnostics());
        // Installs the ScrollView as the content only after the header and all tiles have been
        // added to root.
        setContentView(sc);
    }

    /**
     * If the package lookup throws, the dialog still opens and shows version "?" and build 0. On
     * API 28 and later the code reads getLongVersionCode, and on older versions it reads the int
     * versionCode field.
     */
    void showAbout(){String version="?";long code=0;try{PackageInfo p=getPackageManager().getPackageInfo(getPackageName(),0);version=p.versionName;if(Build.VERSION.SDK_INT>=28)code=p.getLongVersionCode();else code=p.versionCode;}catch(Exception ignored){}
        new AlertDialog.Builder(this).setTitle("Collector Pro X").setMessage("Version "+version+"\nBuild "+code+"\n\nHot Wheels collection management, licensing and cloud-connected app services.").setPositiveButton("Website",(d,w)->open("https://app-services.example/")).setNegativeButton("Close",null).show();}

    // Queries each server endpoint on a background thread (timestamp defeats caching) and shows the HTTP codes.
    void showDiagnostics(){new Thread(()->{String msg;HttpURLConnection release=null,announcement=null,control=null;try{release=(HttpURLConnection)new URL("https://app-services.example/app-release.php?diag="+System.currentTimeMillis()).openConnection();release.setConnectTimeout(6000);release.setReadTimeout(6000);int releaseCode=release.getResponseCode();announcement=(HttpURLConnection)new URL("https://app-services.example/app-announcement.php?diag="+System.currentTimeMillis()).openConnection();announcement.setConnectTimeout(6000);announcement.setReadTimeout(6000);int announcementCode=announcement.getResponseCode();control=(HttpURLConnection)new URL("https://app-services.example/app-control-api.php?diag="+System.currentTimeMillis()).openConnection();control.setConnectTimeout(6000);control.setReadTimeout(6000);int controlCode=control.getResponseCode();msg="Activation/update server: HTTP "+releaseCode+"\nAnnouncement server: HTTP "+announcementCode+"\nApp Control API: HTTP "+controlCode+"\n\n"+RemoteControlManager.cachedSummary(this)+"\n\nAndroid "+Build.VERSION.RELEASE+"\nDevice: "+Build.MANUFACTURER+" "+Build.MODEL;}catch(Exception e){msg="Server diagnostics failed.\n"+e.getClass().getSimpleName();}finally{for(HttpURLConnection h:new HttpURLConnection[]{release,announcement,control})if(h!=null)h.disconnect();}String out=msg;runOnUiThread(()->{if(!isFinishing()&&!isDestroyed())new AlertDialog.Builder(this).setTitle("Collector Pro X Diagnostics").setMessage(out).setPositiveButton("Close",null).show();});}).start();}
}
