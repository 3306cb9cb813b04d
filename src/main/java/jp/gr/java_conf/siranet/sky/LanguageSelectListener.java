/*
 * Shows a language-picker dialog on click and hooks each language row of the inflated layout to
 * its own option listener. Each option listener receives this object and the shown dialog, and
 * reaches the activity's settings and the IAU names switch through the two fields here. A row
 * click turns IAU names off if they are on, syncs the switch, applies the language through the
 * activity, then closes the dialog. Every click builds a new dialog and a new set of listeners.
 */
package jp.gr.java_conf.siranet.sky;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.charmingstars.map.R;

/**
 * Listener for the language select button. Shows a dialog with one option per language.
 */
class LanguageSelectListener implements View.OnClickListener {

    /**
     * Shared with every option listener, which reads its settings and calls its applyLanguage.
     */
    final PlaceActivity activity;

    // switch for IAU names
    final Switch toggle;

    /**
     * The switch passed in is the IAU names switch, which the option listeners uncheck when a
     * chosen language turns IAU names off.
     */
    LanguageSelectListener(PlaceActivity activity, Switch s) {
        this.activity = activity;
        this.toggle = s;
    }

    @Override
    public void onClick(View v) {
        // instantiate custom dialog
        LayoutInflater li = LayoutInflater.from(activity);
        // The null parent is fine here because the dialog supplies the container. If the layout
        // lacks any id looked up below, findViewById returns null and the following
        // setOnClickListener throws.
        View view = li.inflate(R.layout.select_language_layout, null);
        // use building class for alert dialog settings
        AlertDialog dialog = new AlertDialog.Builder(activity).setView(view).show();
        // language click listeners
        LinearLayout language = view.findViewById(R.id.Layout_ja);
        // The dialog is already showing before the rows are wired. Each listener keeps it so that
        // it can dismiss it after applying a language.
        language.setOnClickListener(new JapaneseOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_de);
        language.setOnClickListener(new GermanOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_ru);
        language.setOnClickListener(new RussianOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_fr);
        language.setOnClickListener(new FrenchOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_it);
        language.setOnClickListener(new ItalianOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_es);
        language.setOnClickListener(new SpanishOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_en);
        language.setOnClickListener(new EnglishOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_ko);
        language.setOnClickListener(new KoreanOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_tw);
        language.setOnClickListener(new TaiwaneseOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_pt);
        language.setOnClickListener(new PortugueseOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_ar);
        language.setOnClickListener(new ArabicOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_tr);
        language.setOnClickListener(new TurkishOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_th);
        language.setOnClickListener(new ThaiOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_fa);
        language.setOnClickListener(new PersianOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_cn);
        language.setOnClickListener(new ChineseOptionListener(this, dialog));
        language = view.findViewById(R.id.Layout_id);
        // Sixteen rows are wired. Their order does not matter, since each row gets its own
        // listener.
        language.setOnClickListener(new IndonesianOptionListener(this, dialog));
    }
}
