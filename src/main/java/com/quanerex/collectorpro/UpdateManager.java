/*
 * Fetches a release feed and an announcement feed from a web portal on background threads and
 * turns the results into dialogs, toasts and stored notification data. check compares the feed's
 * version code with the installed one and offers an update, then always hands off to
 * checkAnnouncement, whether the release step succeeded or failed. checkAnnouncement filters out
 * notifications the user deleted, saves the remaining ones to shared preferences and refreshes the
 * badge. It then pops up the highest-id notification that has not yet been acknowledged. The
 * manual flag only decides whether outcomes with no dialog are reported by toast.
 */
package com.quanerex.collectorpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateManager {

    public static final String RELEASE_URL =
            "https://portal.example/app-release.php";

    public static final String ANNOUNCEMENT_URL =
            "https://portal.example/app-announcement.php";

    /**
     * Reads the whole response body line by line into one string and parses it as a JSON object,
     * dropping line breaks, which JSON allows between tokens. Any connection failure, error
     * status, timeout or parse failure propagates to the caller, which turns it into an optional
     * toast.
     */
    private static JSONObject getJson(String url) throws Exception {
        // Timestamp parameter keeps intermediaries from serving a cached copy
        URL parsed = new URL(url + "?ts=" + System.currentTimeMillis());

        HttpURLConnection connection =
                (HttpURLConnection) parsed.openConnection();

        // Connecting and reading are each capped at 8 seconds, so a stalled server makes the call
        // throw instead of holding the worker thread indefinitely.
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Together with the Cache-Control header, this asks every layer for a fresh response
        // rather than a stored one.
        connection.setUseCaches(false);

        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("Accept", "application/json");

        BufferedReader reader =
                new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));

        StringBuilder response = new StringBuilder();

        String line;

        try {
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        } finally {
            // Runs even when a read throws, so the reader and connection are released before the
            // exception reaches the caller.
            reader.close();
            connection.disconnect();
        }

        // An empty or non-object body makes this throw JSONException, which callers handle the
        // same way as a network failure.
        return new JSONObject(response.toString());
    }

    /**
     * Does the network work on its own thread, because Android forbids network access on the main
     * thread. Pass manual as true for a user-initiated check, so "up to date" and failure toasts
     * appear. With false, only an available update is shown.
     */
    public static void check(final Activity activity, final boolean manual) {
        new Thread(() -> {
            try {
                JSONObject json =
                        getJson(RELEASE_URL + "?t=" + System.currentTimeMillis());

                // Prefers version_code and reads build only when version_code is absent. If the
                // chosen key is missing or not numeric, latest becomes 0, which never exceeds an
                // installed version code above 0.
                long latest =
                        json.optLong(
                                json.has("version_code") ? "version_code" : "build",
                                0);

                long minimum =
                        json.optLong("minimum_supported_code", 0);

                android.content.pm.PackageInfo packageInfo =
                        activity.getPackageManager().getPackageInfo(
                                activity.getPackageName(),
                                0);

                long current;

                // API 28 added getLongVersionCode, which also carries versionCodeMajor. Older
                // releases only expose the int field.
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    current = packageInfo.getLongVersionCode();
                } else {
                    current = packageInfo.versionCode;
                }

                // The update is forced either by the server flag or by the installed build being
                // too old. For example, current 40 with minimum 42 gives required even when
                // required_update is false. The flag only takes effect when latest > current.
                boolean required =
                        json.optBoolean("required_update", false)
                                || current < minimum;

                if (latest > current) {
                    // Dialogs must be created on the main thread, so the result is posted there.
                    activity.runOnUiThread(() ->
                            showUpdate(activity, json, required));

                } else if (manual) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(
                                    activity,
                                    "Collector Pro X is up to date.",
                                    Toast.LENGTH_LONG).show());
                }

            } catch (Exception e) {
                if (manual) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(
                                    activity,
                                    "Unable to check for updates.",
                                    Toast.LENGTH_LONG).show());
                }
            }

            // Still on the worker thread and reached after both the success and the failure paths.
            // checkAnnouncement starts a further thread of its own.
            checkAnnouncement(activity, manual);

        }).start();
    }

    /**
     * Follows the same threading and manual-flag rules as check. It is also callable directly to
     * refresh notifications without a release check.
     */
    public static void checkAnnouncement(final Activity activity, final boolean manual) {
        new Thread(() -> {
            try {
                JSONObject response =
                        getJson(ANNOUNCEMENT_URL + "?t=" + System.currentTimeMillis());

                JSONArray source =
                        response.optJSONArray("notifications");

                // A missing or non-array notifications field is treated as an empty list. The
                // stored feed is then overwritten with [] and no popup appears.
                if (source == null) {
                    source = new JSONArray();
                }

                android.content.SharedPreferences deletedPrefs =
                        activity.getSharedPreferences(
                                "cpx_deleted_notifications",
                                Activity.MODE_PRIVATE);

                JSONArray active = new JSONArray();

                JSONObject newestItem = null;
                long newestId = -1L;

                for (int i = 0; i < source.length(); i++) {
                    JSONObject item = source.optJSONObject(i);

                    if (item == null) {
                        continue;
                    }

                    long id = item.optLong("id", -1L);

                    // Deleted items are recorded as boolean keys of the form id_<id>. Any item so
                    // marked is left out of both the saved feed and the popup choice. An item
                    // without a numeric id is keyed as id_-1.
                    if (deletedPrefs.getBoolean("id_" + id, false)) {
                        continue;
                    }

                    active.put(item);

                    // The newest item is picked by largest id, not by position. For ids 3, 7, 5
                    // the item with 7 wins. Because the test is strict, the first of several equal
                    // ids is kept.
                    if (id > newestId) {
                        newestId = id;
                        newestItem = item;
                    }
                }

                // The feed is saved before the badge refresh below, so the badge reads the
                // filtered list.
                activity.getSharedPreferences(
                                "cpx_notification_feed",
                                Activity.MODE_PRIVATE)
                        .edit()
                        .putString("json", active.toString())
                        .apply();

                // Only MainActivity has a badge. Other activities just receive the stored data.
                if (activity instanceof MainActivity) {
                    activity.runOnUiThread(((MainActivity) activity)::refreshNotificationBadge);
                }

                android.content.SharedPreferences prefs =
                        activity.getSharedPreferences(
                                "cpx_announcements",
                                Activity.MODE_PRIVATE);

                // Holds the id last acknowledged with GOT IT, or -1 if none.
                long lastPopupId =
                        prefs.getLong("last_popup_id", -1L);

                final JSONObject finalAnnouncement =
                        newestItem;

                final long finalAnnouncementId =
                        newestId;

                // A popup needs a positive id that differs from the last acknowledged one. The
                // test is inequality, not greater-than: last 7 and newest 7 shows nothing, but if
                // 7 is deleted and 5 becomes newest, 5 is shown.
                if (finalAnnouncement != null
                        && finalAnnouncementId > 0
                        && finalAnnouncementId != lastPopupId) {
                    activity.runOnUiThread(() -> {
                        // The activity may have been closed while the request was running, and a
                        // dialog cannot attach to it then.
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            return;
                        }
                        showAnnouncement(activity, finalAnnouncement, finalAnnouncementId, prefs);
                    });

                } else if (manual) {
                    // Also reached when an announcement exists but was already acknowledged.
                    activity.runOnUiThread(() ->
                            Toast.makeText(
                                    activity,
                                    "No new announcement.",
                                    Toast.LENGTH_SHORT).show());
                }

            } catch (Exception e) {
                if (manual) {
                    activity.runOnUiThread(() ->
                            Toast.makeText(
                                    activity,
                                    "Unable to load announcements.",
                                    Toast.LENGTH_LONG).show());
                }
            }
        }).start();
    }

    /**
     * Builds an update dialog whose title, buttons and cancelability depend on required.
     */
    private static void showUpdate(
            final Activity activity,
            final JSONObject json,
            final boolean required
    ) {
        // The release check may outlast the activity, and a dialog cannot be shown on one that is
        // finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        String message =
                "Version "
                        + json.optString("version")
                        + " is available.\n\n"
                        + json.optString("notes", "");

        // Update Now hands download_url to whichever app handles ACTION_VIEW for it. Clicking a
        // button dismisses the dialog.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(activity)
                        .setTitle(
                                required
                                        ? "Update Required"
                                        : "Update Available")
                        .setMessage(message)
                        .setPositiveButton(
                                "Update Now",
                                (dialog, which) ->
                                        activity.startActivity(
                                                new Intent(
                                                        Intent.ACTION_VIEW,
                                                        Uri.parse(
                                                                json.optString(
                                                                        "download_url")))));

        // A required update gets no Later button and cannot be closed by back or an outside tap,
        // so Update Now is its only exit. The next check shows it again if the app is still
        // outdated.
        if (!required) {
            builder.setNegativeButton("Later", null);
        }

        builder.setCancelable(!required)
                .show();
    }

    /**
     * Opens the support page in whatever app handles web links.
     */
    public static void openSupport(Activity activity) {
        activity.startActivity(
                new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(
                                "https://portal.example/support.php")));
    }

    /**
     * The int size is taken as scaled pixels (sp), the default unit of TextView.setTextSize.
     */
    private static TextView label(
            Context context,
            String text,
            int size,
            int color
    ) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Builds a rounded rectangle with a 1-pixel border in the stroke color. The radius is raw
     * pixels, not scaled by screen density.
     */
    private static GradientDrawable bg(
            int color,
            float radius,
            int stroke
    ) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radius);
        drawable.setStroke(1, stroke);
        return drawable;
    }

    private static void showAnnouncement(
            Activity activity,
            JSONObject announcement,
            long announcementId,
            android.content.SharedPreferences prefs
    ) {
        // The notification sound plays before the dialog is built. Any failure to get or play it
        // is swallowed so the announcement still appears.
        try {
            Uri uri =
                    android.media.RingtoneManager.getDefaultUri(
                            android.media.RingtoneManager.TYPE_NOTIFICATION);

            android.media.Ringtone tone =
                    android.media.RingtoneManager.getRingtone(
                            activity,
                            uri);

            if (tone != null) {
                tone.play();
            }
        } catch (Exception ignored) {
        }
        // A title-less plain Dialog whose entire content is built in code below.
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Padding and margins here are raw pixels.
        root.setPadding(38, 34, 38, 38);
        root.setBackground(bg(Color.rgb(24, 45, 61), 32, Color.rgb(73, 177, 226)));

        TextView badge =
                label(
                        activity,
                        "COLLECTOR PRO X"
                                + "  •  ANNOUNCEMENT",
                        12,
                        Color.rgb(91, 215, 255));
        badge.setLetterSpacing(0.12f);

        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so each row spans the dialog width at its
        // natural height.
        root.addView(
                badge,
                new LinearLayout.LayoutParams(-1, -2));

        // When the item has no title, the app name is shown instead.
        TextView title =
                label(
                        activity,
                        announcement.optString("title", "Collector Pro X"),
                        24,
                        Color.WHITE);
        title.setTypeface(Typeface.DEFAULT_BOLD);

        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(-1, -2);

        titleParams.topMargin = 14;

        root.addView(title, titleParams);

        View divider = new View(activity);
        divider.setBackgroundColor(Color.rgb(35, 73, 94));

        // A full-width line exactly 1 pixel tall.
        LinearLayout.LayoutParams dividerParams =
                new LinearLayout.LayoutParams(-1, 1);

        dividerParams.topMargin = 18;
        dividerParams.bottomMargin = 18;

        root.addView(divider, dividerParams);

        TextView message =
                label(
                        activity,
                        announcement.optString("message", ""),
                        17,
                        Color.rgb(239, 247, 252));

        message.setLineSpacing(0f, 1.15f);

        root.addView(
                message,
                new LinearLayout.LayoutParams(-1, -2));

        // created_at is displayed verbatim, with no date parsing or formatting.
        TextView date =
                label(
                        activity,
                        announcement.optString(
                                "created_at",
                                ""),
                        12,
                        Color.rgb(177, 207, 225));

        LinearLayout.LayoutParams dateParams =
                new LinearLayout.LayoutParams(-1, -2);

        dateParams.topMargin = 18;

        root.addView(date, dateParams);

        Button ok = new Button(activity);
        ok.setText("GOT IT");
        ok.setTextColor(Color.WHITE);
        ok.setTextSize(14);
        ok.setTypeface(Typeface.DEFAULT_BOLD);
        ok.setAllCaps(true);
        ok.setBackground(
                bg(
                        Color.rgb(24, 151, 255),
                        18,
                        Color.rgb(111, 207, 255)));

        // Converts 56 dp to pixels. At density 2.0 this is 112, and the cast truncates any
        // fraction.
        int buttonHeight =
                (int) (56
                        * activity.getResources()
                        .getDisplayMetrics()
                        .density);

        LinearLayout.LayoutParams buttonParams =
                new LinearLayout.LayoutParams(-1, buttonHeight);

        buttonParams.topMargin = 28;
        buttonParams.bottomMargin = 4;

        root.addView(ok, buttonParams);

        // Only this tap stores the id, and the dialog is non-cancelable, so back cannot close it
        // unrecorded. If the activity goes away first, the id stays unstored and the popup returns
        // on the next check.
        ok.setOnClickListener(view -> {
            prefs.edit()
                    .putLong("last_popup_id", announcementId)
                    .apply();

            dialog.dismiss();
        });

        dialog.setContentView(root);
        dialog.setCancelable(false);
        dialog.show();

        // Styled after show(). The transparent background lets the rounded drawable's corners show
        // instead of the default window frame.
        Window window = dialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawableResource(
                    android.R.color.transparent);

            WindowManager.LayoutParams params =
                    new WindowManager.LayoutParams();

            params.copyFrom(window.getAttributes());
            // Makes the dialog 92% of the screen width. A width of 1080 pixels gives 993.6,
            // truncated to 993. The height wraps the content.
            params.width =
                    (int) (activity.getResources()
                            .getDisplayMetrics()
                            .widthPixels
                            * 0.92f);

            params.height = -2;

            window.setAttributes(params);
        }
    }

}
