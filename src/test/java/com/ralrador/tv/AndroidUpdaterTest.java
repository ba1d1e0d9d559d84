/*
 * Tests the in-app updater through RalraDorActivity: start must refuse any URL other than the
 * release APK over HTTPS, and any digest that is not 64 hex digits. For a valid request it then
 * walks the states idle, awaiting permission, awaiting confirmation and success or failure. The
 * download comes from a local HTTPS server whose certificate the JVM is told to trust. HeldSession
 * stands in for the package installer's commit, so the test itself sends back the installer's
 * verdict.
 */
package com.ralrador.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidUpdaterTest.HeldSession.class)
public class AndroidUpdaterTest {
    private static final String HASH = "0123456789abcdef0123456789ABCDEF0123456789abcdef0123456789abcdef";

    /** Holds the committed session for the test, which then gives the installer's verdict. */
    @Implements(PackageInstaller.Session.class)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Set by commit on whichever thread commits the session. verdict polls it, uses it, then
         * clears it so the next wait sees null again.
         */
        static IntentSender verdict;

        @Implementation
        @Override
        protected void commit(IntentSender receiver) {
            // Keeps the receiver instead of installing anything, so the test decides the outcome.
            verdict = receiver;
        }
    }

    @Test
    public void startRefusesAnythingButTheReleaseApk() {
        // Each URL differs from the release URL in one way: plain http, another host, another file
        // name, a query, a fragment, or null.
        RalraDorActivity activity = Robolectric.buildActivity(RalraDorActivity.class).setup().get();
        String good = "https://ralrador.vercel.app/RalraDor-AndroidTV-12.apk";
        for (String url : new String[] {"http://ralrador.vercel.app/RalraDor-AndroidTV-12.apk",
                "https://evil.example/RalraDor-AndroidTV-12.apk", "https://ralrador.vercel.app/other-12.apk",
                good + "?x=1", good + "#top", null}) {
            assertFalse(url, activity.androidUpdateStart(url, HASH));
        }
        // A 63-digit hash fails on length; replacing f with g puts a non-hex character in an
        // otherwise valid hash.
        assertFalse(activity.androidUpdateStart(good, HASH.substring(1)));
        assertFalse(activity.androidUpdateStart(good, HASH.replace('f', 'g')));
        // Refused starts leave no trace: the status stays IDLE.
        assertEquals(AndroidUpdater.IDLE, activity.androidUpdateStatus());
    }

    private static void await(RalraDorActivity activity, int status) throws InterruptedException {
        // Polls up to 400 times at 50 ms, about 20 seconds, because the download runs off the test
        // thread.
        for (int i = 0; i < 400 && activity.androidUpdateStatus() != status; i++) Thread.sleep(50);
        // The updater's message is the assertion text, so a failure shows why the update stopped.
        assertEquals(activity.androidUpdateMessage(), status, activity.androidUpdateStatus());
    }

    private static void verdict(RalraDorActivity activity, int status, String message) throws Exception {
        // The status is set just before the commit, so the session may still be on its way.
        for (int i = 0; i < 400 && HeldSession.verdict == null; i++) Thread.sleep(50);
        // Sends the result intent that the installer would send, with only the status and optional
        // message extras set.
        HeldSession.verdict.sendIntent(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message), null, null);
        HeldSession.verdict = null;
        // Runs the queued main-thread work so the result is handled before the caller checks the
        // status.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsChecksAndInstallsTheNewerApk() throws Exception {
        File folder = Files.createTempDirectory("update").toFile();
        File apk = new File(folder, "update.apk");
        File manifest = new File(folder, "AndroidManifest.xml");
        // Raises versionCode from 1 to 2 so the built APK is newer than the installed app.
        Files.writeString(manifest.toPath(), Files.readString(new File("src/main/AndroidManifest.xml").toPath())
                .replace("android:versionCode=\"1\"", "android:versionCode=\"2\""));
        // Packages the real manifest and resources into an APK with aapt. This needs aapt on the
        // PATH and framework-res.apk at that path.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-S", "src/main/res",
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        byte[] bytes = Files.readAllBytes(apk.toPath());
        StringBuilder sha256 = new StringBuilder();
        // b & 255 turns the signed byte into 0 to 255, so %02x gives two lowercase digits; for
        // example byte -1 becomes 255 and then "ff".
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sha256.append(String.format("%02x", b & 255));

        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The same PKCS12 store serves as the server's key material and as the client's trust
        // store, so the client accepts the server's certificate.
        keys.load(getClass().getResourceAsStream("/update.p12"), "changeit".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keys, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Changes the JVM-wide default, so every later HttpsURLConnection in this process uses
        // this context.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Keeps the release host and the RalraDor-AndroidTV-<version>.apk name pattern, with
        // version 2, and adds the local server's port.
        String url = "https://ralrador.vercel.app:" + server.getAddress().getPort() + "/RalraDor-AndroidTV-2.apk";

        ActivityController<RalraDorActivity> controller = Robolectric.buildActivity(RalraDorActivity.class).setup();
        RalraDorActivity activity = controller.get();
        assertTrue(activity.androidUpdateStart(url, sha256.toString()));
        assertEquals(AndroidUpdater.AWAITING_PERMISSION, activity.androidUpdateStatus());
        // Without install permission, start asks the user through the unknown-sources settings
        // screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Granting the permission alone does not advance the update; the test uses the pause and
        // resume cycle to move past AWAITING_PERMISSION.
        controller.pause().resume();
        await(activity, AndroidUpdater.AWAITING_CONFIRMATION);
        verdict(activity, PackageInstaller.STATUS_SUCCESS, null);
        assertEquals(AndroidUpdater.SUCCESS, activity.androidUpdateStatus());

        // Same APK again. This time the installer reports a storage failure, and its message must
        // reach androidUpdateMessage unchanged.
        assertTrue(activity.androidUpdateStart(url, sha256.toString()));
        await(activity, AndroidUpdater.AWAITING_CONFIRMATION);
        verdict(activity, PackageInstaller.STATUS_FAILURE_STORAGE, "Sem espaco");
        assertEquals(AndroidUpdater.FAILED, activity.androidUpdateStatus());
        assertEquals("Sem espaco", activity.androidUpdateMessage());

        assertTrue(activity.androidUpdateStart(url, HASH));
        // With the wrong digest the update fails after the download and before any session commit,
        // so no verdict is sent.
        await(activity, AndroidUpdater.FAILED);
        assertEquals("SHA-256 incorreto", activity.androidUpdateMessage());
        server.stop(0);
    }
}
