/*
 * Adds two launcher shortcuts on API 25 and later, one for creating an event and one for creating
 * a task. initShortcuts sets them only when the launcher reports no dynamic shortcuts, so existing
 * entries keep the labels and intents they were built with.
 */
package com.welmerel.bizcal.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N_MR1)
public abstract class ShortcutUtil {
    public static void initShortcuts(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        if (manager != null) {
            // A copy, since the list handed out by the host may not be changeable.
            List<ShortcutInfo> shortcutInfos = new ArrayList<>(manager.getDynamicShortcuts());

            // Only an empty list is filled. Otherwise the existing shortcuts are left unchanged.
            if (shortcutInfos.size() == 0) {
                shortcutInfos.add(getShortcutAddEvent(context));
                shortcutInfos.add(getShortcutAddTask(context));

                // replace dynamic shortcuts
                manager.setDynamicShortcuts(shortcutInfos);
            }
        }
    }

    /**
     * Returns null below API 25 or without a context. initShortcuts checks both first, so it never
     * adds null.
     */
    private static ShortcutInfo getShortcutAddEvent(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return null;
        }
        // The id identifies this shortcut to ShortcutManager across later updates.
        return new ShortcutInfo.Builder(context, "shortcut_id_add_event")
                .setShortLabel(context.getString(R.string.create_event))
                .setLongLabel(context.getString(R.string.create_event))
                .setIntent(IntentUtil.getIntentEditView(context, 12399712, null, 0, false))
                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_add_event_48dp))
                .build();
    }

    /**
     * Same guards as getShortcutAddEvent. Only the id, label, icon and edit intent argument
     * differ.
     */
    private static ShortcutInfo getShortcutAddTask(Context context) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return null;
        }
        return new ShortcutInfo.Builder(context, "shortcut_id_add_task")
                .setShortLabel(context.getString(R.string.create_task))
                .setLongLabel(context.getString(R.string.create_task))
                .setIcon(Icon.createWithResource(context, R.drawable.ic_shortcut_add_task_48dp))
                .setIntent(IntentUtil.getIntentEditView(context, 34672342, null, 0, false))
                .build();
    }
}
