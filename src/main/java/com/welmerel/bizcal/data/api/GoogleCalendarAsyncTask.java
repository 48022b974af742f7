/*
 * Runs one create or delete request against the Google Calendar API in the background, showing a
 * progress dialog meanwhile. doInBackground gets a client from its own GoogleCalendarApi and then
 * creates or deletes. Any exception is returned rather than thrown, and onPostExecute reports it
 * through handleException. After a successful create, an observer watches the calendar provider
 * until the new calendar arrives by sync. It then saves the user's color under a key that includes
 * the color Google assigned, and stores ringtone and visibility. Success in either mode starts a
 * manual sync.
 */
package com.welmerel.bizcal.data.api;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.SyncUtil;
import com.dftsoft.fopz.app.R;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.CalendarListEntry;
import com.google.api.services.calendar.model.ColorDefinition;
import com.google.api.services.calendar.model.Colors;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.List;

public class GoogleCalendarAsyncTask extends AsyncTask<Void, Void, Exception> {

    /**
     * Weak so a finished activity can be collected; every use re-reads it, and only some paths
     * check it for null.
     */
    private WeakReference<Context> mContext;
    private ProgressDialog mProgress;
    private Calendar mService;
    private CalendarModel mCalendarModel;
    private OnRemoveTimeoutListener mOnRemoveTimeoutListener;
    /**
     * 1 creates and any other value deletes in doInBackground; only 1 and 2 get a dialog message.
     */
    private int mMode;
    /**
     * Set once the observer has handled the new calendar, so later provider changes are ignored.
     */
    private boolean mCalendarAlreadyUpdated;
    private Fragment mFragment;
    private GoogleCalendarApi mCalendarApi;
    /**
     * Color int from Google's palette entry for the colorId it assigned; part of the saved
     * preference key.
     */
    private int mBackgroundColorFromGoogleColorId;

    GoogleCalendarAsyncTask(Fragment fragment, Context context, CalendarModel calendarModel, int mode) {
        mFragment = fragment;
        mContext = new WeakReference<>(context);
        mCalendarModel = calendarModel;
        mMode = mode;
        // The fragment must be attached, since the dialog is built from its activity.
        mProgress = new ProgressDialog(mFragment.getActivity());

        if(mode == 1) {
            mProgress.setMessage(mContext.get().getString(R.string.creating_google_calendar));
        } else if(mode == 2) {
            mProgress.setMessage(mContext.get().getString(R.string.deleting_google_calendar));
        }

        // A separate API instance holds the token used here, so it can be cleared after a 401.
        mCalendarApi = new GoogleCalendarApi(context, fragment);
    }


    @Override
    protected void onPreExecute() {
        mProgress.show();
    }

    @Override
    protected Exception doInBackground(Void... params){
        try {

            // getService returns null for an empty account name; then no request is made and null
            // is returned.
            mService = mCalendarApi.getService(mContext.get(), mCalendarModel.getAccountName());

            if(mService != null) {
                if(mMode == 1) {
                    createCalendar();

                } else {
                    deleteCalendar();
                }
            }
        } catch(final Exception e) {

            if(e instanceof GoogleJsonResponseException) {
                // A 401 means the token was rejected. It is cleared from the cache and a new one
                // fetched, so the next attempt does not reuse it. The original error is still
                // returned unless the refresh itself fails.
                if(((GoogleJsonResponseException) e).getStatusCode() == 401) {
                    try {
                        GoogleAuthUtil.clearToken(mContext.get(), mCalendarApi.getToken());
                        mService = mCalendarApi.getService(mContext.get(), mCalendarModel.getAccountName());
                    } catch(GoogleAuthException | IOException ioe){
                        LogUtil.logException(ioe);
                        return ioe;
                    }
                    return e;
                } else {
                    return e;
                }
            } else {
                return e;
            }
        }
        // null tells onPostExecute the request succeeded.
        return null;
    }

    @Override
    protected void onPostExecute(Exception exception) {
        if(mProgress != null) {
            mProgress.dismiss();
        }

        if(exception == null) {

            if(mMode == 1) {

                // Stops the 60-second timeout toast now that the calendar exists.
                if(mOnRemoveTimeoutListener != null) {
                    mOnRemoveTimeoutListener.onRemoveTimeout();
                }

                // Reset so the observer handles the first matching provider change.
                mCalendarAlreadyUpdated = false;

                // Watches the Calendars URI and its descendants; without calendar permission no
                // observer is registered and the color is never saved.
                if(PermissionGroupHelper.hasCalendarPermission(mContext.get())) {
                    mContext.get().getContentResolver()
                            .registerContentObserver(CalendarContract.Calendars.CONTENT_URI, true, mObserver);
                }
                Toast.makeText(mContext.get(), R.string.starting_calendar_sync, Toast.LENGTH_LONG).show();
            } else if(mMode == 2) {
                Toast.makeText(mContext.get(), R.string.starting_sync, Toast.LENGTH_LONG).show();
            }

            // Pulls the server change into the device's calendar provider, which is what fires the
            // observer.
            SyncUtil.startManualSync(false);
        } else {
            handleException(exception);
        }
    }

