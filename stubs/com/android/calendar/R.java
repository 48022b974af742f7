/*
 * Stands in for com.android.calendar.R, the resource class of the AOSP calendar library pieces
 * (recurrence, date/time and time zone pickers) the app used. Those resources are merged into the
 * app's own, so every name here is the app's resource of the same name.
 */
package com.android.calendar;

public final class R {

    private R() {
    }

    public static final class string {
        public static final int today = com.dftsoft.fopz.app.R.string.today;
        public static final int tomorrow = com.dftsoft.fopz.app.R.string.tomorrow;
        public static final int loading = com.dftsoft.fopz.app.R.string.loading;
        public static final int search = com.dftsoft.fopz.app.R.string.search;
        public static final int accounts = com.dftsoft.fopz.app.R.string.accounts;

        private string() {
        }
    }

    public static final class id {
        public static final int text = com.dftsoft.fopz.app.R.id.text;
        public static final int checkbox = com.dftsoft.fopz.app.R.id.checkbox;
        public static final int action_mode_close_button = com.dftsoft.fopz.app.R.id.action_mode_close_button;

        private id() {
        }
    }
}
