/*
 * Rechecks the pro status off the main thread, polling ProUtil briefly in case it is not known
 * yet, and hands the result to a listener on the main thread. The listener must be set before
 * execute for the result to reach anyone.
 */
package com.welmerel.bizcal.ui.permission;

import android.app.Activity;
import android.os.AsyncTask;

import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;

import java.lang.ref.WeakReference;

public class ProStatusAsyncTask extends AsyncTask<Void, Void, Boolean> {

  /**
   * Weak, so a pending task does not keep a finished activity alive; get() may return null, and
   * that value is passed straight to ProUtil.
   */
  private WeakReference<Activity> mActivityReference;
  private OnTaskCompletedListener mOnTaskCompletedListener;

  public ProStatusAsyncTask(Activity activity) {
    mActivityReference = new WeakReference<>(activity);
  }

  @Override
  protected Boolean doInBackground(Void[] params) {
    boolean isPro = false;
    // Example: if the status turns pro on the third poll, the task returns true after about 300
    // ms; if it never does, it returns false after five polls, about 500 ms.
    int i = 0;
    // polls the pro status up to five times, 100 ms apart
    while (i<5 && !isPro) {
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        LogUtil.logException(e);
        // An interrupted sleep ends the check and reports the user as not pro.
        return false;
      }
      isPro = ProUtil.isFeatureEnabled(mActivityReference.get(), mActivityReference.get(), 7);
      i++;
    }
    return isPro;
  }

  @Override
  protected void onPostExecute(Boolean isPro) {
    super.onPostExecute(isPro);
    // With no listener set, the result is dropped.
    if (mOnTaskCompletedListener != null) {
      mOnTaskCompletedListener.onTaskCompleted(isPro);
    }
  }

  public void setOnTaskCompletedListener (OnTaskCompletedListener onTaskCompletedListener) {
    this.mOnTaskCompletedListener = onTaskCompletedListener;
  }

  public interface OnTaskCompletedListener {
    void onTaskCompleted(boolean isPro);
  }
}
