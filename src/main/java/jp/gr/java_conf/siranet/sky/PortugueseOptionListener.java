package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.View;

import com.charmingstars.map.R;

import java.util.Locale;

// This is an OnClickListener for Portuguese language option
class PortugueseOptionListener implements View.OnClickListener {

    // language select listener
    final LanguageSelectListener listener;

    /**
     * The dialog that holds this option, dismissed after the language is applied.
     */
    final AlertDialog dialog;

    PortugueseOptionListener(LanguageSelectListener listener, AlertDialog dialog) {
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
            // The switch is set from the stored setting, not a literal, so the two cannot
            // disagree.
            listener.toggle.setChecked(listener.activity.settings.isUseIauNames());
        }
        // Language code only, with no country part.
        listener.activity.applyLanguage(listener.activity.getString(R.string.name_language_pt), new Locale("pt"));
        dialog.dismiss();
    }
}
