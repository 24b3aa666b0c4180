/*
 * Shows a remote login page in a WebView, but only when a mobile or Wi-Fi network reports
 * connected; otherwise it reveals a text view instead. The nested client hides the WebView while
 * the first page loads, then removes the progress spinner and shows it. A shared string flag
 * ensures that later page starts no longer hide it. TLS errors are logged and the load is
 * cancelled, and the back key steps through the WebView history before leaving the activity.
 */
package com.privelia.bancaenlineacacechi2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class MainActivity extends AppCompatActivity {
    private WebView ourWebSite;
    private ProgressBar spinner;
    /**
     * Stays "show" until the first onPageFinished sets it to "hide"; onPageStarted hides the view
     * only while it is "show".
     */
    String ShowOrHideWebViewInitialUse = "show";
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Hidden by default and shown only in the no-connection branch below.
        findViewById(R.id.text).setVisibility(View.INVISIBLE);
        ConnectivityManager CManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo returns null for a network type the device lacks, hence the null checks
        // before reading the state.
        NetworkInfo mobile = CManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = CManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED)
                || (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED)) {
            // These views are looked up only when connected, so ourWebSite and spinner stay null
            // in the other branch.
            ourWebSite = (WebView) findViewById(R.id.webView);
            spinner = (ProgressBar) findViewById(R.id.progressBar);
            ourWebSite.setWebViewClient(new CustomWebViewClient());
            ourWebSite.getSettings().setJavaScriptEnabled(true);
            ourWebSite.getSettings().setDomStorageEnabled(true);
            ourWebSite.setOverScrollMode(View.OVER_SCROLL_NEVER);
            ourWebSite.loadUrl("https://online.example/ords/f?p=146:LOGIN_JQM_SMARTPHONE::::::");
        } else {
            System.out.println("SIN CONEXION!!!!!");
            findViewById(R.id.text).setVisibility(View.VISIBLE);
        }


    }

    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            convertSSLCertificateToCertificate(error.getCertificate());
            System.out.println("======================== ERRORES ===========================");
            System.out.println(handler);
            System.out.println(error);
            System.out.println("============================================================");
            // Cancelling stops the load instead of proceeding, so a page with a certificate error
            // is not displayed.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Keep the WebView hidden until the first page has finished loading
            if (ShowOrHideWebViewInitialUse.equals("show")) {
                view.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            ShowOrHideWebViewInitialUse = "hide";
            spinner.setVisibility(View.GONE);
            findViewById(R.id.webView).setVisibility(View.VISIBLE);

        }
    }

    /**
     * Reads the encoded X.509 bytes that saveState stores in the bundle and parses them with the
     * standard factory; returns null when the bundle has no bytes or parsing throws.
     */
    public static Certificate convertSSLCertificateToCertificate(SslCertificate cert) {
        Bundle certBundle = SslCertificate.saveState(cert);
        byte[] bytes = certBundle.getByteArray("x509-certificate");
        if (bytes == null) {
            return null;
        }
        Certificate certificateX509 = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            certificateX509 = certificateFactory.generateCertificate(new ByteArrayInputStream(bytes));
        } catch (CertificateException e) {
            System.out.println("exception: " + e);
        }
        return certificateX509;
    }

    @Override
    public void onBackPressed() {
        // The null check covers the offline case, where the WebView was never assigned.
        if (ourWebSite != null && ourWebSite.canGoBack()) {
            ourWebSite.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
