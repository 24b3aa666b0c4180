/*
 * Robolectric tests drive MainActivity through start-up, first page load, back navigation and SSL
 * error handling. Each test seeds the shadow ConnectivityManager with mobile and Wi-Fi states
 * before the activity is built. The activity's WebViewClient is then taken from the shadow
 * WebView, and its callbacks are invoked by hand because no real page loads.
 */
package com.privelia.bancaenlineacacechi2;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.net.NetworkInfo.State.CONNECTED;
import static android.net.NetworkInfo.State.DISCONNECTED;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.*;
import android.net.http.*;
import android.webkit.*;
import java.io.*;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Address the activity is expected to load whenever it starts online.
     */
    static final String URL = "https://online.example/ords/f?p=146:LOGIN_JQM_SMARTPHONE::::::";

    /**
     * Network info must be set before setupActivity, because the assertions show the activity
     * checks connectivity while it is being created.
     */
    static MainActivity start(NetworkInfo.State mobile, NetworkInfo.State wifi) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(TYPE_MOBILE, info(TYPE_MOBILE, mobile));
        shadowOf(cm).setNetworkInfo(TYPE_WIFI, info(TYPE_WIFI, wifi));
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * A null state gives no NetworkInfo at all for that type, which differs from a known but
     * disconnected network.
     */
    static NetworkInfo info(int type, NetworkInfo.State state) {
        return state == null ? null : ShadowNetworkInfo.newInstance(null, type, 0, true, state);
    }

    static WebView web(MainActivity a) {
        return (WebView) a.findViewById(R.id.webView);
    }

    /**
     * Opens the JDK's default truststore with a null password and returns the certificate under
     * its first alias, giving a real X509Certificate to wrap. It depends on the cacerts file
     * sitting under java.home.
     */
    static X509Certificate jdkCert() throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts"), null);
        return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
    }

    @Test
    public void startsOnline() {
        MainActivity a = start(CONNECTED, DISCONNECTED);
        assertEquals(INVISIBLE, a.findViewById(R.id.text).getVisibility());
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        assertTrue(web(a).getSettings().getDomStorageEnabled());
        assertEquals(URL, shadowOf(web(a)).getLastLoadedUrl());
    }

    @Test
    public void webViewHiddenUntilFirstPageFinished() {
        MainActivity a = start(CONNECTED, DISCONNECTED);
        WebView w = web(a);
        WebViewClient c = shadowOf(w).getWebViewClient();
        c.onPageStarted(w, URL, null);
        assertEquals(INVISIBLE, w.getVisibility());
        c.onPageFinished(w, URL);
        assertEquals(VISIBLE, w.getVisibility());
        assertEquals(GONE, a.findViewById(R.id.progressBar).getVisibility());
        // A later page start must not hide the view again, so hiding applies only before the first
        // page finishes.
        c.onPageStarted(w, URL + "2", null);
        assertEquals(VISIBLE, w.getVisibility());
    }

    @Test
    public void onlyMobileOrWifiCount() {
        // With no mobile info and Wi-Fi disconnected, the offline text shows and nothing loads.
        // Connected Wi-Fi alone is then enough to load the URL.
        MainActivity a = start(null, DISCONNECTED);
        assertEquals(VISIBLE, a.findViewById(R.id.text).getVisibility());
        assertNull(shadowOf(web(a)).getLastLoadedUrl());
        assertEquals(URL, shadowOf(web(start(null, CONNECTED))).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackInWebViewThenFinishes() {
        MainActivity a = start(CONNECTED, DISCONNECTED);
        // Two history entries let the first back press go back once, so the second press finishes
        // the activity.
        shadowOf(web(a)).pushEntryToHistory(URL);
        shadowOf(web(a)).pushEntryToHistory(URL + "2");
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // An offline activity has no history, so one press finishes it.
        MainActivity offline = start(DISCONNECTED, DISCONNECTED);
        offline.onBackPressed();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void convertsSslCertificate() throws Exception {
        X509Certificate x = jdkCert();
        assertEquals(x, MainActivity.convertSSLCertificateToCertificate(new SslCertificate(x)));
        // A certificate built from names and dates carries no X509 data, so the conversion returns
        // null.
        assertNull(MainActivity.convertSSLCertificateToCertificate(new SslCertificate("CN=a", "CN=b", new Date(), new Date())));
    }

    @Test
    public void sslErrorIsPrinted() throws Exception {
        MainActivity a = start(CONNECTED, DISCONNECTED);
        // SslErrorHandler has no public constructor, so it is built through reflection.
        SslErrorHandler h = ReflectionHelpers.callConstructor(SslErrorHandler.class);
        SslError e = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(jdkCert()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is captured by swapping System.out, and the finally block restores it even if the
        // callback throws.
        PrintStream old = System.out;
        System.setOut(new PrintStream(out));
        try {
            shadowOf(web(a)).getWebViewClient().onReceivedSslError(web(a), h, e);
        } finally {
            System.setOut(old);
        }
        // Expects the handler and the error each printed on its own line, between lines of "=".
        assertTrue(out.toString().contains("=\n" + h + "\n" + e + "\n="));
        assertTrue(shadowOf(h).wasCancelCalled());
    }
}
