/*
 * Static helpers shared by the activities. They cover time and density conversions, adaptive
 * banner sizing, ad unit choice, package label and version lookups, locale reading, a connectivity
 * probe, a wrap-around time-range test and colour lookup. They also build an HTTP client that, on
 * older platforms, adds an embedded root certificate to the system CAs. Nothing is held between
 * calls. The TLS path runs from createHttpClient into createTrustManagerFactory.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.charmingstars.map.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Utils {

    static {
        Collections.unmodifiableSet(new HashSet<String>());
    }

    /**
     * Integer division truncates. For example, 150000 ms gives 2 and 119999 ms gives 1. If later
     * precedes earlier, the result is negative.
     */
    public static int minutesBetween(long earlier, long later) {
        return (int) ((later - earlier) / (60 * 1000));
    }

    public static float dpToPx(float dp, Context context) {
        // For example, at density 2.0, 16 dp becomes 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts the full screen width to dp and asks the ads library for an anchored adaptive
     * banner of that width in the current orientation.
     */
    public static com.google.android.gms.ads.AdSize getAdSize(Context context) {
        // Determine the screen width to use for the ad width.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display;
        // On R and above the display comes from the context itself, so the caller should pass an
        // activity, as WebViewActivity does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = context.getDisplay();
        } else {
            display = windowManager.getDefaultDisplay();
        }

        DisplayMetrics outMetrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display.getRealMetrics(outMetrics);
        } else {
            display.getMetrics(outMetrics);
        }

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // For example, 1080 px at density 2.75 gives 392.7, truncated to 392 dp.
        int adWidth = (int) (adWidthPixels / density);
        return com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    /**
     * In developer mode the test unit id from resources is returned; otherwise adUnitId is used
     * directly as the ad unit id.
     */
    public static String resolveAdUnitId(Context context, String adUnitId, boolean developer) {
        if (developer) {
            Log.log("getAdUnitId " + context.getString(R.string.developer_ad_unit_id));
            return context.getString(R.string.developer_ad_unit_id);
        } else {
            Log.log("getAdUnitId " + adUnitId);
            return adUnitId;
        }
    }

    public static String getAppName(Context context) {
        PackageManager pm = context.getPackageManager();
        // Stays empty if the package lookup fails.
        String appName = "";
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            appName = (String) pm.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appName;
    }

    public static float getDpiScale(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales relative to 300 dpi. For example, a 420 dpi screen gives 1.4.
        return (float) metrics.densityDpi / 300.0F;
    }


    /**
     * Builds an HTTP client. On API 25 and below the client also trusts the bundled
     * root certificate in addition to the system CAs.
     *
     * @return okhttp3.OkHttpClient
     */

    public static okhttp3.OkHttpClient createHttpClient() {
        final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

        // Newer platforms use OkHttp's default trust setup unchanged.
        if (Build.VERSION.SDK_INT <= 25) {
            try {
                TrustManagerFactory trustManagerFactory = createTrustManagerFactory();

                final SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                // The trust manager passed here is the same one the SSL context was initialised
                // with, so OkHttp checks certificates the same way the sockets do.
                builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return builder.build();
    }

    public static Locale getLocale(Context context) {
        Locale locale;
        // On N and above, this takes the first entry of the user's preferred locale list.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = context.getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = context.getResources().getConfiguration().locale;
        }
        return locale;
    }

    public static TrustManagerFactory createTrustManagerFactory() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        /*
         * Trusts the bundled root certificate together with all CAs of the system key store.
         */

        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

        final Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream((
                "-----BEGIN CERTIFICATE-----\n" +
                        "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw\n" +
                        "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh\n" +
                        "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4\n" +
                        "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu\n" +
                        "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY\n" +
                        "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc\n" +
                        "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+\n" +
                        "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U\n" +
                        "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW\n" +
                        "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH\n" +
                        "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC\n" +
                        "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv\n" +
                        "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn\n" +
                        "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn\n" +
                        "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw\n" +
                        "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI\n" +
                        "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV\n" +
                        "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq\n" +
                        "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL\n" +
                        "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ\n" +
                        "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK\n" +
                        "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5\n" +
                        "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur\n" +
                        "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC\n" +
                        "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc\n" +
                        "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq\n" +
                        "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA\n" +
                        "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d\n" +
                        "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc=\n" +
                        "-----END CERTIFICATE-----").getBytes(StandardCharsets.UTF_8)));

        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initialises an empty store so entries can be added.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("isrg_root", certificate);

        // Add X509 from System Key Store
        TrustManagerFactory defaultTrustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the platform's default CA store.
        defaultTrustManagerFactory.init((KeyStore) null);

        // System certificates are stored under the aliases "0", "1" and so on, which do not clash
        // with the bundled entry's alias.
        int index = 0;
        for (X509Certificate x509Certificate : ((X509TrustManager) defaultTrustManagerFactory.getTrustManagers()[0]).getAcceptedIssuers()) {
            keyStore.setCertificateEntry(Integer.toString(index), x509Certificate);
            index++;
        }

        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The returned factory trusts the union of the bundled certificate and the system CAs.
        trustManagerFactory.init(keyStore);
        return trustManagerFactory;
    }

    public static int getVersionCode(Context context) {
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // noinspection deprecation
                versionCode = packageInfo.versionCode;
            } else {
                // The long value is cast to int, which keeps only its low 32 bits.
                versionCode = (int) packageInfo.getLongVersionCode();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    public static String getVersionName(Context context) {
        // Stays empty if the package lookup fails.
        String versionName = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // noinspection deprecation
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Returns true only if opening the connection and reading its content both succeed. Any
     * exception gives false. This is blocking network I/O. On Android's main thread the network
     * check throws, which also ends in false.
     */
    public static boolean isOnline() {
        boolean result = true;
        URL url;
        HttpURLConnection connection;
        Object object;
        try {
            url = new URL("https://www.google.com");
            connection = (HttpURLConnection) url.openConnection();
            object = connection.getContent();
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Checks if the time is in between the given range, on a 24 hour rolling period
     *
     * @return boolean
     */
    public static boolean isTimeInRange(final Date now, final Date start, final Date end) {
        // Both bounds are exclusive. For a wrapping range with start 22:00 and end 06:00, 23:00
        // and 03:00 are inside and 12:00 is outside. If start equals end, every other instant
        // counts as inside. Dates are compared as full instants, so callers should give them a
        // common day.
        if (start.before(end)) {
            if (now.after(start) && now.before(end)) {
                return true;
            }
        } else {
            if (now.after(start) || now.before(end)) {
                return true;
            }
        }
        return false;
    }

    public static int getColorCompat(Context context, int id) {
        // From M on, ContextCompat resolves the colour. Older platforms use the Resources call
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return androidx.core.content.ContextCompat.getColor(context, id);
        } else {
            //noinspection deprecation
            return context.getResources().getColor(id);
        }
    }
}
