/*
 * Gates app startup on a device-bound license token that the activation server issues, that is
 * verified locally with a built-in EC public key and that is cached in private preferences. The
 * host calls require(), which shows the plan screen on a first install or otherwise asks the
 * server for status on a worker thread. Each network call runs off the UI thread and returns to it
 * through runOnUiThread, either running the Ready callback or opening a dialog. The token, its
 * last-check time, the license key and a pending-payment flag are shared state in preferences,
 * which trial, activation, payment recheck and deactivation all read or rewrite.
 */
package com.quanerex.collectorpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Each instance is tied to one Activity, which supplies the context for preferences, dialogs,
 * toasts and intents, and which is finished or recreated on exit and deactivation.
 */
public class ActivationManager {
    private static final String TAG = "HWCP-License";

    /**
     * Callback the host passes in to open the app; each path in this class that grants access
     * invokes it on the UI thread.
     */
    public interface Ready { void run(); }
    private final Activity activity;
    /**
     * Holds the keys "token", "checked" (epoch millis of the last successful verification), "key"
     * (the entered license key) and "payment_pending".
     */
    private final SharedPreferences prefs;

    public ActivationManager(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("hwcp_license", Context.MODE_PRIVATE);
    }

    /**
     * Every server request sends this ID, and verifyToken requires the token's device_id claim to
     * equal it, so a token only works on the device it was issued for.
     */
    String deviceId() {
        String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "unknown" : id;
    }

    /**
     * Offline test used when the server can't be reached and by the status dialog: the token must
     * pass the signature, expiry and device checks and must have been confirmed within the last
     * seven days.
     */
    public boolean hasUsableLicense() {
        String token = prefs.getString("token", "");
        if (token.isEmpty() || !verifyToken(token)) return false;
        long checked = prefs.getLong("checked", 0);
        // Seven days is 604,800,000 ms; a missing "checked" value defaults to 0, so the elapsed
        // time is huge and this returns false.
        return System.currentTimeMillis() - checked <= 7L * 24L * 60L * 60L * 1000L;
    }


    /**
     * The marker lives in the no-backup directory, so it is left out of automatic backups and a
     * restored install is treated as fresh; only its existence is tested, never its contents.
     */
    private java.io.File firstInstallGateFile() {
        return new java.io.File(activity.getNoBackupFilesDir(), "hwcp_activation_gate_v427");
    }

    private boolean hasSeenFirstInstallGate() {
        return firstInstallGateFile().exists();
    }

