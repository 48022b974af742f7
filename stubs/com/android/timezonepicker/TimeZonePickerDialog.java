/*
 * Stands in for com.android.timezonepicker.TimeZonePickerDialog of the AOSP time zone picker
 * library, which no registry serves: a dialog (framework fragment) listing the device's time
 * zones by their current offset, e.g. "GMT+01:00 Europe/Berlin". A tap reports the zone to the
 * OnTimeZoneSetListener and closes the dialog.
 */
package com.android.timezonepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZonePickerDialog extends DialogFragment {

    public interface OnTimeZoneSetListener {
        void onTimeZoneSet(TimeZoneInfo tzi);
    }

    private OnTimeZoneSetListener mTimeZoneSetListener;

    public TimeZonePickerDialog() {
    }

    /** Set again after the dialog is recreated, e.g. on rotation. */
    public void setOnTimeZoneSetListener(OnTimeZoneSetListener listener) {
        mTimeZoneSetListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final long now = System.currentTimeMillis();
        final List<TimeZone> zones = new ArrayList<>();
        for (String id : TimeZone.getAvailableIDs()) {
            // region zones only, not aliases such as "EST" or "Etc/GMT+1"
            if (id.indexOf('/') > 0 && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
                zones.add(TimeZone.getTimeZone(id));
            }
        }
        Collections.sort(zones, new Comparator<TimeZone>() {
            @Override
            public int compare(TimeZone a, TimeZone b) {
                int byOffset = Integer.compare(a.getOffset(now), b.getOffset(now));
                return byOffset != 0 ? byOffset : a.getID().compareTo(b.getID());
            }
        });
        String[] labels = new String[zones.size()];
        for (int i = 0; i < labels.length; i++) {
            int minutes = zones.get(i).getOffset(now) / 60000;
            labels[i] = String.format(Locale.getDefault(), "GMT%c%02d:%02d %s", minutes < 0 ? '-' : '+',
                    Math.abs(minutes) / 60, Math.abs(minutes) % 60, zones.get(i).getID().replace('_', ' '));
        }
        return new AlertDialog.Builder(getActivity())
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mTimeZoneSetListener != null) {
                            mTimeZoneSetListener.onTimeZoneSet(new TimeZoneInfo(zones.get(which).getID()));
                        }
                        dismiss();
                    }
                })
                .create();
    }
}
