/*
 * Builds an OkHttpClient that trusts only the bundled raw certificate and accepts only the host
 * named by the domainName string. The same socket factory and hostname verifier also become
 * process-wide HttpsURLConnection defaults, which changes behaviour for every such connection in
 * the app.
 */
package cu.pyxel.dtaxidriver.communication;

import android.content.Context;

import cu.pyxel.dtaxidriver.R;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class SslOkHttpClient {

    public static OkHttpClient getSslOkHttpClient(final Context context) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getResources().openRawResource(R.raw.applicationcert);
            Certificate ca = cf.generateCertificate(caInput);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            caInput.close();

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty keystore, required before setCertificateEntry;
            // the bundled certificate becomes its single trust anchor.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, tmf.getTrustManagers(), null);

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Exact, case-sensitive match, so a subdomain or a differently cased name is
                    // rejected.
                    return hostname.equals(context.getString(R.string.domainName));
                }
            };

            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // The cast requires the factory's first trust manager to be an X509TrustManager.
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]);
            builder.hostnameVerifier(hostnameVerifier);

            return builder.build();
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers get no client rather than a partly
            // configured one.
            throw new RuntimeException(e);
        }
    }

}