    private void handleException(final Exception e) {
        if(mOnRemoveTimeoutListener != null) {
            mOnRemoveTimeoutListener.onRemoveTimeout();
        }

        if(e != null) {

            // Request codes for the consent screen: 15 after a failed create, 16 after a failed
            // delete, so the fragment can tell which action to run again.
            final int resultCode = (mMode == 1) ? 15 : 16;

            // The exception carries an intent for the account consent screen; its result goes to
            // the fragment's onActivityResult.
            if(e instanceof UserRecoverableAuthException && mFragment != null) {
                mFragment.startActivityForResult(((UserRecoverableAuthException) e).getIntent(),
                        resultCode);
            } else if(e instanceof UnknownHostException && mContext.get() != null) {
                Toast.makeText(mContext.get(), R.string.connect_to_create_calendar, Toast.LENGTH_LONG)
                        .show();
            } else {
                if(mContext.get() != null) {
                    Toast.makeText(mContext.get(), R.string.request_failed, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    ProgressDialog getProgressDialog() {
        return mProgress;
    }

    private void createCalendar() throws IOException {

        com.google.api.services.calendar.model.Calendar createCalendar = new com.google.api.services.calendar.model.Calendar();
        createCalendar.setSummary(mCalendarModel.getName());
        createCalendar.setTimeZone(mCalendarModel.getTimeZone());

        // Google returns the inserted calendar with its new id, which the next two requests need.
        com.google.api.services.calendar.model.Calendar createdCalendar = mService.calendars().insert(createCalendar).execute();

        // first get the default color for the new calendar
        CalendarListEntry calendarListEntry = mService.calendarList()
                .get(createdCalendar.getId()).execute();

        // Masks off alpha and formats six hex digits, for example 0xFF3366CC becomes #3366CC.
        calendarListEntry.setBackgroundColor(String.format("#%06X", (0xFFFFFF & mCalendarModel.getOriginalColor())));
        calendarListEntry.setSelected(true);

        // colorRgbFormat(true) makes the server apply the hex background; the returned entry also
        // carries a colorId from Google's palette.
        CalendarListEntry updatedCalendarListEntry = mService.calendarList()
                .patch(calendarListEntry.getId(), calendarListEntry).setColorRgbFormat(true).execute();

        // The palette lookup turns that colorId back into a hex background, parsed into an int for
        // the observer's key.
        Colors colors = mService.colors().get().execute();
        ColorDefinition colorDefinition = colors.getCalendar().get(updatedCalendarListEntry.getColorId());

        mBackgroundColorFromGoogleColorId = Color.parseColor(colorDefinition.getBackground());
    }

    private void deleteCalendar() throws IOException {
        // Owners delete the calendar itself; lower access only removes it from the user's calendar
        // list. The owner account string is passed as the calendar id.
        if(mCalendarModel.getAccessLevel() >= CalendarContract.Calendars.CAL_ACCESS_OWNER) {
            mService.calendars().delete(mCalendarModel.getOwnerAccount()).execute();
        } else {
            mService.calendarList().delete(mCalendarModel.getOwnerAccount()).execute();
        }
    }

    /**
     * Must be set before execute for the timeout to be cleared.
     */
    void setOnRemoveTimeoutListener(OnRemoveTimeoutListener listener) {
        mOnRemoveTimeoutListener = listener;
    }

    public interface OnRemoveTimeoutListener {
        void onRemoveTimeout();
    }

    // Once the new calendar shows up in the calendar provider, remember the user's selected color
    // for the color Google assigned to it
    private ContentObserver mObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        // Older platform entry point; forwards with a null Uri so both paths share one handler.
        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @SuppressLint("ObsoleteSdkInt")
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Already handled; changes from later syncs are ignored.
            if(mCalendarAlreadyUpdated) {
                return;
            }

            if(mContext.get() != null && mCalendarModel != null) {

                // A null Uri is accepted; a Uri outside the calendar provider is skipped.
                if(uri != null && !uri.toString().startsWith(CalendarContract.CONTENT_URI.toString())) {
                    return;
                }

                // Reloads calendars from the provider; the first with the same account name and
                // display name is taken as the new calendar.
                List<CalendarModel> calendarList = CalendarLoaderHelper.loadCalendarsList(mContext.get(),
                        false, true, false, true);

                for(CalendarModel model : calendarList) {
                    if(model.getAccountName().equals(mCalendarModel.getAccountName()) &&
                            model.getName().equals(mCalendarModel.getName())) {

                        // Key joins id, account name and the Google color int as text; id 5,
                        // account acct and color -16776961 give 5acct-16776961. The value is the
                        // user's original color.
                        mContext.get().getSharedPreferences("Color", Context.MODE_PRIVATE).edit()
                                .putInt(model.getId() + model.getAccountName() + mBackgroundColorFromGoogleColorId,
                                        mCalendarModel.getOriginalColor()).apply();

                        // Unregistered only with permission, mirroring how it was registered.
                        if(PermissionGroupHelper.hasCalendarPermission(mContext.get())) {
                            mContext.get().getContentResolver().unregisterContentObserver(this);
                        }
                        mCalendarAlreadyUpdated = true;

                        // Copies the ringtone and forces visibility onto the provider's model,
                        // then saves it.
                        model.setRingtoneUri(mCalendarModel.getRingtoneUri(mContext.get()));
                        model.setVisible(true); // always show the calendar
                        model.save(mContext.get());

                        break;
                    }
                }
            } else {
                // Context gone or no model: stop observing.
                if(mContext.get() != null &&
                        PermissionGroupHelper.hasCalendarPermission(mContext.get())) {
                    mContext.get().getContentResolver().unregisterContentObserver(this);
                }
            }
        }
    };

}
