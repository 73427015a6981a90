/*
 * Checks the rules that ActivationManager and RemoteControlManager apply: version order, key
 * masking and token checks. It also checks two details of the plan screen. Each test starts from a
 * fresh MainActivity. Unlike the other suites, it sets up no stub data before a test.
 */
package com.quanerex.collectorpro;

import static com.quanerex.collectorpro.Harness.find;
import static com.quanerex.collectorpro.Harness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The licence and version rules the gate and App Control rest on, and the plan screen's layout. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Builds MainActivity through setup so that ActivationManager gets a running activity. The
     * launch also opens the plan screen, and the later tests here wait on it.
     */
    static MainActivity firstLaunch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * versionOlder must compare each part as a number, so 4.9 is older than 4.10. Missing parts
     * count as equal, so 4.3.0 is not older than 4.3. compareVersions answers -1, 0 or 1, and a
     * dash suffix must not count, so 4.3.0-beta equals 4.3.
     */
    @Test public void versionRules() {
        ActivationManager m = new ActivationManager(firstLaunch());
        assertFalse(m.versionOlder("4.3.0", "4.3"));
        assertTrue(m.versionOlder("4.3", "4.3.1"));
        assertTrue(m.versionOlder("4.9", "4.10"));
        assertFalse(m.versionOlder("4.10", "4.9"));
        assertFalse("a malformed version never forces an update", m.versionOlder("4.3.0", "4.x"));
        assertEquals(-1, RemoteControlManager.compareVersions("1.2", "1.10"));
        assertEquals(0, RemoteControlManager.compareVersions("1.2", "1.2.0"));
        assertEquals(0, RemoteControlManager.compareVersions("4.3.0-beta", "4.3"));
        assertEquals(1, RemoteControlManager.compareVersions("10.0", "9.9.9"));
    }

    @Test public void maskShowsOnlyTheKeysEnd() {
        ActivationManager m = new ActivationManager(firstLaunch());
        // A five-group key comes back as two masked groups followed by its last two groups. A
        // two-group key such as HWCP-1 comes back unchanged.
        assertEquals("••••-••••-EF56-GH78", m.mask("HWCP-AB12-CD34-EF56-GH78"));
        assertEquals("HWCP-1", m.mask("HWCP-1"));
        assertEquals("", m.mask(null));
    }

    @Test public void verifyTokenRefusesMalformedAndForeignSignedTokens() throws Exception {
        ActivationManager m = new ActivationManager(firstLaunch());
        // Each string breaks the payload-dot-signature form in its own way: no value, no dot, an
        // empty signature, three parts, or characters outside base64url.
        for (String t : new String[]{null, "", "abc", "abc.", "a.b.c", "!!.??"}) assertFalse(String.valueOf(t), m.verifyToken(t));
        // The claims would pass on their content: they name this device and expire one day (86400
        // s) from now. Only the signature is left to cause the refusal.
        byte[] claims = new JSONObject().put("device_id", m.deviceId()).put("exp", System.currentTimeMillis() / 1000 + 86400).toString().getBytes(StandardCharsets.UTF_8);
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        // A P-256 key pair is made on the spot, so the ECDSA signature is valid but comes from a
        // key other than the app's.
        KeyPair other = g.generateKeyPair();
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(other.getPrivate());
        s.update(claims);
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        assertFalse(m.verifyToken(b.encodeToString(claims) + "." + b.encodeToString(s.sign())));
    }

    @Test public void usedTrialDisablesTheTrialButton() throws Exception {
        MainActivity a = firstLaunch();
        StartTest.planScreen();
        new ActivationManager(a).showWelcome(() -> {}, new JSONObject().put("trial_used", true));
        // The launch already showed one plan screen. planScreen(1) therefore waits for the second
        // one, the screen that showWelcome opens with trial_used set.
        Dialog d = StartTest.planScreen(1);
        assertFalse(find(d.getWindow().getDecorView(), Button.class, "TRIAL ALREADY USED").isEnabled());
        assertTrue(texts(d.getWindow().getDecorView()).contains("This device has already used its 3-day trial."));
    }

    @Config(qualifiers = "xxhdpi")
    @Test public void planScreenMarginsAreTheDpTheCallersMean() throws Exception {
        firstLaunch();
        TextView heading = find(StartTest.planScreen().getWindow().getDecorView(), TextView.class, "Choose Your Plan");
        // At xxhdpi the density is 3, so a margin of 18 dp must come out as 54 px. A margin set as
        // raw pixels would read 18.
        assertEquals("18 dp at density 3", 54, ((LinearLayout.LayoutParams) heading.getLayoutParams()).leftMargin);
    }
}
