/*
 * Runs an AsyncLoader's load step on a cached background thread pool and hands each result back to
 * the main thread. On the main thread the same loader's showData receives the result, and then the
 * registered DetailViewChangeListener, if it is still reachable, is told the view changed. One
 * lazily created instance is shared process-wide. The static shutdown drops that instance, and the
 * next getInstance builds a fresh one.
 */
package com.welmerel.bizcal.ui.content.detailfragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DetailManager {
    private static volatile DetailManager mInstance;
    private ExecutorService mThreadPool = Executors.newCachedThreadPool();
    /**
     * Held weakly, so registering here does not keep the listener alive; once it is collected,
     * notifications are simply skipped.
     */
    private WeakReference<DetailViewChangeListener> mListener;
    /**
     * Bound to the main looper, so showData and the listener callback run on the UI thread
     * whichever pool thread produced the result.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings({"unchecked", "rawtypes"})
        @Override
        public void handleMessage(Message msg) {
            LoaderResult result = (LoaderResult) msg.obj;
            result.loader.showData(result.result);


            if (mListener != null && mListener.get() != null) {
                mListener.get().onDetailViewChanged();
            }
        }
    };

    private DetailManager() {
    }

    /**
     * Double-checked creation: the unlocked check skips synchronization once built, and the
     * volatile field makes the published instance fully visible to other threads.
     */
    public static DetailManager getInstance() {
        if (mInstance == null) {
            synchronized (DetailManager.class) {
                if (mInstance == null) {
                    mInstance = new DetailManager();
                }
            }
        }

        return mInstance;
    }

    public void setListener(DetailViewChangeListener listener) {
        mListener = new WeakReference<>(listener);
    }

    public <Input, Result> void load(Context context, Input input, AsyncLoader<Input, Result> loader) {
        // A pool shut down through a held reference would reject new tasks, so a new one is
        // created before submitting.
        if (mThreadPool.isShutdown()) {
            mThreadPool = Executors.newCachedThreadPool();
        }

        mThreadPool.submit(new LoaderRunnable<>(context, input, loader));
    }

    /**
     * Clearing the weak reference stops further listener callbacks, and shutdown lets queued tasks
     * finish while refusing new ones, whose results still reach showData.
     */
    static void shutdown() {
        if (mInstance != null) {
            if (mInstance.mListener != null) {
                mInstance.mListener.clear();
            }

            if (mInstance.mThreadPool != null) {
                mInstance.mThreadPool.shutdown();
            }

            mInstance = null;
        }
    }

    public interface AsyncLoader<Input, Result> {
        Result load(Context context, Input input);

        void showData(Result result);
    }

    /**
     * Non-static so run() can post through the enclosing instance's main-thread handler.
     */
    private class LoaderRunnable<Input, Result> implements Runnable {
        AsyncLoader<Input, Result> loader;
        Context context;
        Input input;

        LoaderRunnable(Context context, Input input, AsyncLoader<Input, Result> loader) {
            this.context = context;
            this.loader = loader;
            this.input = input;
        }

        @Override
        public void run() {
            Result result = loader.load(context, input);

            // The message code is never read by the handler; only the packed result and loader
            // matter.
            mHandler.obtainMessage(0, new LoaderResult<>(result, loader)).sendToTarget();
        }
    }

    private static class LoaderResult<Input, Result> {
        AsyncLoader<Input, Result> loader;
        Result result;

        LoaderResult(Result result, AsyncLoader<Input, Result> loader) {
            this.result = result;
            this.loader = loader;
        }
    }
}