    /**
     * If the write fails the failure is only logged, so the next launch sees a fresh install again
     * and shows the plan screen once more.
     */
    private void markFirstInstallGateSeen() {
        try {
            java.io.File marker = firstInstallGateFile();
            try (FileOutputStream out = new FileOutputStream(marker)) {
                out.write(AppVersion.label(activity).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception error) {
            Log.w(TAG, "Could not persist first-install gate marker: " + error.getMessage());
        }
    }

    /**
     * Must be called on the UI thread, since the first-install branch builds a dialog directly;
     * the other branch switches to a worker thread.
     */
    public void require(Ready ready) {
        Log.i(TAG, "Startup activation gate entered; paymentTest=false");
        // The marker is written before the plan screen is shown, so leaving that screen still
        // counts the gate as seen and the next launch goes to the server check instead.
        if (!hasSeenFirstInstallGate()) {
            Log.i(TAG, "Fresh installation detected; forcing subscription screen before app UI");
            markFirstInstallGateSeen();
            showWelcome(ready, null);
            return;
        }

        Log.i(TAG, "Checking server-authoritative entitlement before opening app");
        checkEntitlementAuthoritative(ready);
    }

    /**
     * Asks the server for a portal session and opens the returned URL in a browser; the request
     * runs on a worker thread and every outcome is reported on the UI thread.
     */
    public void openCustomerPortal() {
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("action", "portal_session");
                request.put("device_id", deviceId());
                request.put("app_version", AppVersion.name(activity));

                JSONObject response = post(request);
                // Needs both ok=true and a non-empty portal_url; otherwise the server's message,
                // or a default one, is shown as a toast.
                if (response.optBoolean("ok") && !response.optString("portal_url", "").isEmpty()) {
                    String url = response.optString("portal_url");
                    activity.runOnUiThread(() -> {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception error) {
                            Toast.makeText(activity, "Could not open customer portal", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    activity.runOnUiThread(() -> Toast.makeText(activity,
                            response.optString("message", "Customer portal is unavailable"), Toast.LENGTH_LONG).show());
                }
            } catch (Exception error) {
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        "Could not contact the customer portal", Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Keeps the stored license key and the pending-payment flag; only the cached token and its
     * check time are removed.
     */
    void clearLocalEntitlement() {
        prefs.edit().remove("token").remove("checked").apply();
    }

    /**
     * The server decides the outcome in a fixed order: maintenance wins over the version check,
     * which wins over the token check. A request error falls back to the locally cached token.
     */
    void checkEntitlementAuthoritative(Ready ready) {
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("action", "status");
                request.put("device_id", deviceId());
                request.put("app_version", AppVersion.name(activity));
                JSONObject response = post(request);

                // The maintenance dialog is non-blocking, so its Retry button calls this method
                // again with the same callback.
                if (response.optBoolean("maintenance", false)) {
                    activity.runOnUiThread(() -> showServerMessage(
                            "Collector Pro X Maintenance",
                            response.optString("maintenance_message", "Licensing is temporarily undergoing maintenance."),
                            false, ready));
                    return;
                }

                // An empty minimum_app_version skips the version check, and versionOlder returns
                // false for versions it can't parse, so an odd version string never blocks
                // startup.
                String minimumVersion = response.optString("minimum_app_version", "");
                if (!minimumVersion.isEmpty() && versionOlder(AppVersion.name(activity), minimumVersion)) {
                    activity.runOnUiThread(() -> showActivationUpdateRequired(
                            minimumVersion,
                            response.optString("download_url", "https://activate.collectorpro.example/download.php")));
                    return;
                }

                // A token is cached and the app opened only when the server says ok and the token
                // also passes local verification; a token that fails verification falls through to
                // the plan screen.
                if (response.optBoolean("ok") && response.has("token")) {
                    String token = response.getString("token");
                    if (verifyToken(token)) {
                        prefs.edit().putString("token", token).putLong("checked", System.currentTimeMillis()).apply();
                        activity.runOnUiThread(ready::run);
                        return;
                    }
                }

                // No active server-side subscription/trial: wipe any cached local tokens.
                clearLocalEntitlement();
                // The server response is passed on so that the plan screen can read trial_used.
                activity.runOnUiThread(() -> showWelcome(ready, response));
            } catch (Exception error) {
                // Do not clear a verified token on a temporary network/server failure.
                // Local entitlement still requires signature, expiry, and device-id validation.
                Log.w(TAG, "Server check unavailable; using signed offline grace: " + error.getMessage());
                // Offline grace: the app opens only if the cached token is still valid and was
                // confirmed within seven days; otherwise the plan screen is shown with no server
                // state.
                boolean allow = hasUsableLicense();
                activity.runOnUiThread(allow ? ready::run : () -> showWelcome(ready, null));
            }
        }).start();
    }


    /**
     * Non-cancelable dialog whose two choices either open the download page or finish the
     * activity, so the app UI can't be reached from it.
     */
    void showActivationUpdateRequired(String minimumVersion, String downloadUrl) {
        String installed = AppVersion.name(activity);
        // A null or blank URL from the server falls back to the built-in download address; any
        // other value is trimmed.
        String url = downloadUrl == null || downloadUrl.trim().isEmpty()
                ? "https://activate.collectorpro.example/download.php"
                : downloadUrl.trim();
        new AlertDialog.Builder(activity)
                .setTitle("Update Required")
                .setMessage("The Activation Server requires a newer Collector Pro X version.\n\n"
                        + "Installed: " + installed + "\n"
                        + "Minimum supported: " + minimumVersion + "\n\n"
                        + "Tap Download & Update to install the current published release.")
                .setPositiveButton("Download & Update", (dialog, button) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception error) {
                        Toast.makeText(activity, "Could not open the update download.", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Exit", (dialog, button) -> activity.finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Compares dot-separated numeric versions part by part and pads the shorter one with zeros.
     * For "4.2" against "4.3.0", the first parts are 4 and 4, then 2 < 3 gives true; "4.3" against
     * "4.3.0" compares 0 with 0 at the end and gives false.
     */
    boolean versionOlder(String current, String minimum) {
        try {
            String[] currentParts = current.split("\\.");
            String[] minimumParts = minimum.split("\\.");
            // Looping to the longer length lets a missing trailing part count as 0, so "4.3" and
            // "4.3.0" are equal.
            int length = Math.max(currentParts.length, minimumParts.length);
            for (int i = 0; i < length; i++) {
                int currentValue = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
                int minimumValue = i < minimumParts.length ? Integer.parseInt(minimumParts[i]) : 0;
                if (currentValue < minimumValue) return true;
                if (currentValue > minimumValue) return false;
            }
        } catch (Exception ignored) {
            // A part that isn't a plain integer, such as "4.3-beta", makes parseInt throw, and the
            // version is treated as not older.
            return false;
        }
        return false;
    }

    /**
     * When blocking, the only button finishes the activity; otherwise the positive button retries
     * the server check and a second button exits.
     */
    void showServerMessage(String title, String message, boolean blocking, Ready ready) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(blocking ? "Exit" : "Retry", (dialog, button) -> {
                    if (blocking) activity.finish();
                    else checkEntitlementAuthoritative(ready);
                })
                .setNegativeButton(blocking ? null : "Exit", (dialog, button) -> activity.finish())
                .setCancelable(false)
                .show();
    }

    /**
     * Like checkEntitlementAuthoritative but with no maintenance or version handling and no
     * offline grace: a failed request always shows the plan screen, and cached tokens are never
     * cleared.
     */
    void checkEntitlement(Ready ready) {
        new Thread(() -> {
            try {
                JSONObject request = new JSONObject();
                request.put("action", "status");
                request.put("device_id", deviceId());
                JSONObject response = post(request);
                Log.i(TAG, "Server status: ok=" + response.optBoolean("ok")
                        + ", kind=" + response.optString("kind", "none")
                        + ", trialUsed=" + response.optBoolean("trial_used", false));
                if (response.optBoolean("ok") && response.has("token")) {
                    String token = response.getString("token");
                    if (verifyToken(token)) {
                        Log.i(TAG, "Server entitlement verified; opening app");
                        prefs.edit().putString("token", token).putLong("checked", System.currentTimeMillis()).apply();
                        activity.runOnUiThread(ready::run);
                        return;
                    }
                }
                Log.i(TAG, "No server entitlement; showing activation/trial gate");
                activity.runOnUiThread(() -> showWelcome(ready, response));
            } catch (Exception error) {
                Log.e(TAG, "Server entitlement check failed: " + error.getClass().getSimpleName() + ": " + error.getMessage());
                activity.runOnUiThread(() -> showWelcome(ready, null));
            }
        }).start();
    }

    /**
     * Builds the full-screen plan picker in code; state is the last server status response, or
     * null when there is none.
     */
    void showWelcome(Ready ready, JSONObject state) {
        // With no server state the trial is offered as unused; the server still decides whether a
        // trial can start when startTrial asks.
        final boolean used = state != null && state.optBoolean("trial_used", false);

        final int BG = Color.rgb(3, 8, 14);
        final int PANEL = Color.rgb(10, 20, 32);
        final int MUTED = Color.rgb(177, 196, 216);
        final int BLUE = Color.rgb(20, 145, 255);
        final int GOLD = Color.rgb(255, 196, 35);

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(22), dp(18), dp(26));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the root wraps its height so that the
        // ScrollView can scroll tall content.
        scroll.addView(root, new ScrollView.LayoutParams(-1, -2));

        TextView brand = new TextView(activity);
        brand.setText("COLLECTOR PRO  X");
        brand.setTextColor(Color.WHITE);
        brand.setTextSize(30);
        brand.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        brand.setGravity(Gravity.CENTER);
        brand.setLetterSpacing(.03f);
        root.addView(brand, lp(-1, -2, 0, 0, 0, 0));

        TextView strap = new TextView(activity);
        strap.setText("U N L O C K   T H E   F U L L   E X P E R I E N C E");
        strap.setTextColor(Color.rgb(125, 183, 232));
        strap.setTextSize(10);
        strap.setGravity(Gravity.CENTER);
        root.addView(strap, lp(-1, -2, 0, dp(6), 0, 0));

        TextView heading = new TextView(activity);
        heading.setText("Choose Your Plan");
        heading.setTextColor(Color.WHITE);
        heading.setTextSize(28);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        heading.setGravity(Gravity.CENTER);
        root.addView(heading, lp(-1, -2, 0, dp(18), 0, 0));

        TextView sub = new TextView(activity);
        sub.setText(used
                ? "Your free trial has ended. Choose a plan to keep Collector Pro X unlocked."
                : "Get full access to your collection tools, analytics, photos and updates.");
        sub.setTextColor(MUTED);
        sub.setTextSize(14);
        sub.setGravity(Gravity.CENTER);
        root.addView(sub, lp(-1, -2, 0, dp(8), 0, dp(18)));

        // Trial
        LinearLayout trialCard = planCard(Color.rgb(70, 91, 112), PANEL);
        root.addView(trialCard, lp(-1, -2, 0, 0, 0, dp(14)));
        addPlanTitle(trialCard, "◷  3-Day Trial", Color.WHITE);
        addPrice(trialCard, used ? "Trial already used" : "FREE", Color.WHITE);
        addCopy(trialCard, used
                ? "This device has already used its 3-day trial."
                : "Try all premium features free for 3 days.\nNo payment or credit card required.", MUTED);
        addChecks(trialCard, new String[]{"Full access to all features", "No credit card required", "Upgrade anytime"}, Color.WHITE);
        Button trial = actionButton(used ? "TRIAL ALREADY USED" : "START FREE TRIAL", Color.rgb(71, 88, 106), Color.WHITE);
        // A used trial keeps its card but disables the button, so only the paid plans and key
        // activation remain.
        trial.setEnabled(!used);
        trialCard.addView(trial, lp(-1, dp(54), 0, dp(14), 0, 0));

        // Monthly
        LinearLayout monthlyCard = planCard(BLUE, Color.rgb(5, 33, 57));
        root.addView(monthlyCard, lp(-1, -2, 0, 0, 0, dp(14)));
        TextView popular = badge("★  MOST POPULAR", BLUE, Color.WHITE);
        monthlyCard.addView(popular, lp(-2, -2, Gravity.CENTER_HORIZONTAL, 0, 0, dp(8)));
        addPlanTitle(monthlyCard, "▣  Monthly", Color.WHITE);
        addPrice(monthlyCard, "$10 CAD / month", Color.rgb(111, 206, 255));
        addChecks(monthlyCard, new String[]{"Full access to all features", "Keep your collection tools unlocked", "Ongoing updates & new features", "Cancel anytime"}, Color.WHITE);
        Button monthly = actionButton("SUBSCRIBE MONTHLY", BLUE, Color.WHITE);
        monthlyCard.addView(monthly, lp(-1, dp(56), 0, dp(14), 0, 0));

        // Annual
        LinearLayout annualCard = planCard(GOLD, Color.rgb(42, 32, 5));
        root.addView(annualCard, lp(-1, -2, 0, 0, 0, dp(18)));
        addPlanTitle(annualCard, "▣  Annual", Color.WHITE);
        addPrice(annualCard, "$90 CAD / year", Color.rgb(255, 221, 91));
        TextView save = badge("SAVE 25%", GOLD, Color.rgb(30, 22, 0));
        annualCard.addView(save, lp(-2, -2, Gravity.CENTER_HORIZONTAL, 0, dp(2), dp(8)));
        addChecks(annualCard, new String[]{"Full access to all features", "$30 less than 12 monthly payments", "Ongoing updates & new features", "Cancel anytime"}, Color.WHITE);
        Button annual = actionButton("SUBSCRIBE ANNUAL", GOLD, Color.rgb(20, 15, 0));
        annualCard.addView(annual, lp(-1, dp(56), 0, dp(14), 0, 0));

        // Feature area
        LinearLayout features = new LinearLayout(activity);
        features.setOrientation(LinearLayout.VERTICAL);
        features.setPadding(dp(16), dp(16), dp(16), dp(16));
        features.setBackground(roundRect(Color.rgb(7, 17, 27), Color.rgb(45, 67, 88), 18, 1));
        root.addView(features, lp(-1, -2, 0, 0, 0, dp(16)));
        TextView featureTitle = new TextView(activity);
        featureTitle.setText("COLLECTOR PRO X INCLUDES");
        featureTitle.setTextColor(Color.rgb(119, 190, 245));
        featureTitle.setTextSize(12);
        featureTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        featureTitle.setGravity(Gravity.CENTER);
        features.addView(featureTitle, lp(-1, -2, 0, 0, 0, dp(10)));
        addFeatureRow(features, "◉  Unlimited Collection Storage", "▥  Advanced Analytics", Color.WHITE);
        addFeatureRow(features, "⌕  Powerful Search & Filters", "☁  Collection Backup Tools", Color.WHITE);
        addFeatureRow(features, "⚙  Regular Updates", "☆  Collector Features", Color.WHITE);

        TextView secure = new TextView(activity);
        secure.setText("🔒  Secure checkout with PayPal\nPayment information is processed by PayPal.");
        secure.setTextColor(MUTED);
        secure.setTextSize(13);
        secure.setGravity(Gravity.CENTER);
        root.addView(secure, lp(-1, -2, 0, 0, 0, dp(14)));

        Button activate = outlineButton("🔑  ACTIVATE EXISTING LICENSE", Color.rgb(170, 190, 210), Color.WHITE);
        root.addView(activate, lp(-1, dp(54), 0, 0, 0, dp(10)));
        Button exit = outlineButton("EXIT", Color.rgb(70, 90, 108), MUTED);
        root.addView(exit, lp(-1, dp(48), 0, 0, 0, 0));

        // Non-cancelable, so back and outside taps can't get past the gate; every way out goes
        // through one of the buttons.
        Dialog d = new Dialog(activity);
        d.setContentView(scroll);
        d.setCancelable(false);
        Window w = d.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            w.setLayout(-1, -1);
            w.setStatusBarColor(BG);
            w.setNavigationBarColor(BG);
        }
        // The layout is set again once the dialog is shown, because the window size set before
        // show() may not hold.
        d.setOnShowListener(x -> {
            Window ww = d.getWindow();
            if (ww != null) ww.setLayout(-1, -1);
        });
        d.show();

        // Trial and activation dismiss this screen because they open their own dialogs and run the
        // callback on success; the plan buttons leave it up while the browser handles checkout.
        trial.setOnClickListener(v -> { d.dismiss(); startTrial(ready); });
        monthly.setOnClickListener(v -> openPlan("monthly"));
        annual.setOnClickListener(v -> openPlan("annual"));
        activate.setOnClickListener(v -> { d.dismiss(); showActivation(ready); });
        exit.setOnClickListener(v -> activity.finish());
    }

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(18) is 18 × 2.75 +
     * 0.5 = 50.
     */
    int dp(int v) { return (int) (v * activity.getResources().getDisplayMetrics().density + .5f); }

    /**
     * l, t and b are pixels, as callers pass dp(x), and l is used for both the left and right
     * margins. A width or height of -1 or -2 is MATCH_PARENT or WRAP_CONTENT.
     */
    LinearLayout.LayoutParams lp(int w, int h, int gravity, int l, int t, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(w, h);
        p.gravity = gravity;
        p.setMargins(l, t, l, b);
        return p;
    }

    /**
     * radius and strokeDp are in dp and converted here; a strokeDp of 0 draws no border, which
     * badges and action buttons rely on.
     */
    GradientDrawable roundRect(int fill, int stroke, int radius, int strokeDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(dp(radius));
        if (strokeDp > 0) g.setStroke(dp(strokeDp), stroke);
        return g;
    }

    /**
     * Vertical card whose border is drawn in the accent color at 2 dp, with the given fill;
     * callers add the title, price and checks in order.
     */
    LinearLayout planCard(int accent, int fill) {
        LinearLayout c = new LinearLayout(activity);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setPadding(dp(20), dp(20), dp(20), dp(18));
        c.setBackground(roundRect(fill, accent, 20, 2));
        c.setElevation(dp(8));
        return c;
    }

    void addPlanTitle(LinearLayout c, String text, int color) {
        TextView v = new TextView(activity);
        v.setText(text);
        v.setTextColor(color);
        v.setTextSize(22);
        v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        v.setGravity(Gravity.CENTER);
        c.addView(v, lp(-1, -2, 0, 0, 0, dp(7)));
    }

    void addPrice(LinearLayout c, String text, int color) {
        TextView v = new TextView(activity);
        v.setText(text);
        v.setTextColor(color);
        v.setTextSize(22);
        v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        v.setGravity(Gravity.CENTER);
        c.addView(v, lp(-1, -2, 0, 0, 0, dp(8)));
    }

    void addCopy(LinearLayout c, String text, int color) {
        TextView v = new TextView(activity);
        v.setText(text);
        v.setTextColor(color);
        v.setTextSize(14);
        v.setGravity(Gravity.CENTER);
        c.addView(v, lp(-1, -2, 0, 0, 0, dp(8)));
    }

    /**
     * Adds one row per item with a check mark prefix; an empty array adds nothing.
     */
    void addChecks(LinearLayout c, String[] items, int color) {
        for (String item : items) {
            TextView v = new TextView(activity);
            v.setText("✓  " + item);
            v.setTextColor(color);
            v.setTextSize(14);
            v.setPadding(dp(2), dp(4), dp(2), dp(4));
            c.addView(v, lp(-1, -2, 0, 0, 0, 0));
        }
    }

    /**
     * Fill and stroke share one color with a zero-width stroke, so the pill is one solid color.
     */
    TextView badge(String text, int bg, int fg) {
        TextView v = new TextView(activity);
        v.setText(text);
        v.setTextColor(fg);
        v.setTextSize(12);
        v.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        v.setGravity(Gravity.CENTER);
        v.setPadding(dp(18), dp(7), dp(18), dp(7));
        v.setBackground(roundRect(bg, bg, 18, 0));
        return v;
    }

    /**
     * setAllCaps(false) keeps the label exactly as passed; callers pass labels already in
     * capitals.
     */
    Button actionButton(String text, int bg, int fg) {
        Button b = new Button(activity);
        b.setText(text);
        b.setTextColor(fg);
        b.setTextSize(15);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setBackground(roundRect(bg, bg, 14, 0));
        b.setElevation(dp(5));
        return b;
    }

    /**
     * Same dark fill on every outline button, with a 1 dp border in the given stroke color.
     */
    Button outlineButton(String text, int stroke, int fg) {
        Button b = new Button(activity);
        b.setText(text);
        b.setTextColor(fg);
        b.setTextSize(14);
        b.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        b.setAllCaps(false);
        b.setBackground(roundRect(Color.rgb(5, 12, 19), stroke, 14, 1));
        return b;
    }

    /**
     * Two equal columns: width 0 with weight 1 on each view splits the row in half whatever the
     * text length.
     */
    void addFeatureRow(LinearLayout box, String left, String right, int color) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView l = new TextView(activity);
        l.setText(left);
        l.setTextColor(color);
        l.setTextSize(13);
        l.setGravity(Gravity.CENTER);
        TextView r = new TextView(activity);
        r.setText(right);
        r.setTextColor(color);
        r.setTextSize(13);
        r.setGravity(Gravity.CENTER);
        // Weight-based widths must be 0 so that the free space is divided by weight alone.
        row.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(r, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(row, lp(-1, -2, 0, 0, dp(5), dp(5)));
    }

    /**
     * Opens checkout in a browser for the device and plan, both URL-encoded, and relies on
     * recheckAfterPayment to pick up the result later.
     */
    void openPlan(String plan) {
        try {
            String u = "https://activate.collectorpro.example/checkout.php"
                    + "?device_id=" + URLEncoder.encode(deviceId(), "UTF-8")
                    + "&plan=" + URLEncoder.encode(plan, "UTF-8");
            // The flag is set before launching the browser so that a later recheckAfterPayment
            // knows to poll; it stays set if the launch fails.
            prefs.edit().putBoolean("payment_pending", true).apply();
            Log.i(TAG, "Opening PayPal production plan: " + plan);
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u)));
        } catch (Exception e) {
            Toast.makeText(activity, "Could not open " + plan + " plan.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Requests a trial token on a worker thread; any failure, including a server refusal, ends in
     * one dialog that shows the message.
     */
    void startTrial(Ready ready) {
        new Thread(() -> {
            try {
                JSONObject q = new JSONObject(); q.put("action", "start_trial"); q.put("device_id", deviceId()); q.put("app_version", "4.3.0");
                JSONObject r = post(q);
                // The server's refusal message becomes the exception text shown in the "Trial
                // unavailable" dialog.
                if (!r.optBoolean("ok")) throw new Exception(r.optString("message", "Trial unavailable"));
                String t = r.getString("token"); if (!verifyToken(t)) throw new Exception("Trial signature verification failed");
                prefs.edit().putString("token", t).putLong("checked", System.currentTimeMillis()).apply();
                activity.runOnUiThread(() -> { Toast.makeText(activity, "3-day free trial started", Toast.LENGTH_LONG).show(); ready.run(); });
            } catch (Exception e) {
                // The dialog offers the general checkout page, with no plan chosen, as the way
                // forward.
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle("Trial unavailable").setMessage(e.getMessage()).setPositiveButton("Paid Plans", (x, w) -> openPlans()).setNegativeButton("Close", null).show());
            }
        }).start();
    }
    /**
     * Same as openPlan but with no plan parameter, so the checkout page lets the user choose one;
     * it also sets the pending-payment flag.
     */
    void openPlans() { try { String u = "https://activate.collectorpro.example/checkout.php" + "?device_id=" + URLEncoder.encode(deviceId(), "UTF-8"); prefs.edit().putBoolean("payment_pending", true).apply(); activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception e) { Toast.makeText(activity, "Could not open paid plans.", Toast.LENGTH_LONG).show(); } }
    /**
     * Meant to be called when the user returns from checkout; it does nothing unless a payment was
     * started from this device.
     */
    public void recheckAfterPayment(Ready ready) {
        // Without the flag no request is made, so ordinary resumes cost no network call.
        if (!prefs.getBoolean("payment_pending", false)) return;
        // Only a "paid" entitlement counts here, so a trial token does not clear the flag. On
        // success the token is cached and the flag cleared; any failure is ignored and the flag
        // stays set, so the next call polls again.
        new Thread(() -> { try { JSONObject q = new JSONObject(); q.put("action", "status"); q.put("device_id", deviceId()); JSONObject r = post(q); if (r.optBoolean("ok") && "paid".equals(r.optString("kind")) && r.has("token")) { String t = r.getString("token"); if (verifyToken(t)) { prefs.edit().putString("token", t).putLong("checked", System.currentTimeMillis()).putBoolean("payment_pending", false).apply(); activity.runOnUiThread(() -> { Toast.makeText(activity, "Subscription activated • Welcome to Collector Pro X", Toast.LENGTH_LONG).show(); ready.run(); }); } } } catch (Exception ignored) {} }).start();
    }

    /**
     * Takes a scanned QR payload, strips the optional license prefix and asks for confirmation
     * before activating.
     */
    public void activateScannedLicense(String scanned, Ready ready) {
        String key = scanned == null ? "" : scanned.trim();
        // For example "  HWCP-LICENSE: ABC-123 " trims to "HWCP-LICENSE: ABC-123", drops the
        // prefix and trims again to "ABC-123"; a payload without the prefix is used as the key as
        // it is.
        if (key.startsWith("HWCP-LICENSE:")) key = key.substring("HWCP-LICENSE:".length()).trim();
        if (key.isEmpty()) { Toast.makeText(activity, "No license key found in QR code", Toast.LENGTH_LONG).show(); return; }
        String licenseKey = key;
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle("QR License Activation")
                .setMessage("Activate this device with the scanned Collector Pro X license?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Activate", null)
                .create();
        // The click listener is replaced after show so that Activate doesn't dismiss the dialog at
        // once; activate() dismisses it only on success.
        dlg.setOnShowListener(x -> dlg.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> activate(licenseKey, dlg, ready)));
        dlg.show();
    }

    /**
     * Manual key entry dialog; Exit finishes the activity, and Activate stays open until
     * activation succeeds.
     */
    void showActivation(Ready ready) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        // These paddings are raw pixels, not values passed through dp().
        box.setPadding(42, 30, 42, 12);

        TextView h = new TextView(activity);
        h.setText("COLLECTOR PRO X\nACTIVATION");
        h.setTextColor(Color.WHITE);
        h.setTextSize(24);
        h.setGravity(Gravity.CENTER);
        box.addView(h);

        TextView d = new TextView(activity);
        d.setText("\nEnter your paid license key to activate this installation.");
        d.setTextColor(0xffb9c7d8);
        d.setTextSize(15);
        box.addView(d);

        EditText key = new EditText(activity);
        key.setHint("HWCP-XXXX-XXXX-XXXX-XXXX");
        key.setSingleLine(true);
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        box.addView(key);

        Button qr = new Button(activity);
        qr.setText("SCAN LICENSE QR CODE");
        box.addView(qr);

        // Starts a scan only when hosted by MainActivity; in any other activity the button does
        // nothing.
        qr.setOnClickListener(v -> {
            if (activity instanceof MainActivity) ((MainActivity) activity).scan();
        });

        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("Exit", (x, w) -> activity.finish())
                .setPositiveButton("Activate", null)
                .create();

        // Overriding the positive button after show keeps the dialog open on an empty key, so the
        // field error stays visible.
        dlg.setOnShowListener(x -> dlg.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String k = key.getText().toString().trim();
            if (k.isEmpty()) { key.setError("Enter your license key"); return; }
            activate(k, dlg, ready);
        }));
        dlg.show();
    }

    /**
     * Disables Activate while the request runs so that repeated taps can't send parallel
     * activations; it is re-enabled only on failure.
     */
    void activate(String key, AlertDialog dlg, Ready ready) {
        dlg.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
        new Thread(() -> {
            try {
                JSONObject req = new JSONObject();
                req.put("action", "activate"); req.put("license_key", key); req.put("device_id", deviceId()); req.put("app_version", AppVersion.name(activity));
                JSONObject r = post(req);
                if (!r.optBoolean("ok")) throw new Exception(r.optString("message", "Activation failed"));
                String token = r.getString("token");
                if (!verifyToken(token)) throw new Exception("License server signature could not be verified.");
                // The key is stored along with the token so that backgroundCheck can re-verify it
                // later and deactivate can send it.
                prefs.edit().putString("key", key).putString("token", token).putLong("checked", System.currentTimeMillis()).apply();
                activity.runOnUiThread(() -> {
                    dlg.dismiss();
                    Toast.makeText(activity, "Collector Pro X activated", Toast.LENGTH_LONG).show();
                    ready.run();
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    // The activation dialog stays open with its button enabled again, and a
                    // separate dialog shows the server or verification message.
                    dlg.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                    new AlertDialog.Builder(activity).setTitle("Activation failed").setMessage(e.getMessage()).setPositiveButton("OK", null).show();
                });
            }
        }).start();
    }

    /**
     * Quietly revalidates a stored license key; without a stored key, for example on a trial or on
     * subscription tokens alone, it makes no request.
     */
    void backgroundCheck() {
        String key = prefs.getString("key", "");
        if (key.isEmpty()) return;
        new Thread(() -> {
            try {
                JSONObject q = new JSONObject(); q.put("action", "verify"); q.put("license_key", key); q.put("device_id", deviceId());
                JSONObject r = post(q);
                // On ok the new token replaces the cached one only if it verifies; an unverifiable
                // token leaves the old one and its check time in place.
                if (r.optBoolean("ok")) {
                    String t = r.getString("token");
                    if (verifyToken(t)) prefs.edit().putString("token", t).putLong("checked", System.currentTimeMillis()).apply();
                } else {
                    // Server rejected the key: keep the key but drop the cached token.
                    prefs.edit().remove("token").apply();
                }
            } catch (Exception ignored) {
                // Existing offline grace remains valid for up to seven days.
            }
        }).start();
    }

    /**
     * Status comes from the local token check alone, with no server call, so it can say ACTIVE
     * while the server thinks otherwise until the next check.
     */
    public void showStatus() {
        String key = prefs.getString("key", "");
        String status = hasUsableLicense() ? "ACTIVE" : "ACTIVATION REQUIRED";
        new AlertDialog.Builder(activity)
                .setTitle("License • " + status)
                .setMessage("License: " + mask(key) + "\nDevice: " + deviceId() + "\nOffline grace: 7 days")
                .setNegativeButton("Close", null)
                .setNeutralButton("Deactivate this device", (d,w)->deactivate())
                .show();
    }

    /**
     * Clears local state at once and then notifies the server in the background; the activity is
     * recreated whether or not the request succeeds.
     */
    void deactivate() {
        // The key is read before clear() because clear removes it, and the deactivate request
        // needs it.
        String key = prefs.getString("key", "");
        // Clears every preference, including the pending-payment flag, but not the first-install
        // marker file, so the recreated activity goes straight to the server check.
        prefs.edit().clear().apply();
        new Thread(() -> {
            try { JSONObject q = new JSONObject(); q.put("action","deactivate"); q.put("license_key", key); q.put("device_id", deviceId()); post(q); }
            catch (Exception ignored) {}
            // Recreation runs the startup path again, which now finds no cached token.
            activity.runOnUiThread(() -> activity.recreate());
        }).start();
    }


    /**
     * Best-effort update of the server-side collection count.
     * Does not affect local licensing or local collection reads.
     */
    public void syncCollectionCount(int carCount) {
        // Negative counts are sent as 0.
        final int safeCount = Math.max(0, carCount);
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                JSONObject q = new JSONObject();
                q.put("action", "collection_count");
                q.put("device_id", deviceId());
                q.put("app_version", AppVersion.name(activity));
                q.put("car_count", safeCount);
                URL u = new URL("https://activate.collectorpro.example/api.php");
                c = (HttpURLConnection) u.openConnection();
                c.setConnectTimeout(3500);
                c.setReadTimeout(3500);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                byte[] body = q.toString().getBytes(StandardCharsets.UTF_8);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream()) { os.write(body); }
                // Reading the response code makes the request complete; the code itself and any
                // body are ignored.
                c.getResponseCode();
            } catch (Exception error) {
                Log.w(TAG, "Collection count sync skipped: " + error.getMessage());
            } finally {
                // Runs on both success and failure, so the connection is released even when the
                // write throws.
                if (c != null) c.disconnect();
            }
        }, "CPX-CollectionCount").start();
    }

    /**
     * Keys shorter than 8 characters are returned as they are; longer keys keep only their last 9
     * characters behind a fixed masked prefix, so a 19-character key shows its final 9.
     */
    String mask(String k) { return (k == null || k.length() < 8) ? (k == null ? "" : k) : "••••-••••-" + k.substring(Math.max(0, k.length()-9)); }

    /**
     * Sends one JSON request and parses the reply; a non-2xx reply is still parsed from the error
     * stream, so the server's ok and message fields reach callers. A body that can't be read or
     * parsed as JSON throws, which callers treat as a server failure.
     */
    JSONObject post(JSONObject q) throws Exception {
        URL u = new URL("https://activate.collectorpro.example/api.php"); HttpURLConnection c = (HttpURLConnection) u.openConnection();
        c.setConnectTimeout(12000); c.setReadTimeout(12000); c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Content-Type", "application/json");
        byte[] b = q.toString().getBytes(StandardCharsets.UTF_8); try (OutputStream o = c.getOutputStream()) { o.write(b); }
        // The status code decides the stream: 200 to 299 read the normal body, and any other code
        // reads the error body.
        InputStream in = c.getResponseCode() >= 200 && c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(read(in));
    }
    /**
     * Reads until end of stream and decodes the bytes as UTF-8 once at the end, so multi-byte
     * characters split across 4096-byte reads are not broken.
     */
    String read(InputStream in) throws Exception { ByteArrayOutputStream o = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n; while ((n=in.read(b))>0) o.write(b,0,n); return o.toString("UTF-8"); }

    /**
     * A token is a base64url payload and a base64url signature joined by a single dot; it is
     * accepted only if the signature matches the built-in key and the claims are unexpired and
     * name this device.
     */
    boolean verifyToken(String token) {
        try {
            String[] parts = token.split("\\.");
            // A token with no dot, or with more than one, such as "a.b.c", is rejected before any
            // decoding.
            if (parts.length != 2) return false;
            byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
            byte[] sig = Base64.getUrlDecoder().decode(parts[1]);
            KeyFactory kf = KeyFactory.getInstance("EC");
            // The embedded X.509 public key is the only key that can validate tokens, so any token
            // not signed with the matching private key fails here.
            PublicKey pk = kf.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9whpfyu4qwpgV+8sPQf0YbJ1zTpgkXbuC9gpwLvI06t9bw5miAnw9bdT3U8OgSHIIAhclYmAvJvVwR6YLhMtMA==")));
            Signature s = Signature.getInstance("SHA256withECDSA"); s.initVerify(pk); s.update(payload);
            if (!s.verify(sig)) return false;
            JSONObject claims = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            // exp is in seconds and is multiplied by 1000 to compare with the current millis; a
            // missing exp reads as 0 and fails, as does a missing or different device_id.
            return claims.optLong("exp", 0) * 1000L > System.currentTimeMillis() && deviceId().equals(claims.optString("device_id"));
        } catch (Exception e) { return false; }
    }
}
