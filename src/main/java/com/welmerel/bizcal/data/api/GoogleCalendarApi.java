/*
 * Starts creation and deletion of Google calendars on background tasks, and builds the
 * authenticated Calendar client those tasks use. Each save or delete checks that the model belongs
 * to a Google account. It keeps the model in mCalendarModel so the no-argument overloads can run
 * again with it. It then runs a GoogleCalendarAsyncTask in mode 1 (create) or mode 2 (delete).
 * Creation also arms a 60-second timer; the task clears it through its listener, and if it fires
 * first the progress dialog closes while the task keeps running. getService fetches an OAuth token
 * and keeps it so getToken can hand it back for clearing.
 */
package com.welmerel.bizcal.data.api;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.dftsoft.fopz.app.R;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.calendar.Calendar;

import java.io.IOException;

public class GoogleCalendarApi {

    private Context mContext;
    private Fragment mFragment;
    /**
     * Most recent create task; the timeout runnable reads its status and its progress dialog when
     * it fires.
     */
    private GoogleCalendarAsyncTask mCalendarTask;
    private CalendarModel mCalendarModel;
    /**
     * Token from the last getService call on this instance; null until then.
     */
    private String mToken;
    /**
     * Replaced by each prepareTimeoutTask call; the task's listener removes every pending callback
     * on it.
     */
    private Handler mTimeoutHandler;

    public GoogleCalendarApi(Context context, Fragment fragment) {
        mContext = context;
        mFragment = fragment;
    }


    public void saveCalendar(CalendarModel calendarModel) {
        if(calendarModel != null) {
            // A non-Google model is logged and reported with a toast instead of throwing as the
            // other entry points do; nothing is stored or started.
            if(!calendarModel.getAccountType().equals(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
                BizCalApplication.logNonFatalException(
                        new IllegalStateException("trying to save Google calendar with account type " + calendarModel.getAccountType()),
                        mContext);
                Toast.makeText(mContext, R.string.error, Toast.LENGTH_SHORT).show();
                return;
            }
            // Stored before the task starts so saveCalendar() and deleteCalendar() without
            // arguments can reuse it.
            mCalendarModel = calendarModel;
            // Armed before the task is built; the runnable only reads mCalendarTask when it fires
            // 60 seconds later.
            prepareTimeoutTask();

            mCalendarTask = new GoogleCalendarAsyncTask(mFragment, mContext, mCalendarModel, 1);
            // The task calls this when it finishes, so the pending timeout runnable never shows
            // its toast.
            mCalendarTask.setOnRemoveTimeoutListener(new GoogleCalendarAsyncTask.OnRemoveTimeoutListener() {
                @Override
                public void onRemoveTimeout() {
                    if(mTimeoutHandler != null) {
                        mTimeoutHandler.removeCallbacksAndMessages(null);
                    }
                }
            });
            mCalendarTask.execute();
        }

    }

    /**
     * Runs creation again with the model kept from an earlier call; does nothing if none was
     * stored.
     */
    public void saveCalendar() {
        if(mCalendarModel != null) {
            if(!mCalendarModel.getAccountType().equals(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
                throw new IllegalStateException("should never be called for non google type calendars");
            }

            prepareTimeoutTask();

            mCalendarTask = new GoogleCalendarAsyncTask(mFragment, mContext, mCalendarModel, 1);
            mCalendarTask.setOnRemoveTimeoutListener(new GoogleCalendarAsyncTask.OnRemoveTimeoutListener() {
                @Override
                public void onRemoveTimeout() {
                    if(mTimeoutHandler != null) {
                        mTimeoutHandler.removeCallbacksAndMessages(null);
                    }
                }
            });
            mCalendarTask.execute();
        }
    }

    public void deleteCalendar(CalendarModel calendarModel) {
        if(calendarModel != null) {
            if(!calendarModel.getAccountType().equals(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
                throw new IllegalStateException("should never be called for non google type calendars");
            }

            mCalendarModel = calendarModel;

            // Without an account name no token can be requested, so nothing starts. Deletion arms
            // no timeout.
            if(!TextUtils.isEmpty(mCalendarModel.getAccountName())) {
                new GoogleCalendarAsyncTask(mFragment, mContext, mCalendarModel, 2).execute();
            }
        }
    }

    public void deleteCalendar() {
        if(mCalendarModel != null) {
            if(!mCalendarModel.getAccountType().equals(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
                throw new IllegalStateException("should never be called for non google type calendars");
            }

            if(!TextUtils.isEmpty(mCalendarModel.getAccountName())) {
                new GoogleCalendarAsyncTask(mFragment, mContext, mCalendarModel, 2).execute();
            }
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one, normally the main thread.
     */
    private void prepareTimeoutTask() {
        // check after 60 seconds if creating is still running and prevent infinite waiting
        mTimeoutHandler = new Handler();
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Only acts while the task is still running; the task is not cancelled, only its
                // dialog is closed.
                if(mCalendarTask != null && mCalendarTask.getStatus() == AsyncTask.Status.RUNNING) {
                    if(mContext != null) {
                        Toast.makeText(mContext, R.string.no_answer_keep_trying, Toast.LENGTH_LONG).show();
                    }

                    if(mCalendarTask.getProgressDialog() != null) {
                        mCalendarTask.getProgressDialog().dismiss();
                    }
                }
            }
        }, 60000);
    }


    /**
     * Blocking auth and network work, so it runs from the task's doInBackground. Returns null when
     * the context is null or the account name is empty.
     */
    public Calendar getService(final Context context, String accountName) throws IOException, GoogleAuthException {
        Calendar service = null;

        if(context != null && !TextUtils.isEmpty(accountName)) {
            // Requests the calendar scope for the named Google account; a
            // UserRecoverableAuthException here means the user must first grant consent.
            mToken = GoogleAuthUtil.getToken(
                    context,
                    new Account(accountName, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE),
                    "oauth2:https://www.googleapis.com/auth/calendar");


            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            GsonFactory jsonFactory = GsonFactory.getDefaultInstance();

            GoogleCredential credential = new GoogleCredential();
            // Only an access token is set, so the credential cannot refresh itself; an expired
            // token comes back as a 401, which the task handles.
            credential.setAccessToken(mToken);

            com.google.api.services.calendar.Calendar.Builder builder = new com.google.api.services.calendar.Calendar.Builder(transport, jsonFactory, credential);
            builder.setApplicationName("com.welmerel.bizcal.huawei/2.34.2");
            builder.setRootUrl(ServerBase.url(Calendar.DEFAULT_ROOT_URL));
            service = builder.build();
        }

        return service;
    }

    /**
     * Token from the last getService call, used by the task to clear a rejected token.
     */
    public String getToken() {
        return mToken;
    }
}
