/*
 * Runs content provider work on one shared background thread and reports the results on the thread
 * that created the handler. Each start method packs its request into a WorkerArgs and posts it to
 * the worker. WorkerHandler splits CalendarOperations into one batch per authority, then runs any
 * delete, bulk insert and update, and posts the same WorkerArgs back to the originating handler.
 * handleMessage then pairs each batch result with its operation by index and calls the overridable
 * completion hooks. All instances share one worker looper, so requests from every instance run one
 * at a time in the order they were sent.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.welmerel.bizcal.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public abstract class AsyncQueryHandler extends Handler {
    private static final String TAG = "BC2_AsyncQuery";

    /**
     * Held weakly, so a pending request does not keep the context alive; if the resolver has been
     * collected, the worker drops the request and sends no reply.
     */
    final WeakReference<Context> mContext;
    final WeakReference<ContentResolver> mResolver;
    /**
     * Static and created once under the class lock in the constructor, so every instance queues
     * onto the same "AsyncQueryWorker" thread.
     */
    private static Looper sLooper = null;
    private Handler mWorkerThreadHandler;

    protected class WorkerHandler extends Handler {
        public WorkerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            ContentResolver resolver = mResolver.get();
            if (resolver == null) return;

            WorkerArgs args = (WorkerArgs) msg.obj;

            // Secondary operations are collected from the original list only and appended after
            // it, so a secondary operation's own secondary is never added.
            if (args.operations != null && args.operations.size() > 0) {
                ArrayList<CalendarOperation> secondPhaseOperations = new ArrayList<>(args.operations.size());
                for (CalendarOperation operation : args.operations) {
                    if (operation != null && operation.getSecondaryOperation() != null) {
                        secondPhaseOperations.add(operation.getSecondaryOperation());
                    }
                }
                args.operations.addAll(secondPhaseOperations);

                ArrayList<ContentProviderOperation> bizcalOperations = new ArrayList<>(args.operations.size());
                ArrayList<ContentProviderOperation> huaweiOperations = new ArrayList<>(args.operations.size());
                ArrayList<ContentProviderOperation> contactsOperations = new ArrayList<>(args.operations.size());
                ArrayList<CalendarOperation> huaweiCalendarOperations = new ArrayList<>(args.operations.size());
                ArrayList<CalendarOperation> contactsCalendarOperations = new ArrayList<>(args.operations.size());

                // Calendar-authority operations stay where they are in the list. Operations for
                // the other two authorities are taken out and re-appended in group order, and
                // nulls are dropped.
                Iterator<CalendarOperation> it = args.operations.iterator();
                CalendarOperation operation;
                while (it.hasNext()) {
                    operation = it.next();

                    if (operation != null) {
                        if (operation.getContentProviderOperation().getUri().getAuthority().equals(CalendarContract.AUTHORITY)) {
                            bizcalOperations.add(operation.getContentProviderOperation());
                        } else if (operation.getContentProviderOperation().getUri().getAuthority().equals("com.welmerel.bizcal.huawei.provider")) {
                            huaweiOperations.add(operation.getContentProviderOperation());
                            huaweiCalendarOperations.add(operation);
                            it.remove();
                        } else if (operation.getContentProviderOperation().getUri().getAuthority().equals(ContactsContract.AUTHORITY)) {
                            contactsOperations.add(operation.getContentProviderOperation());
                            contactsCalendarOperations.add(operation);
                            it.remove();
                        } else {
                            // An unknown authority is not caught below, so it ends the worker's
                            // handling of this message and no reply is sent.
                            throw new IllegalArgumentException("invalid authority");
                        }
                    } else {
                        it.remove();
                    }
                }

                // Operations are reordered to match the batch order, so result positions line up.
                args.operations.addAll(huaweiCalendarOperations);
                // Example: the list [A contacts, B calendar, C calendar] becomes [B, C, A], and
                // the batches give results [rB, rC, rA], so each index matches its operation.
                args.operations.addAll(contactsCalendarOperations);

                args.result = new ArrayList<>(args.operations.size());

                // All three batches share one try block. If one throws, the later batches are
                // skipped, and result holds only the earlier results, so callbacks fire for just
                // those leading operations.
                try {
                    if (bizcalOperations.size() > 0) {
                        args.result.addAll(Arrays.asList(resolver.applyBatch(CalendarContract.AUTHORITY, bizcalOperations)));
                    }

                    if (huaweiOperations.size() > 0) {
                        args.result.addAll(Arrays.asList(resolver.applyBatch("com.welmerel.bizcal.huawei.provider", huaweiOperations)));
                    }

                    if (contactsOperations.size() > 0) {
                        args.result.addAll(Arrays.asList(resolver.applyBatch(ContactsContract.AUTHORITY, contactsOperations)));
                    }
                } catch (RemoteException | OperationApplicationException e) {
                    LogUtil.logException(e);
                }
            }
            // Delete runs before bulk insert, so startDeleteAndBulkOperation can clear rows and
            // then insert replacements in one worker pass.
            if (args.deleteOperation != null) {
                try {
                    resolver.delete(args.deleteOperation.getUri(), args.deleteOperation.getWhere(), args.deleteOperation.getSelectionArgs());
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            }
            if (args.bulkOperation != null) {
                ArrayList<ContentValues> values = args.bulkOperation.getContentValues();
                try {
                    resolver.bulkInsert(args.bulkOperation.getUri(), values.toArray(new ContentValues[values.size()]));
                } catch (Exception e) {
                    LogUtil.logException(e);
                }
            }
            if (args.updateOperation != null) {
                try {
                    resolver.update(args.updateOperation.getUri(), args.updateOperation.getContentValues(), args.updateOperation.getSelection(), args.updateOperation.getSelectionArgs());
                } catch (Exception e) {
                    LogUtil.logException(e);
                }

            }

            // The reply carries the same WorkerArgs, including result, back to the handler that
            // started the request.
            Message reply = args.handler.obtainMessage();
            reply.obj = args;
            LogUtil.log(TAG, "WorkerHandler.handleMsg: msg.arg1=" + msg.arg1 + ", reply.what=" + reply.what);
            reply.sendToTarget();
        }
    }

    /**
     * One request passed to the worker and back; each start method fills only its own field, and
     * the worker fills result.
     */
    protected static final class WorkerArgs {
        public Handler handler;
        //ContentProviderOperations to execute
        public ArrayList<CalendarOperation> operations;
        //Result from the CPO execution
        public ArrayList<ContentProviderResult> result;

        public DeleteOperation deleteOperation;
        public BulkOperation bulkOperation;
        public UpdateOperation updateOperation;
    }

    /**
     * The handler itself is bound to the creating thread's looper, which is where handleMessage
     * and the completion hooks run.
     */
    public AsyncQueryHandler(Context context) {
        mContext = new WeakReference<>(context);
        mResolver = new WeakReference<>(context.getContentResolver());

        synchronized (AsyncQueryHandler.class) {
            if (sLooper == null) {
                HandlerThread thread = new HandlerThread("AsyncQueryWorker");
                thread.start();

                sLooper = thread.getLooper();
            }
        }
        mWorkerThreadHandler = createHandler(sLooper);
    }

    /**
     * Subclasses can override this to supply their own worker handler bound to the shared looper.
     */
    protected Handler createHandler(Looper looper) {
        return new WorkerHandler(looper);
    }

    /**
     * The varargs are copied into a growable ArrayList because the worker adds and removes
     * entries; a fixed-size Arrays.asList view would throw there.
     */
    public void startOperation(CalendarOperation... operations) {

        // Use message to transfer the query arguments off
        // to the worker thread
        Message msg = mWorkerThreadHandler.obtainMessage();
        WorkerArgs args = new WorkerArgs();
        // Handler to return the result
        args.handler = this;
        // Arguments to the content provider query
        args.operations = new ArrayList<>(Arrays.asList(operations));
        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    public void startBulkOperation(BulkOperation operation) {
        Message msg = mWorkerThreadHandler.obtainMessage();
        WorkerArgs args = new WorkerArgs();
        // Handler to return the result
        args.handler = this;
        // Arguments to the content provider query
        args.bulkOperation = operation;

        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    public void startDeleteOperation(DeleteOperation operation) {
        Message msg = mWorkerThreadHandler.obtainMessage();
        WorkerArgs args = new WorkerArgs();
        // Handler to return the result
        args.handler = this;
        // Arguments to the content provider query
        args.deleteOperation = operation;

        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Both operations travel in one message, so the worker runs the delete and then the bulk
     * insert with no other request in between.
     */
    public void startDeleteAndBulkOperation(DeleteOperation delete, BulkOperation bulk) {
        Message msg = mWorkerThreadHandler.obtainMessage();
        WorkerArgs args = new WorkerArgs();
        // Handler to return the result
        args.handler = this;
        // Arguments to the content provider query
        args.bulkOperation = bulk;
        args.deleteOperation = delete;

        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    public void startUpdateOperation(UpdateOperation operation) {
        Message msg = mWorkerThreadHandler.obtainMessage();
        WorkerArgs args = new WorkerArgs();
        // Handler to return the result
        args.handler = this;
        // Arguments to the content provider query
        args.updateOperation = operation;

        msg.obj = args;

        mWorkerThreadHandler.sendMessage(msg);
    }

    /**
     * Empty by default; subclasses override whichever hooks they need, and each gets the cookie
     * and notify flag of the finished operation.
     */
    protected void onInsertComplete(Object cookie, ContentProviderResult result, boolean notifyChange) {}
    protected void onUpdateComplete(Object cookie, ContentProviderResult result, boolean notifyChange) {}
    protected void onDeleteComplete(Object cookie, ContentProviderResult result, boolean notifyChange) {}

    /**
     * Handles the message sent to the handler by the worker thread.
     *
     * @param msg
     *            The message sent to the handler
     */
    @Override
    public void handleMessage(Message msg) {
        // Retrieve the arguments passed to the handler from the message
        WorkerArgs args = (WorkerArgs) msg.obj;
        LogUtil.log(TAG, "AsyncQueryHandler.handleMessage: msg.what=" + msg.what + ", msg.arg1=" + msg.arg1);

        // Walks result rather than operations, so operations without a result (after a failed
        // batch) get no callback. Codes other than 2, 3 and 4 are ignored.
        if (args.result != null) {
            for (int i = 0; i < args.result.size(); i++) {
                CalendarOperation operation = args.operations.get(i);
                if (operation != null) {
                    switch (operation.getOperation()) {
                        case 2:
                            onInsertComplete(operation.getCookie(), args.result.get(i), operation.isNotifyChange());
                            break;
                        case 3:
                            onUpdateComplete(operation.getCookie(), args.result.get(i), operation.isNotifyChange());
                            break;
                        case 4:
                            onDeleteComplete(operation.getCookie(), args.result.get(i), operation.isNotifyChange());
                            break;
                    }
                }
            }
        }

        // Bulk, delete and update requests all report through onInsertComplete, with a null result
        // and notifyChange set to true.
        if (args.bulkOperation != null) {
            onInsertComplete(args.bulkOperation.getCookie(), null, true);
        }

        if (args.deleteOperation != null) {
            onInsertComplete(args.deleteOperation.getCookie(), null, true);
        }

        if (args.updateOperation != null) {
            onInsertComplete(args.updateOperation.getCookie(), null, true);
        }
    }
}
