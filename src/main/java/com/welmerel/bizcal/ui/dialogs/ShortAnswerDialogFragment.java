/*
 * Edits a short answer in the shared text dialog and, for an answer that already exists, adds a
 * delete action that closes the host activity with a delete result.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class ShortAnswerDialogFragment extends EditTextDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        // A text argument marks an existing answer; new answers get no menu, so they show no
        // delete item.
        if (getArguments().getString("text", null) != null) {
            // Its not a new Answer
            toolbar.inflateMenu(R.menu.dialog_calendaredit);
            if (Settings.Themecolor.getTheme(mActivity) == 2) {
                Util.colorizeDrawable(toolbar.getMenu().getItem(0).getIcon(), Color.BLACK);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.calendaredit_delete) {
            delete();
            // Consumes the event so the base class does not handle it as well.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void delete() {
        // The result intent carries only this action string to mark the RESULT_OK as a deletion.
        Intent data = new Intent("action_delete_shortanswer");
        ((DialogActivity)getActivity()).finish(Activity.RESULT_OK, data);
    }
}
