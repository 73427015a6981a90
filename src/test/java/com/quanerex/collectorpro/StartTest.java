/*
 * Runs MainActivity's start and the licence gate against the stub licence server, which refuses
 * every action. Each test checks that the app stays behind the plan screen and passes on the
 * server's refusal. Harness.logged counts requests whose body holds a given fragment, so tests can
 * prove whether a request was sent. Licence state lives in the hwcp_license preferences, and a
 * marker file tells a first launch from a later one. RulesTest and ServicesTest also use
 * planScreen to wait for the gate.
 */
package com.quanerex.collectorpro;

import static com.quanerex.collectorpro.Harness.alert;
import static com.quanerex.collectorpro.Harness.find;
import static com.quanerex.collectorpro.Harness.logged;
import static com.quanerex.collectorpro.Harness.texts;
import static com.quanerex.collectorpro.Harness.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The start and the licence gate (JOBS 1-9) against the licence server stand-in, which refuses. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * This fragment marks a status request. Counting it before and after a step shows whether that
     * step asked the server.
     */
    static final String STATUS = "\"action\":\"status\"";
    /**
     * These are the preferences where the app keeps its key, token, check time and payment flag.
     * Tests seed and read them directly.
     */
    final SharedPreferences licence = RuntimeEnvironment.getApplication().getSharedPreferences("hwcp_license", 0);

    @Before public void stubs() throws Exception { Harness.upWithShippedFiles(); }

    /** The newest plan screen once there are more than seen; dialogs that other tests' threads leave are passed over. */
    static Dialog planScreen(int seen) throws InterruptedException {
        // Waits until more than seen plan screens exist, then takes the last one. A caller that
        // already saw one passes 1 to get the next.
        until(() -> plans().size() > seen);
        return plans().get(plans().size() - 1);
    }

    static Dialog planScreen() throws InterruptedException { return planScreen(0); }

    static List<Dialog> plans() { return Harness.shown("Choose Your Plan"); }

    static void click(Dialog d, String text) { find(d.getWindow().getDecorView(), Button.class, text).performClick(); }

    static AlertDialog activationDialog() throws InterruptedException {
        until(() -> true);
        // Picks the activation dialog by its scan button and takes only one still showing, since
        // older ones stay in the list.
        for (Dialog d : Harness.shown("SCAN LICENSE QR CODE")) if (d.isShowing()) return (AlertDialog) d;
        throw new AssertionError("no activation dialog");
    }

    /**
     * Creates the marker file that a first launch writes, so the next MainActivity start counts as
     * a later launch and asks the server.
     */
    static void laterLaunch() throws Exception { new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "hwcp_activation_gate_v427").createNewFile(); }

    @Test public void firstLaunchWritesMarkerAndShowsPlansWithoutAskingTheServer() throws Exception {
        int asked = logged(STATUS);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog d = planScreen();
        assertTrue(new File(a.getNoBackupFilesDir(), "hwcp_activation_gate_v427").exists());
        for (String b : new String[]{"START FREE TRIAL", "SUBSCRIBE MONTHLY", "SUBSCRIBE ANNUAL", "ACTIVATE EXISTING LICENSE", "EXIT"})
            assertTrue(b, find(d.getWindow().getDecorView(), Button.class, b).isEnabled());
        // The badge stays null because the home screen is never built while the gate is up.
        assertNull("nothing of the app shows behind the gate", a.badge);
        // A first launch must not send a status request.
        assertEquals(asked, logged(STATUS));
    }

    @Test public void laterLaunchRefusedWipesTheCachedTokenAndShowsPlans() throws Exception {
        laterLaunch();
        // A cached token with a fresh check time must still be removed once the status request is
        // refused.
        licence.edit().putString("token", "cached.token").putLong("checked", System.currentTimeMillis()).apply();
        int asked = logged(STATUS);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        planScreen();
        assertTrue(logged(STATUS) > asked);
        assertFalse(licence.contains("token"));
        assertNull(a.badge);
    }

    @Test public void serverUnreachableKeepsTheTokenButGivesNoGraceToAnUnverifiedOne() throws Exception {
        laterLaunch();
        licence.edit().putString("token", "cached.token").putLong("checked", System.currentTimeMillis()).apply();
        // With the servers down the token is kept. A token that was never verified still gives no
        // access, so the plan screen must show.
        Harness.down();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        planScreen();
        assertEquals("cached.token", licence.getString("token", ""));
        assertNull(a.badge);
    }

    @Test public void trialRefusalShowsTheServersMessage() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Dialog d = planScreen();
        click(d, "START FREE TRIAL");
        AlertDialog r = alert("Trial unavailable");
        assertFalse(d.isShowing());
        // The text is the server's refusal for start_trial, and the plan screen must already be
        // closed behind it.
        assertEquals("Free trials cannot be started from this licence server.", shadowOf(r).getMessage().toString());
        assertEquals("Paid Plans", r.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test public void paidPlanOpensCheckoutAndReturnRechecksWithoutOpeningTheApp() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        click(planScreen(), "SUBSCRIBE ANNUAL");
        Intent view = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString(), view.getDataString().matches("https://activate\\.collectorpro\\.example/checkout\\.php\\?device_id=[^&]+&plan=annual"));
        // The pending flag is set before leaving for checkout.
        assertTrue(licence.getBoolean("payment_pending", false));
        int asked = logged(STATUS);
        // Pausing and resuming, as on return from the browser, must send a new status request.
        c.pause().resume();
        until(() -> logged(STATUS) > asked);
        // A short sleep and a pass of until give the refused reply time to land. The null badge
        // then shows the outcome, not a reply still in flight. The pending flag survives the
        // refusal.
        Thread.sleep(300);
        until(() -> true);
        assertNull(c.get().badge);
        assertTrue(licence.getBoolean("payment_pending", false));
    }

    @Test public void activationNeedsAKeyAndShowsTheRefusal() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        click(planScreen(), "ACTIVATE EXISTING LICENSE");
        AlertDialog dlg = activationDialog();
        EditText key = find(dlg.getWindow().getDecorView(), EditText.class, null);
        Button activate = dlg.getButton(Dialog.BUTTON_POSITIVE);
        activate.performClick();
        // An empty key gives an error on the field, and the dialog stays open.
        assertEquals("Enter your license key", key.getError().toString());
        assertTrue(dlg.isShowing());
        // The key is sent without its surrounding spaces: the logged body holds the bare key
        // exactly once.
        key.setText(" HWCP-AAAA-BBBB-CCCC-DDDD ");
        activate.performClick();
        // The button is disabled while the request runs. After the refusal it is enabled again,
        // and the dialog stays open for another try.
        assertFalse(activate.isEnabled());
        AlertDialog failed = alert("Activation failed");
        assertEquals("This license key could not be activated on this device.", shadowOf(failed).getMessage().toString());
        assertTrue(activate.isEnabled());
        assertTrue(dlg.isShowing());
        assertEquals(1, logged("\"license_key\":\"HWCP-AAAA-BBBB-CCCC-DDDD\""));
    }

    @Test public void scannedLicenseQrGoesToActivation() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(planScreen(), "ACTIVATE EXISTING LICENSE");
        click(activationDialog(), "SCAN LICENSE QR CODE");
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        assertEquals("QR_CODE_MODE", scan.getStringExtra("SCAN_MODE"));
        // A QR code with the prefix but only spaces after it gives no key, only a toast. With a
        // key after the prefix, the key is taken out and must be confirmed before activation.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "HWCP-LICENSE:  "));
        assertTrue(ShadowToast.showedToast("No license key found in QR code"));
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", " HWCP-LICENSE: HWCP-1111-2222-3333-4444 "));
        AlertDialog confirm = alert("QR License Activation");
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        alert("Activation failed");
        assertEquals(1, logged("\"license_key\":\"HWCP-1111-2222-3333-4444\""));
    }

    @Test public void statusDialogMasksTheKeyAndDeactivateClearsTheDevice() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        planScreen();
        // payment_pending is set here so that the empty preferences later show that deactivate
        // clears it too.
        licence.edit().putString("key", "HWCP-AB12-CD34-EF56-GH78").putBoolean("payment_pending", true).apply();
        c.get().openHome();
        find(c.get().getWindow().getDecorView(), TextView.class, "License Status").performClick();
        AlertDialog status = alert("License • ACTIVATION REQUIRED");
        assertTrue(shadowOf(status).getMessage().toString().startsWith("License: ••••-••••-EF56-GH78\nDevice: "));
        int asked = logged(STATUS);
        // The neutral button deactivates. The preferences must empty, a deactivate request with
        // the key and device id must go out, then a status request, and then a second plan screen
        // opens.
        status.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        until(() -> licence.getAll().isEmpty());
        until(() -> logged("\"license_key\":\"HWCP-AB12-CD34-EF56-GH78\",\"device_id\"") > 0 && logged(STATUS) > asked);
        planScreen(1);
    }

    @Test public void customerPortalRefusalShowsTheServersMessage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        planScreen();
        a.openHome();
        find(a.getWindow().getDecorView(), TextView.class, "Customer Portal").performClick();
        until(() -> ShadowToast.showedToast("The customer portal is not available for this device."));
    }

    @Test public void openAppChecksTheStoredKeyAndSendsTheCarCount() throws Exception {
        Db db = new Db(RuntimeEnvironment.getApplication());
        // Three cars are saved, so both the home screen and the count sent to the server must read
        // 3.
        for (String n : new String[]{"Bone Shaker", "Twin Mill", "Deora II"}) { ContentValues v = new ContentValues(); v.put("name", n); db.saveCar(v, 0); }
        licence.edit().putString("key", "HWCP-9999-8888-7777-6666").putString("token", "cached.token").apply();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        planScreen();
        a.openHome();
        assertTrue(texts(a.getWindow().getDecorView()).contains("3 cars in your collection"));
        // car_count 3 must be sent exactly once. The verify refusal drops the token but keeps the
        // key.
        until(() -> logged("\"car_count\":3") == 1 && !licence.contains("token"));
        assertEquals("HWCP-9999-8888-7777-6666", licence.getString("key", ""));
        assertTrue(logged("\"action\":\"verify\",\"license_key\":\"HWCP-9999-8888-7777-6666\"") > 0);
    }
}
