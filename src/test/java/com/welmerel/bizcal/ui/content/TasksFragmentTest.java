/*
 * Runs the tasks view through MainActivity under Robolectric, writing task lists and tasks
 * straight into the tasks provider and setting the quick add and display options before the
 * activity starts. Each test then acts on views found by text or type, waits with waitFor until
 * the list reflects the change, and reads provider columns where the view alone cannot show the
 * stored result.
 */
package com.welmerel.bizcal.ui.content;

import android.content.ContentValues;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.view.FavoriteBarLayout;
import com.welmerel.bizcal.view.TaskCheckbox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static com.welmerel.bizcal.ui.content.ContentViews.findByType;
import static com.welmerel.bizcal.ui.content.ContentViews.findText;
import static com.welmerel.bizcal.ui.content.ContentViews.rowOf;
import static com.welmerel.bizcal.ui.content.ContentViews.shown;
import static com.welmerel.bizcal.ui.content.ContentViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The tasks view (drawer position 6): quick add, completing a task, and the task lists of the
 * favourite bar.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksFragmentTest {

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = ContentViews.setUp();
    }

    @Test
    public void aQuickAddedTaskLeavesTheOpenListOnceCompleted() {
        String errands = ContentViews.insertTasklist(mContext, "Errands");
        // With quick add writing into this list and completed tasks hidden, completing the task
        // must take it out of the view.
        SettingsHelper.Tasks.setQuickaddTasklistId(mContext, errands);
        SettingsHelper.Tasks.setTasksCompletedHideStatus(mContext, true);
        MainActivity activity = ContentViews.start(mContext, 6);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof TasksFragment);

        EditText quickAdd = (EditText) activity.findViewById(R.id.tasks_quickadd_edittext);
        quickAdd.setText("Buy milk");
        // The keyboard's done action submits the quick add text, as pressing done would.
        quickAdd.onEditorAction(EditorInfo.IME_ACTION_DONE);

        View content = ContentViews.content(activity);
        assertTrue(waitFor(shown(content, "Buy milk", true)));
        // The stored task's list id must equal the list set as quick add target.
        assertEquals(errands, ContentViews.queryFirst(mContext, TasksContract.Tasks.CONTENT_URI, "tasklist_id",
                "task_title = ?", "Buy milk"));

        // The checkbox is looked up inside the task's own row, so the click completes this task
        // and no other.
        TaskCheckbox done = findByType(rowOf(findText(content, "Buy milk")), TaskCheckbox.class);
        done.performClick();

        assertTrue(waitFor(shown(content, "Buy milk", false)));
        // Status 1 is the value stored for the completed task; the test that opens a done task
        // inserts it with the same value.
        assertEquals("1", ContentViews.queryFirst(mContext, TasksContract.Tasks.CONTENT_URI, "task_status",
                "task_title = ?", "Buy milk"));
    }

    @Test
    public void aTaskListTappedInTheFavouriteBarHidesItsTasksAndAgainShowsThemAsQuickAddTarget() {
        String work = ContentViews.insertTasklist(mContext, "Work");
        String home = ContentViews.insertTasklist(mContext, "Home");
        insertTask(work, "Write report");
        insertTask(home, "Paint fence");
        SettingsHelper.Tasks.setQuickaddTasklistId(mContext, work);
        MainActivity activity = ContentViews.start(mContext, 6);
        View content = ContentViews.content(activity);
        assertTrue(waitFor(shown(content, "Paint fence", true)));

        FavoriteBarLayout bar = findByType(activity.findViewById(R.id.main_favoritebar), FavoriteBarLayout.class);
        TextView homeTab = findText(bar, "Home");
        assertNotNull(homeTab);
        // rowOfTab climbs from the caption to the tab view that holds it, and the click goes to
        // that tab.
        rowOfTab(homeTab).performClick();
        assertTrue(waitFor(shown(content, "Paint fence", false)));
        assertTrue(waitFor(shown(content, "Write report", true)));

        // A second tap on the same tab shows the list's tasks again and also makes it the quick
        // add target, checked through the label of the quick add field.
        rowOfTab(findText(bar, "Home")).performClick();
        assertTrue(waitFor(shown(content, "Paint fence", true)));
        TextView target = (TextView) activity.findViewById(R.id.tasks_quickadd_text_tasklist);
        assertEquals("Home", target.getText().toString());
    }

    /** With overdue tasks shown today, the detail view loads around today; a past done task stays on its day. */
    @Test
    public void aTaskDoneAMonthAgoOpensItsDetailViewWhoseLoadingEnds() {
        Settings.Ui.setTasksShowOverdueToday(mContext, true);
        Calendar due = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        due.add(Calendar.DAY_OF_MONTH, -30);
        // Thirty days back at midnight UTC; set leaves the millisecond field untouched, so the
        // division and multiplication by 1000 drop it, for example 1700000000123 becomes
        // 1700000000000.
        due.set(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        ContentValues values = new ContentValues();
        values.put("tasklist_id", ContentViews.insertTasklist(mContext, "Work"));
        values.put("task_id", "passport");
        values.put("task_title", "Renew passport");
        values.put("task_duedate", due.getTimeInMillis() / 1000 * 1000);
        values.put("task_allday", 1);
        values.put("task_timezone", "UTC");
        // Stored as done, so the overdue-today setting does not move it and it stays on its own
        // day.
        values.put("task_status", 1);
        mContext.getContentResolver().insert(TasksContract.Tasks.CONTENT_URI, values);
        MainActivity activity = ContentViews.start(mContext, 6);
        View content = ContentViews.content(activity);
        assertTrue(waitFor(shown(content, "Renew passport", true)));

        View row = rowOf(findText(content, "Renew passport"));
        // The row's parent is the ListView, so the tap goes through performItemClick with the
        // row's position and id as a user tap would.
        ListView list = (ListView) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        ContentViews.settle();
        assertNotNull(activity.getDetailFragment());

        // A one-cell array lets the anonymous listener count; it is added only after the detail
        // view opened, so zero loads after settling shows that loading has ended and is not
        // repeating.
        final int[] loads = {0};
        activity.addLoaderListener(new EventLoader2.LoadCompleteListener() {
            @Override
            public void onLoadComplete(List<BaseItem> items, boolean flag, String query, int startDay, int endDay) {
                loads[0]++;
            }
        });
        ContentViews.settle();
        assertEquals(0, loads[0]);
    }

    /** The tab of the bar holding the text: the child of the bar's strip. */
    private static View rowOfTab(View text) {
        View tab = text;
        // Climbs until the grandparent is the FavoriteBarLayout, so the returned view is a direct
        // child of the bar's strip; the text must lie inside the bar for the climb to stop.
        while (!(tab.getParent().getParent() instanceof FavoriteBarLayout)) {
            tab = (View) tab.getParent();
        }
        return tab;
    }

    private void insertTask(String tasklistId, String title) {
        ContentValues values = new ContentValues();
        values.put("tasklist_id", tasklistId);
        // The task id is derived from the title with spaces replaced by hyphens, for example Write
        // report gives Write-report.
        values.put("task_id", title.replace(' ', '-'));
        values.put("task_title", title);
        values.put("task_duedate", Long.MAX_VALUE);
        values.put("task_allday", 1);
        values.put("task_timezone", "UTC");
        mContext.getContentResolver().insert(TasksContract.Tasks.CONTENT_URI, values);
    }
}
