/*
 * Loads stars the same way as the plain intent service, but the work is scheduled through
 * JobIntentService. enqueueLoad queues work under job id 1000, and onHandleWork runs loadStars for
 * every intent regardless of its action. Each line of Star.txt becomes a SkyObject2 appended to
 * the catalog from the settings, with names resolved from string resources.
 */
package jp.gr.java_conf.siranet.sky;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;

import androidx.core.app.JobIntentService;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MyJobIntentService extends JobIntentService
{
    private AppSettings settings;
    private Catalog model;

    static void enqueueLoad(Context context, Intent intent) {
        // Every call passes the same fixed job id, which JobIntentService expects to stay
        // consistent for one service class.
        JobIntentService.enqueueWork(context, MyJobIntentService.class, 1000, intent);
    }

    private void loadStars() {
        settings = AppSettings.getInstance();
        model = settings.getCatalog();
        Context ecoContext;
        // With isEnableLanguage set, star names resolve in settings' locale. Otherwise the service
        // locale is used.
        if (settings.isEnableLanguage()) {
            Configuration configuration = new Configuration();
            if (Build.VERSION.SDK_INT >= 24) {
                configuration.setLocale(settings.getLocale());
            } else {
                configuration.locale = settings.getLocale();
            }
            // A context built with only the settings' locale makes the later string lookups return
            // names in that language.
            ecoContext = this.createConfigurationContext(configuration);
        } else {
            ecoContext = this;
        }
        BufferedReader starReader = null;
        try {
            AssetManager assetManager = ecoContext.getResources().getAssets();
            InputStream starStream = assetManager.open("Star.txt");
            InputStreamReader streamReader = new InputStreamReader(starStream, "UTF-8");
            starReader = new BufferedReader(streamReader);
        } catch (Exception e) {
            // If the asset can't be opened, nothing is added to the list.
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
                        // Fields are the key, four doubles and one int. A malformed line stops
                        // reading at that point, and stars added before it remain in the list.
                        data = str.split("\t");
                        // An identifier of 0 means no such string resource exists and yields an
                        // empty name. The IAU lookup adds the "IAU_" prefix to the key.
                        int identifier = ecoContext.getResources().getIdentifier(data[0], "string", ecoContext.getPackageName());
                        String nameI = "IAU_" + data[0];
                        int identifierI = ecoContext.getResources().getIdentifier(nameI, "string", ecoContext.getPackageName());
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
                // The reader is closed whether the loop reaches end of file or throws.
                starReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The intent is not inspected, so every enqueued item runs a full load that appends to the
        // same list again.
        loadStars();
    }
}
