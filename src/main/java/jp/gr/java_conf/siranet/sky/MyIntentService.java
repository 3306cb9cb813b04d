/*
 * Reads the bundled Star.txt asset on the service's worker thread and appends one SkyObject2 per
 * line to the star list of the catalog held by AppSettings. startLoad sends an intent with the
 * READ_STAR action, and onHandleIntent runs loadStars only for that action. Star names come from
 * string resources looked up by each line's key, in the settings' locale when that option is on.
 */
package jp.gr.java_conf.siranet.sky;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class MyIntentService extends IntentService
{
    /**
     * Fetched from the AppSettings singleton on each load, so the stars land in the catalog that
     * settings returns.
     */
    private AppSettings settings;
    private Catalog model;

    public MyIntentService() {
        super("MyIntentService");
    }

    private void loadStars() {
        settings = AppSettings.getInstance();
        model = settings.getCatalog();
        Context ecoContext;
        // With isEnableLanguage set, names resolve through a context in settings' locale. Otherwise
        // the service locale is used.
        if (settings.isEnableLanguage()) {
            Configuration configuration = new Configuration();
            // API 24 and later set the locale through setLocale; earlier versions write the locale
            // field directly.
            if (Build.VERSION.SDK_INT >= 24) {
                configuration.setLocale(settings.getLocale());
            } else {
                configuration.locale = settings.getLocale();
            }
            // The resulting context answers resource lookups with the chosen locale's strings, so
            // star names follow that language.
            ecoContext = this.createConfigurationContext(configuration);
        } else {
            ecoContext = this;
        }
        BufferedReader starReader = null;
        try {
            AssetManager assetManager = ecoContext.getResources().getAssets();
            // If the asset can't be opened, the stack trace is printed and nothing is added.
            InputStream starStream = assetManager.open("Star.txt");
            InputStreamReader streamReader = new InputStreamReader(starStream, "UTF-8");
            starReader = new BufferedReader(streamReader);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // 1行ずつ読み込み，エラー時は読み込みを中断する
        try {
            try {
                while (true) {
                    String[] data;
                    String str = starReader.readLine();

                    if (str != null) {
                        // Each line is tab-separated: field 0 is the key, fields 1 to 4 are parsed
                        // as doubles and field 5 as an int. A missing field or bad number throws
                        // and ends the whole load, but stars already added stay in the list.
                        data = str.split("\t");
                        // getIdentifier returns 0 when no string resource has that name, which
                        // gives an empty name. The second lookup prefixes the key, so key "X" is
                        // looked up as "IAU_X".
                        int identifier = ecoContext.getResources().getIdentifier(data[0], "string", ecoContext.getPackageName());
                        String nameI = "IAU_" + data[0];
                        int identifierI = ecoContext.getResources().getIdentifier(nameI, "string", ecoContext.getPackageName());
                        // Each run appends without clearing the list, so loading twice adds every
                        // star twice.
                        model.stars.add(new SkyObject2(data[0],
                                Double.valueOf(data[1]),
                                Double.valueOf(data[2]),
                                Double.valueOf(data[3]),
                                Double.valueOf(data[4]),
                                (identifier == 0) ? "" : ecoContext.getResources().getString(identifier),
                                (identifierI == 0) ? "" : ecoContext.getResources().getString(identifierI),
                                Integer.parseInt(data[5])));
                    } else {
                        break;
                    }
                }
            } finally {
                // Closed in finally, so the reader is released whether the loop reaches end of
                // file or throws.
                starReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts this service to load the star catalog. If the service is already
     * performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startLoad(Context context) {
        // IntentService queues intents and handles them one at a time on its worker thread.
        Intent intent = new Intent(context, MyIntentService.class);
        intent.setAction("jp.gr.java_conf.siranet.sky.action.READ_STAR");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored.
            if ("jp.gr.java_conf.siranet.sky.action.READ_STAR".equals(action)) {
                loadStars();
            }
        }
    }
}
