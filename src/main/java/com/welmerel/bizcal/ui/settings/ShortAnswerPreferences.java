/*
 * Lets the user manage a list of short answer texts. The texts are read from SettingsHelper into a
 * sorted, duplicate-free set, and each becomes a preference whose key and summary are the text
 * itself. Creating and editing happen in ShortAnswerDialogFragment, opened through DialogActivity.
 * onActivityResult tells create from edit by request code, applies the result to both the set and
 * the screen, and writes the whole set back.
 */
package com.welmerel.bizcal.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ShortAnswerDialogFragment;
import com.dftsoft.fopz.app.R;

import java.util.TreeSet;

public class ShortAnswerPreferences extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    /**
     * Kept below 10000 so it never collides with edit request codes, which start at 10000.
     */
    private static final int REQUESTCODE_REQUEST_CREATE_SHORTANSWER = 99;
    /**
     * Sorted, duplicate-free copy of the stored answers; every change writes the whole set back.
     */
    private TreeSet<String> mShortAnswers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built in code because its entries depend on the stored answers.
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getActivity());
        screen.setTitle(R.string.pref_detail_shortanswers);

        mShortAnswers = SettingsHelper.Detail.getShortAnswers(getActivity());
        for (String mShortAnswer : mShortAnswers) {
            Preference preference = new Preference(getActivity());
            preference.setKey(mShortAnswer);
            preference.setSummary(mShortAnswer);
            preference.setOnPreferenceClickListener(this);
            screen.addPreference(preference);
        }
        setPreferenceScreen(screen);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // The dialog is prefilled with the answer, and the key is passed as the tag. The request
        // code is the order plus 10000, so order 2 gives 10002, which onActivityResult routes to
        // the edit branch.
        Bundle args = ShortAnswerDialogFragment.createBundle(getString(R.string.edit_short_answer), preference.getSummary().toString());
        DialogActivity.open(this, preference.getOrder() + 10000, ShortAnswerDialogFragment.class, args, preference.getKey());
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUESTCODE_REQUEST_CREATE_SHORTANSWER) {
            if (resultCode == Activity.RESULT_OK) {
                String text = data.getStringExtra("text");
                // An answer already in the set is ignored, so no duplicate preference is added and
                // nothing is saved.
                if (!mShortAnswers.add(text)) {
                    return;
                }
                SettingsHelper.Detail.setShortAnswers(getActivity(), mShortAnswers);

                Preference preference = new Preference(getActivity());
                preference.setKey(text);
                preference.setSummary(text);
                preference.setOnPreferenceClickListener(this);
                getPreferenceScreen().addPreference(preference);
            }
        } else if (requestCode >= 10000) {
            if (resultCode == Activity.RESULT_OK) {
                String action = data.getAction();
                // The original text identifies the edited entry, because each preference's key is
                // its text.
                String untouched = data.getStringExtra("untouched_value_1");

                Preference preference = getPreferenceScreen().findPreference(untouched);
                // Delete removes the entry from the screen and the set. Otherwise the entry is
                // renamed in place: the key and summary take the new text, and the set swaps the
                // old text for the new.
                if (action != null && action.equals("action_delete_shortanswer")) {
                    getPreferenceScreen().removePreference(preference);
                    mShortAnswers.remove(untouched);
                    SettingsHelper.Detail.setShortAnswers(getActivity(), mShortAnswers);
                } else {
                    String text = data.getStringExtra("text");
                    preference.setKey(text);
                    preference.setSummary(text);
                    mShortAnswers.remove(untouched);
                    mShortAnswers.add(text);
                    SettingsHelper.Detail.setShortAnswers(getActivity(), mShortAnswers);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The menu always shows, since onCreate requests it unconditionally; its create item opens the
     * dialog with no prefilled text.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.preferences_shortanswers, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.shortanswers_create) {
            DialogActivity.open(this, REQUESTCODE_REQUEST_CREATE_SHORTANSWER, ShortAnswerDialogFragment.class, ShortAnswerDialogFragment.createBundle(getString(R.string.create_short_answer), null));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
