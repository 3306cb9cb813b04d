package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.View;

import com.charmingstars.map.R;

import java.util.Locale;

// This is an OnClickListener for Chinese language option
class ChineseOptionListener implements View.OnClickListener {

    // language select listener
    final LanguageSelectListener listener;

    /**
     * The dialog that holds this option, dismissed after the language is applied.
     */
    final AlertDialog dialog;

    ChineseOptionListener(LanguageSelectListener listener, AlertDialog dialog) {
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // turn off IAU names and go
        if (listener.activity.settings.isUseIauNames()) {
            // A chosen language and IAU names cannot both be on, so IAU names are turned off
            // before applying.
            listener.activity.settings.setUseIauNames(false);
            listener.toggle.setChecked(listener.activity.settings.isUseIauNames());
        }
        // The resource key says cn but the locale is the bare "zh" code, with no region.
        listener.activity.applyLanguage(listener.activity.getString(R.string.name_language_cn), new Locale("zh"));
        dialog.dismiss();
    }
}
