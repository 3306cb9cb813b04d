package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.View;

import com.charmingstars.map.R;

import java.util.Locale;

// This is an OnClickListener for English language option
class EnglishOptionListener implements View.OnClickListener {

    // language select listener
    final LanguageSelectListener listener;

    /**
     * The dialog that holds this option, dismissed after the language is applied.
     */
    final AlertDialog dialog;

    EnglishOptionListener(LanguageSelectListener listener, AlertDialog dialog) {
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
        // Locale.ENGLISH carries only the language, with no country part.
        listener.activity.applyLanguage(listener.activity.getString(R.string.name_language_en), Locale.ENGLISH);
        dialog.dismiss();
    }
}
