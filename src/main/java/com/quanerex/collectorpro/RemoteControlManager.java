/*
 * Keeps server-driven app control settings in one private preference file and turns them into
 * feature gates and dialogs. syncAndApply fetches JSON on a background thread and writes the
 * maintenance, release, support and feature values. It then runs applyCached on the UI thread,
 * which shows the maintenance, required-update and service-message dialogs. featureEnabled,
 * requireFeature and cachedSummary read the same file, so they reflect the last successful sync,
 * or the defaults before any sync.
 */
package com.quanerex.collectorpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public final class RemoteControlManager {
    public static final String CONTROL_URL = "https://server.example/app-control-api.php";
    private static final String PREF = "cpx_remote_control";
    /**
     * A sync that is not user-started and begins less than this many milliseconds after the
     * previous attempt skips the network and only reapplies cached values.
     */
    private static final long MIN_SYNC_MS = 60_000L;
    /**
     * Only these feature keys are stored from the reply and listed in the summary; other keys the
     * server sends are ignored.
     */
    private static final String[] KNOWN = {"community","trade_center","image_search","qr_garage","showcase","experimental"};
    private RemoteControlManager(){}

    /**
     * Features default to enabled, so before a sync, or for a key the server never sent, the
     * feature is on.
     */
    public static boolean featureEnabled(Context c, String key) {
        SharedPreferences p=c.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        return p.getBoolean("feature_"+key,true);
    }

    /**
     * Returns true to let the caller proceed; otherwise it shows an explanatory dialog and returns
     * false.
     */
    public static boolean requireFeature(Activity a, String key, String name) {
        if (featureEnabled(a,key)) return true;
        new AlertDialog.Builder(a).setTitle(name+" unavailable")
                .setMessage(name+" is currently disabled by Collector Pro X App Control.")
                .setPositiveButton("OK", null).show();
        return false;
    }

    public static String cachedSummary(Context c) {
        SharedPreferences p=c.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        StringBuilder b=new StringBuilder();
        b.append("App Control: ").append(p.getBoolean("last_ok",false)?"connected":"not synced");
        b.append("\nLast sync: ").append(p.getString("last_sync_text","Never"));
        b.append("\nMaintenance: ").append(p.getBoolean("maintenance",false)?"ON":"OFF");
        b.append("\nMinimum version: ").append(p.getString("minimum_version","Not set"));
        b.append("\nForce update: ").append(p.getBoolean("force_update",false)?"ON":"OFF");
        b.append("\n\nFeatures:");
        for (String k:KNOWN) b.append("\n").append(k).append(": ").append(featureEnabled(c,k)?"ON":"OFF");
        return b.toString();
    }

    /**
     * visible marks a user-started sync: it bypasses the throttle and reports the outcome in a
     * toast.
     */
    public static void syncAndApply(Activity a, boolean visible) {
        SharedPreferences p=a.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        long now=System.currentTimeMillis();
        if(!visible && now-p.getLong("last_attempt",0)<MIN_SYNC_MS){applyCached(a);return;}
        // The attempt time is stored before the request, so a failed request also counts toward
        // the throttle.
        p.edit().putLong("last_attempt",now).apply();
        new Thread(() -> {
            try {
                // A reply without ok set to true is handled like a network failure: only last_ok
                // is cleared, and all other cached values stay as they were.
                JSONObject d=getJson(CONTROL_URL); if(!d.optBoolean("ok",false)) throw new IOException("Control API unavailable");
                SharedPreferences.Editor e=p.edit();
                JSONObject m=d.optJSONObject("maintenance");
                e.putBoolean("maintenance",m!=null&&m.optBoolean("enabled",false));
                e.putString("maintenance_message",m==null?"":m.optString("message",""));
                JSONObject r=d.optJSONObject("release");
                e.putString("minimum_version",r==null?"":r.optString("minimum_version",""));
                e.putInt("minimum_code",r==null?0:r.optInt("minimum_code",0));
                e.putBoolean("force_update",r!=null&&r.optBoolean("force_update",false));
                // When the release object is absent, the stored URL is empty, and
                // showRequiredUpdate then falls back to the default download address.
                e.putString("download_url",r==null?"":r.optString("download_url","https://server.example/download.php"));
                e.putString("support_message",d.optString("support_message",""));
                JSONObject f=d.optJSONObject("features");
                // A feature missing from the reply keeps its previous cached value rather than
                // resetting to enabled.
                if(f!=null)for(String k:KNOWN)if(f.has(k))e.putBoolean("feature_"+k,f.optBoolean(k,true));
                e.putBoolean("last_ok",true).putLong("last_sync",System.currentTimeMillis())
                        .putString("last_sync_text",new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.getDefault()).format(new Date())).apply();
                a.runOnUiThread(() -> { applyCached(a); if(visible) Toast.makeText(a,"App Control synchronized.",Toast.LENGTH_SHORT).show(); });
            } catch(Exception e){ p.edit().putBoolean("last_ok",false).apply(); if(visible)a.runOnUiThread(() -> Toast.makeText(a,"Unable to reach App Control. Cached settings remain in use.",Toast.LENGTH_LONG).show()); }
        }).start();
    }

    private static JSONObject getJson(String u) throws Exception {
        // The timestamp query makes each request URL distinct, which together with
        // setUseCaches(false) keeps a stale cached reply from being returned.
        HttpURLConnection c=(HttpURLConnection)new URL(u+"?ts="+System.currentTimeMillis()).openConnection();
        c.setConnectTimeout(7000); c.setReadTimeout(7000); c.setUseCaches(false); c.setRequestProperty("Accept","application/json");
        // On a non-2xx status the error body is still drained and the connection closed before the
        // status is turned into an IOException.
        int code=c.getResponseCode(); InputStream in=code>=200&&code<300?c.getInputStream():c.getErrorStream();
        ByteArrayOutputStream o=new ByteArrayOutputStream(); byte[] b=new byte[4096]; int r; try{while(in!=null&&(r=in.read(b))>0)o.write(b,0,r);}finally{if(in!=null)in.close();c.disconnect();}
        if(code<200||code>=300) throw new IOException("HTTP "+code);
        return new JSONObject(o.toString("UTF-8"));
    }

    /**
     * Each condition is checked on its own, so maintenance, required-update and service-message
     * dialogs can all appear together.
     */
    private static void applyCached(Activity a){
        // A reply may arrive after the screen closed, and a closed screen can show no dialog.
        if(a.isFinishing()||a.isDestroyed())return;
        SharedPreferences p=a.getSharedPreferences(PREF,Context.MODE_PRIVATE);
        if(p.getBoolean("maintenance",false))showMaintenance(a,p.getString("maintenance_message","Collector Pro X is temporarily undergoing maintenance."));
        String min=p.getString("minimum_version",""); int code=p.getInt("minimum_code",0); int local=0;
        // If the package lookup fails, local stays 0, and that disables the code comparison below.
        try{local=a.getPackageManager().getPackageInfo(a.getPackageName(),0).versionCode;}catch(Exception ignored){}
        // The version name is only compared when the server sends no minimum code
        boolean older = (code>0&&local>0&&local<code)||(code<=0&&!min.isEmpty()&&compareVersions(AppVersion.name(a),min)<0);
        // For example, minimum_code 12 with installed code 10 counts as older, but the dialog
        // appears only when force_update is also set.
        if(p.getBoolean("force_update",false)&&older)showRequiredUpdate(a,min,code,local,p.getString("download_url","https://server.example/download.php"));
        // The message is keyed by its SHA-1, so it shows again on each apply until Got it is
        // tapped, and again whenever the text changes.
        String msg=p.getString("support_message","").trim(); if(!msg.isEmpty()){String id=sha1(msg); String seen=p.getString("support_seen","");
            if(!id.equals(seen)) new AlertDialog.Builder(a).setTitle("Collector Pro X Service Message").setMessage(msg)
                    .setPositiveButton("Got it",(d,w)->p.edit().putString("support_seen",id).apply()).show();}
    }

    private static void showMaintenance(Activity a,String message){
        // Retry starts a visible sync, which bypasses the throttle.
        new AlertDialog.Builder(a).setTitle("Collector Pro X Maintenance").setMessage(message.isEmpty()?"Online services are temporarily undergoing maintenance. Your local collection remains available.":message+"\n\nYour local collection remains available offline.")
                .setPositiveButton("Continue Offline",null).setNeutralButton("Retry",(d,w)->syncAndApply(a,true)).show();
    }
    private static void showRequiredUpdate(Activity a,String min,int minCode,int local,String url){
        new AlertDialog.Builder(a).setTitle("Update Required")
                .setMessage("A newer Collector Pro X version is required by the Activation Server.\n\nInstalled: "+AppVersion.name(a)+(local>0?" (code "+local+")":"")+"\nMinimum: "+(min.isEmpty()?"Not specified":min)+(minCode>0?" (code "+minCode+")":"")+"\n\nTap Download & Update to get the published app update.")
                .setPositiveButton("Download & Update",(d,w)->{String u=url!=null&&!url.trim().isEmpty()?url.trim():"https://server.example/download.php";a.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(u)));})
                .setNegativeButton("Use Offline Collection",null).show();
    }

    /**
     * Compares runs of digits in order, with missing or empty parts counting as 0: "1.2" against
     * "1.10" gives -1, and "1.0" equals "1".
     */
    static int compareVersions(String a,String b){String[]x=a.split("[^0-9]+");String[]y=b.split("[^0-9]+");int n=Math.max(x.length,y.length);for(int i=0;i<n;i++){int p=i<x.length&&x[i].length()>0?parse(x[i]):0;int q=i<y.length&&y[i].length()>0?parse(y[i]):0;if(p!=q)return p<q?-1:1;}return 0;}
    /**
     * A run too long for an int counts as 0.
     */
    private static int parse(String s){try{return Integer.parseInt(s);}catch(Exception e){return 0;}}
    /**
     * If SHA-1 is unavailable, the message itself serves as its id.
     */
    private static String sha1(String s){try{MessageDigest m=MessageDigest.getInstance("SHA-1");StringBuilder b=new StringBuilder();for(byte x:m.digest(s.getBytes(StandardCharsets.UTF_8)))b.append(String.format(Locale.US,"%02x",x));return b.toString();}catch(Exception e){return s;}}
}
