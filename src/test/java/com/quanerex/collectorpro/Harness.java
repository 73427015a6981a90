package com.quanerex.collectorpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** Starts stubs/Servers.java once per test JVM, and walks and waits on screens. */
final class Harness {
    static final File BUILD = new File(System.getProperty("stubs.dir", "target/stubs"));
    static final File DATA = new File(BUILD, "data"), LOG = new File(BUILD, "stubs.log");
    private static Process server;

    /** The stubs up, reading the folder given; the tests' folder is target/stubs/data. */
    static synchronized void up(File data) throws Exception {
        if ((server != null && server.isAlive()) || open()) return;
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/Servers.java",
                data.getPath(), new File(BUILD, "server.p12").getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(LOG)).start();
        Process p = server;
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        long end = System.currentTimeMillis() + 60000;
        while (!open()) { assertTrue("stubs did not start: " + read(LOG), p.isAlive() && System.currentTimeMillis() < end); Thread.sleep(100); }
    }

    /** The stubs up with the shipped settings copied into the tests' folder. */
    static void upWithShippedFiles() throws Exception {
        DATA.mkdirs();
        for (String f : new String[]{"app-control.json", "app-release.json", "app-announcement.json"})
            Files.copy(new File("stubs", f).toPath(), new File(DATA, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        up(DATA);
    }

    static synchronized void down() throws Exception {
        if (server != null) { server.destroy(); server.waitFor(); server = null; }
        while (open()) Thread.sleep(50);
    }

    static boolean open() { try (Socket s = new Socket("127.0.0.1", 443)) { return true; } catch (Exception e) { return false; } }

    static void write(String name, String json) throws Exception { Files.writeString(new File(DATA, name).toPath(), json); }

    /** How often the stubs' log holds the text, e.g. a request body's field. */
    static int logged(String text) { return read(LOG).split(java.util.regex.Pattern.quote(text), -1).length - 1; }

    static String read(File f) { try { return Files.readString(f.toPath()); } catch (Exception e) { return ""; } }

    /** Runs the main looper until the condition holds, for background threads' runOnUiThread work. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(40);
        }
    }

    /** Waits until a background thread's runOnUiThread work arrives, then runs it. */
    static void posted() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) { assertTrue("timed out", System.currentTimeMillis() < end); Thread.sleep(40); }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alert dialogs shown so far with this title, oldest first. */
    static List<AlertDialog> alerts(String title) {
        List<AlertDialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) out.add((AlertDialog) d);
        return out;
    }

    /** The dialogs shown so far whose texts include this one, oldest first. */
    static List<Dialog> shown(String text) {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (texts(d.getWindow().getDecorView()).contains(text)) out.add(d);
        return out;
    }

    /** The newest alert dialog with this title, once one shows. */
    static AlertDialog alert(String title) throws InterruptedException { until(() -> !alerts(title).isEmpty()); return alerts(title).get(alerts(title).size() - 1); }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type, text);
            if (t != null) return t;
        }
        return null;
    }
}
