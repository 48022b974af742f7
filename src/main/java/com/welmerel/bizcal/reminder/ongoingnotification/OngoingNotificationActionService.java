/*
 * Carries out the buttons of the ongoing notification. The nested receiver gets the button
 * broadcast, copies its action and extras into a new intent, and queues it to the service under
 * job ID 1007. The service then handles it off the main thread: it first closes system dialogs,
 * then opens a create screen prefilled from the item, an empty new-event editor, or the detail
 * view of the item. Unknown actions, and copy or open without an item, do nothing.
 */
package com.welmerel.bizcal.reminder.ongoingnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.util.IntentUtil;

public class OngoingNotificationActionService extends JobIntentService {

    @Override
    public void onHandleWork(Intent intent) {
        // Closes the notification shade and other system dialogs before the new screen opens.
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        String action = intent.getAction();

        BaseItem item = intent.getParcelableExtra("item");

        // Create new event
        if (action != null && action.equals("action_copy_event")) {
            if (item != null) {
                Intent createIntent = EditActivity.getCreateIntent(this, item);
                // NEW_TASK is needed to start an activity from a service. CLEAR_TASK makes the
                // editor start in a fresh task.
                createIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                createIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(createIntent);
            }
        } else if (action != null && action.equals("action_new_event")) {
            // Opens the editor with no item, using the same view code that open-event uses for
            // items that are neither a task nor a birthday.
            startActivity(IntentUtil.getIntentEditView(this, 12399712, null, 0, true));
        } else if (action != null && action.equals("action_open_event")) {
            if (item != null) {
                int detailVIEW;
                // The detail view code is chosen by the item's runtime type; anything else, such
                // as an event, gets the default code.
                if (item instanceof Task) {
                    detailVIEW = 34672342;
                } else if (item instanceof Birthday) {
                    detailVIEW = 12399720;
                } else {
                    detailVIEW = 12399712;
                }
                startActivity(IntentUtil.getIntentDetailView(detailVIEW, item.getItemId(), item.getBegin(), item.getEnd()));
            }
        }
    }

    public static class OngoingNotificationActionReceiver extends BroadcastReceiver {
        /**
         * The action is what onHandleWork dispatches on. The item is optional and is left out when
         * null, so the service then reads null.
         */
        public static Intent getIntent(Context context, String action, BaseItem item) {
            Intent newIntent = new Intent(context, OngoingNotificationActionReceiver.class);
            if (item != null) {
                newIntent.putExtra("item", item);
            }
            newIntent.setAction(action);
            return newIntent;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A fresh intent carries only the action and extras. enqueueWork then targets the
            // service class with the same job ID on every call.
            Intent workServiceIntent = new Intent();
            workServiceIntent.putExtras(intent);
            workServiceIntent.setAction(intent.getAction());
            enqueueWork(context, OngoingNotificationActionService.class, 1007, workServiceIntent);
        }
    }
}
