/*
 * Drives the support, update, announcement and App Control screens, and the car-recognition
 * upload, against the stub HTTPS servers. Before each test, Harness puts back the shipped data
 * files; a test then overwrites the files its case needs. Tests open screens through tiles or
 * buttons and wait with Harness.until for toasts or dialogs. They read dialogs and started intents
 * through Robolectric shadows. Several tests finish the activity while a reply is still pending,
 * then check that no dialog lands on the closed screen.
 */
package com.quanerex.collectorpro;

import static com.quanerex.collectorpro.Harness.alert;
import static com.quanerex.collectorpro.Harness.alerts;
import static com.quanerex.collectorpro.Harness.find;
import static com.quanerex.collectorpro.Harness.texts;
import static com.quanerex.collectorpro.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** App Control, updates, announcements, the support screens and car recognition (JOBS 10-16) against stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Starts the stubs with the shipped data files before every test. A test that needs other data
     * writes over them with Harness.write.
     */
    @Before public void stubs() throws Exception { Harness.upWithShippedFiles(); }

    /**
     * A tile's title TextView sits two levels below the tile view, so the click goes to the
     * title's grandparent.
     */
    static void tile(Activity a, String title) { ((View) find(a.getWindow().getDecorView(), TextView.class, title).getParent().getParent()).performClick(); }

    /**
     * Gives the URI of the next activity the screen started, which is how a link opened in a
     * browser shows up. Robolectric removes that intent from its queue, so each call sees the next
     * one.
     */
    static String opened(Activity a) { return shadowOf(a).getNextStartedActivity().getDataString(); }

    @Test public void appControlAppliesTheOperatorsSettings() throws Exception {
        // Sets maintenance on, a minimum build of 44 with force_update, a support message, and the
        // showcase feature off. community is absent from features, and the test expects it to stay
        // on.
        String control = "{\"ok\":true,\"maintenance\":{\"enabled\":true,\"message\":\"Back at noon.\"},"
                + "\"release\":{\"minimum_version\":\"4.4.0\",\"minimum_code\":44,\"force_update\":true,\"download_url\":\"https://server.example/download.php?v=44\"},"
                + "\"support_message\":\"Trade night on Friday.\",\"features\":{\"showcase\":false}}";
        Harness.write("app-control.json", control);
        AppSupportActivity a = Robolectric.buildActivity(AppSupportActivity.class).setup().get();
        tile(a, "App Control");
        until(() -> ShadowToast.showedToast("App Control synchronized."));
        // Only the start of the dialog text is checked, so the operator's message must come first
        // in the maintenance dialog.
        assertTrue(shadowOf(alert("Collector Pro X Maintenance")).getMessage().toString().startsWith("Back at noon."));
        // The installed build is 43, below minimum_code 44, so with force_update on this dialog
        // must appear.
        AlertDialog update = alert("Update Required");
        assertTrue(shadowOf(update).getMessage().toString().contains("Minimum: 4.4.0 (code 44)"));
        update.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Waits with a condition that is already true before reading the intent that the download
        // button started.
        until(() -> true);
        assertEquals("https://server.example/download.php?v=44", opened(a));
        // requireFeature answers false for the disabled showcase feature. It also shows the
        // unavailable alert that the next line reads.
        assertFalse(RemoteControlManager.requireFeature(a, "showcase", "Showcase"));
        assertEquals("Showcase is currently disabled by Collector Pro X App Control.", shadowOf(alert("Showcase unavailable")).getMessage().toString());
        assertTrue(RemoteControlManager.featureEnabled(a, "community"));
        String summary = RemoteControlManager.cachedSummary(a);
        for (String s : new String[]{"App Control: connected", "Maintenance: ON", "Minimum version: 4.4.0", "Force update: ON", "showcase: OFF", "community: ON"})
            assertTrue(summary, summary.contains(s));
        alert("Collector Pro X Service Message").getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
        // alerts counts every matching dialog shown so far. Taking counts before a sync lets the
        // checks look only at what that sync adds.
        int maintenance = alerts("Collector Pro X Maintenance").size();
        // A forced sync with the same settings must show maintenance again. It must not repeat the
        // service message that was already confirmed.
        RemoteControlManager.syncAndApply(a, true);
        until(() -> alerts("Collector Pro X Maintenance").size() > maintenance);
        assertEquals("the seen service message stays away", 1, alerts("Collector Pro X Service Message").size());
        // Changing Friday to Monday gives a new service message. The screen is finished right
        // after the sync starts, so neither that message nor an update dialog may appear. The
        // toast still marks the sync as done.
        Harness.write("app-control.json", control.replace("Friday", "Monday"));
        int toasts = ShadowToast.shownToastCount(), updates = alerts("Update Required").size();
        RemoteControlManager.syncAndApply(a, true);
        a.finish();
        until(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("a closed screen gets no dialog", updates, alerts("Update Required").size());
        assertEquals(1, alerts("Collector Pro X Service Message").size());
    }

    @Test public void updateCenterShowsTheBuildAndFindsItUpToDate() throws Exception {
        UpdateCenterActivity a = Robolectric.buildActivity(UpdateCenterActivity.class).setup().get();
        // The texts are joined with bars, and the expected text holds a newline but no bar. The
        // match therefore has to fall inside a single TextView.
        assertTrue(String.join("|", texts(a.getWindow().getDecorView())).contains("Installed Version\n4.3.0  •  Build 43"));
        find(a.getWindow().getDecorView(), Button.class, "CHECK FOR UPDATES").performClick();
        // The shipped release file must name no build newer than 43, or this toast would not come.
        until(() -> ShadowToast.showedToast("Collector Pro X is up to date."));
    }

    @Test public void newerBuildOffersTheDownloadAndARequiredOneCannotBePutOff() throws Exception {
        // version_code 44 is above the installed 43, and minimum_supported_code 0 is not. The
        // update is therefore offered with a Later button.
        Harness.write("app-release.json", "{\"version\":\"4.4.0\",\"version_code\":44,\"minimum_supported_code\":0,\"required_update\":false,\"notes\":\"Faster search.\",\"download_url\":\"https://portal.example/download.php?v=44\"}");
        Activity a = Robolectric.buildActivity(UpdateCenterActivity.class).setup().get();
        UpdateManager.check(a, false);
        AlertDialog offer = alert("Update Available");
        assertEquals("Version 4.4.0 is available.\n\nFaster search.", shadowOf(offer).getMessage().toString());
        assertEquals("Later", offer.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
        offer.getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
        assertEquals("https://portal.example/download.php?v=44", opened(a));
        // Now minimum_supported_code 44 is above build 43, so the update is required. The Later
        // button must be hidden and the dialog must not be cancelable.
        Harness.write("app-release.json", "{\"version\":\"4.5.0\",\"version_code\":45,\"minimum_supported_code\":44,\"download_url\":\"https://portal.example/download.php\"}");
        UpdateManager.check(a, false);
        AlertDialog required = alert("Update Required");
        assertEquals(View.GONE, required.getButton(Dialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(required).isCancelable());
        // A third check runs, then the screen is finished and Harness.posted runs before counting.
        // The dialog from that check therefore meets a closed screen, and only the earlier one
        // counts.
        UpdateManager.check(a, false);
        a.finish();
        Harness.posted();
        assertEquals("a closed screen gets no dialog", 1, alerts("Update Required").size());
    }

    @Test public void serverDownGivesTheUpdateFailureMessage() throws Exception {
        // Harness.down takes the servers away. With true, the check reports failures, and both the
        // release request and the announcement request must fail, each with its own toast.
        Harness.down();
        UpdateManager.check(Robolectric.buildActivity(UpdateCenterActivity.class).setup().get(), true);
        until(() -> ShadowToast.showedToast("Unable to check for updates.") && ShadowToast.showedToast("Unable to load announcements."));
    }

    @Test public void announcementsFillTheBadgeAndTheNewestPopsUpUntilGotIt() throws Exception {
        // There are two announcements, id 5 and id 7. Both count toward the badge and the cached
        // feed, but only the one titled Convention weekend may pop up.
        Harness.write("app-announcement.json", "{\"notifications\":[{\"id\":5,\"title\":\"Older news\",\"message\":\"a\",\"created_at\":\"2026-12-01\"},"
                + "{\"id\":7,\"title\":\"Convention weekend\",\"message\":\"Meet us at booth 12.\",\"created_at\":\"2026-12-10\"}]}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StartTest.planScreen();
        a.openHome();
        until(() -> "🔔  2 announcements".contentEquals(a.badge.getText()) && popups() == 1);
        // The feed is cached as a JSON array under the key json in the cpx_notification_feed
        // preferences.
        assertEquals(2, new JSONArray(a.getSharedPreferences("cpx_notification_feed", 0).getString("json", "")).length());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(texts(popup.getWindow().getDecorView()).contains("Meet us at booth 12."));
        find(popup.getWindow().getDecorView(), Button.class, "GOT IT").performClick();
        assertFalse(popup.isShowing());
        // After GOT IT, a manual check must report nothing new and add no popup. Dismissing
        // therefore has to record the announcement as seen.
        UpdateManager.checkAnnouncement(a, true);
        until(() -> ShadowToast.showedToast("No new announcement."));
        assertEquals(1, popups());
    }

    /**
     * Counts every shown dialog that holds the newest announcement's title.
     */
    static int popups() { return Harness.shown("Convention weekend").size(); }

    @Test public void appSupportTilesOpenTheirPagesAboutAndDiagnostics() throws Exception {
        AppSupportActivity a = Robolectric.buildActivity(AppSupportActivity.class).setup().get();
        tile(a, "Customer Support");
        // Customer Support must start SupportCenterActivity inside the app rather than open a
        // link.
        assertEquals(SupportCenterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        tile(a, "My Account / Customer Portal");
        assertEquals("https://app-services.example/portal.php", opened(a));
        tile(a, "License & Activation");
        assertTrue(ShadowToast.showedToast("Activation/server recheck requested."));
        tile(a, "About Collector Pro X");
        AlertDialog about = alert("Collector Pro X");
        // The About dialog must start with the version and build, and its positive button must
        // open the services site.
        assertTrue(shadowOf(about).getMessage().toString().startsWith("Version 4.3.0\nBuild 43\n"));
        about.getButton(Dialog.BUTTON_POSITIVE).performClick();
        until(() -> true);
        assertEquals("https://app-services.example/", opened(a));
        tile(a, "Diagnostics");
        String diag = shadowOf(alert("Collector Pro X Diagnostics")).getMessage().toString();
        // All three servers answer 200 from the stubs. No App Control sync has run in this test,
        // so the summary must read not synced.
        assertTrue(diag, diag.startsWith("Activation/update server: HTTP 200\nAnnouncement server: HTTP 200\nApp Control API: HTTP 200\n\nApp Control: not synced"));
        // A second Diagnostics tap is followed by finish. Its dialog must not show on the closed
        // screen, which leaves one.
        tile(a, "Diagnostics");
        a.finish();
        Harness.posted();
        assertEquals("a closed screen gets no dialog", 1, alerts("Collector Pro X Diagnostics").size());
    }

    @Test public void customerSupportOpensTheSupportPage() {
        SupportCenterActivity a = Robolectric.buildActivity(SupportCenterActivity.class).setup().get();
        // SupportCenterActivity must open the support page as a view intent and finish itself at
        // once.
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://portal.example/support.php", page.getDataString());
        assertTrue(a.isFinishing());
    }

    /**
     * Turns the callback into a future completed with either the error text or the JSON reply.
     * Callers wait with a timeout and cast to the type they expect.
     */
    static CompletableFuture<Object> recognize(File photo) {
        CompletableFuture<Object> out = new CompletableFuture<>();
        CarRecognitionClient.recognize(photo, new CarRecognitionClient.Callback() {
            public void error(String message) { out.complete(message); }
            public void success(JSONObject data) { out.complete(data); }
        });
        return out;
    }

    @Test public void carRecognitionUploadsThePhotoAndReportsErrors() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir(), photo = new File(dir, "car.jpg"), empty = new File(dir, "empty.jpg"), big = new File(dir, "big.jpg");
        // 70000 bytes from a Random seeded with 7 are the same on every run. The stub answers the
        // size and SHA-256 of what it received, so a match on both shows that every byte arrived
        // unchanged.
        byte[] bytes = new byte[70000];
        new java.util.Random(7).nextBytes(bytes);
        Files.write(photo.toPath(), bytes);
        JSONObject ok = (JSONObject) recognize(photo).get(30, TimeUnit.SECONDS);
        assertEquals(70000, ok.getInt("size"));
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)), ok.getString("sha256"));
        empty.createNewFile();
        assertEquals("No image was uploaded.", recognize(empty).get(30, TimeUnit.SECONDS));
        // 15 * 1024 * 1024 + 1 is 15728641 bytes, one past 15 MB. setLength makes the file without
        // writing those bytes. The stub server has no size limit, so this refusal must come from
        // the client.
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) { f.setLength(15 * 1024 * 1024 + 1); }
        assertEquals("Photo is larger than 15 MB.", recognize(big).get(30, TimeUnit.SECONDS));
    }
}
