/*
 * Reads and writes templates in the tasks provider's template table and keeps the default-template
 * settings in step with deletions. Lookups build Template objects from cursor rows, writes go
 * through Template.toValues, and new templates get a random UUID as id before insertion. Whether a
 * template is an event template decides which default setting a delete clears.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.SettingsHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public class TemplatesManager {
    private Context mContext;


    public TemplatesManager(Context context) {
        mContext = context;
    }

    /**
     * Loads all templates in getTemplatesCursor order, by descending type and then name, and
     * closes the cursor.
     */
    public ArrayList<Template> getTemplates() {
        Cursor cursor = getTemplatesCursor();
        ArrayList<Template> templates = new ArrayList<>(cursor.getCount());
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Template template = new Template().fromCursor(cursor);
            templates.add(template);
        }
        cursor.close();
        return templates;
    }

    public Template getTemplate(String templateId) {
        Uri uri = TasksContract.Templates.CONTENT_URI.buildUpon().appendPath(templateId).build();
        // The id is given both as the URI path segment and as the _id selection argument.
        Cursor cursor = mContext.getContentResolver().query(uri, null, "_id=?", new String[] {templateId}, null);
        if (cursor != null) {
            // Returns null when no row matches or the query returns null.
            Template template = null;
            if (cursor.moveToFirst()) {
                template = new Template().fromCursor(cursor);
            }
            cursor.close();
            return template;
        }
        return null;
    }

    public Cursor getTemplatesCursor() {
        return mContext.getContentResolver().query(TasksContract.Templates.CONTENT_URI, null, null, null,
                "template_type DESC, template_name ASC");
    }

    /**
     * Case-insensitive prefix search: both sides are upper-cased, so search "meet" becomes pattern
     * MEET% and matches "Meeting". LIMIT rides at the end of the sort order string, so limit 5
     * yields at most five rows, highest count first. The caller must close the returned cursor.
     */
    public Cursor getTemplatesCursor(int templateType, String search, int limit) {
        String sortOrder = "count DESC, template_name ASC LIMIT " + limit;
        String selection = "UPPER(template_name) LIKE ? AND template_type = ?";
        String[] selectionArgs = {search.toUpperCase(Locale.US) + "%", String.valueOf(templateType)};

        return mContext.getContentResolver().query(TasksContract.Templates.CONTENT_URI, null, selection, selectionArgs, sortOrder);
    }

    public void addOrEditTemplate(Template template) {
        // A null id marks a new template; the generated UUID is set on the passed object before
        // the insert, so the caller sees the new id. Otherwise the row addressed by the existing
        // id is updated.
        if (template.getTemplateId() == null) {
            template.setTemplateId(UUID.randomUUID().toString());
            mContext.getContentResolver().insert(TasksContract.Templates.CONTENT_URI, template.toValues());
        } else {
            Uri uri = TasksContract.Templates.CONTENT_URI.buildUpon().appendPath(template.getTemplateId()).build();
            mContext.getContentResolver().update(uri, template.toValues(), null, null);
        }
    }

    public void bulkInsert(Template[] templates) {
        ContentValues[] values = new ContentValues[templates.length];
        for (int i = 0; i < templates.length; i++) {
            // Every template gets a fresh UUID, replacing any id it already had, so all are
            // inserted as new rows in one bulk call.
            templates[i].setTemplateId(UUID.randomUUID().toString());
            values[i] = templates[i].toValues();
        }
        mContext.getContentResolver().bulkInsert(TasksContract.Templates.CONTENT_URI, values);
    }

    public void deleteTemplate(Template template) {
        // Without an id there is no row to delete, and settings are left unchanged.
        if (template.getTemplateId() == null) {
            return;
        }
        Uri uri = TasksContract.Templates.CONTENT_URI.buildUpon().appendPath(template.getTemplateId()).build();
        mContext.getContentResolver().delete(uri, null, null);

        String defaultId;
        if (template.isEventTemplate()) {
            defaultId = SettingsHelper.Templates.getDefaultEventTemplateID(mContext);
        } else {
            defaultId = SettingsHelper.Templates.getDefaultTaskTemplateID(mContext);
        }

        // Clears the matching default setting only if it pointed at the deleted template, so the
        // default never names a removed row.
        if (defaultId != null && defaultId.equals(template.getTemplateId())) {
            if (template.isEventTemplate()) {
                SettingsHelper.Templates.setDefaultEventTemplateID(mContext, null);
            } else {
                SettingsHelper.Templates.setDefaultTaskTemplateID(mContext, null);
            }
        }
    }

}
