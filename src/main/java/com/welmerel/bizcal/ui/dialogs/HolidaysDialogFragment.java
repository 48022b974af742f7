/*
 * Dialog for adding a local holiday calendar, plus static helpers that create and fill such
 * calendars and patch existing ones. The list first shows countries (mMode 0); a few country codes
 * switch the same list to that country's regions (mMode 1), and getTitle follows the mode. Once a
 * country or region is fixed, addHolidaysCalendar inserts a CalendarModel whose account name
 * encodes the country code and region. It then fills the calendar from a JSON asset through one
 * BulkOperation. The insertMissing helpers find German region calendars by that account-name
 * pattern and queue extra holiday rows for some regions.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.HolidayItem;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.ops.BulkOperation;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.dftsoft.fopz.app.R;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class HolidaysDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    private DialogActivity mActivity;
    /**
     * 0 while the country list is shown, 1 after holidaysSelectRegion has swapped in a region
     * list.
     */
    private int mMode = 0;
    private ListPickerDialogFragment.ListAdapter mListAdapter;
    private ListView mListView;

    private String mSelectedCountry;
    private String mSelectedCountryCode;
    private String mSelectedRegion;
    private String mSelectedRegionLocal;

    /**
     * Only when true does finish show a confirmation toast.
     */
    private boolean mStartedFromMenu;

    public static Bundle createBundle(boolean startedFromMenu) {
        Bundle args = new Bundle();
        args.putBoolean("STARTED_FROM_MENU", startedFromMenu);
        return args;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mStartedFromMenu = getArguments().getBoolean("STARTED_FROM_MENU", false);
        }

        mActivity = (DialogActivity) getActivity();
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_holidays, container, false);

        // Row i of this list must match entry i of holidays_country_codes, since onItemClick reads
        // both arrays by the same index.
        mListAdapter = new ListPickerDialogFragment.ListAdapter(mActivity, mActivity.getResources().getStringArray(R.array.holidays_countries), false);

        mListView = (ListView) view.findViewById(R.id.holidays_list);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    @Override
    public String getTitle(Resources r) {
        return r.getString(mMode == 0 ? R.string.select_country : R.string.select_region);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (mMode == 0) {

            String[] countries = mActivity.getResources().getStringArray(R.array.holidays_country_codes);
            String[] values = mActivity.getResources().getStringArray(R.array.holidays_countries);

            mSelectedCountryCode = countries[i];
            mSelectedCountry = values[i];

            // The default branch is listed first but Java still tries every case label before it,
            // so only codes without a case below add the calendar immediately.
            switch (mSelectedCountryCode) {

                default: {

                    // Countries without regions get their calendar right away
                    addHolidaysCalendar(mActivity, mSelectedCountry, mSelectedCountryCode, mSelectedRegion, mSelectedRegionLocal, true, true);
                    finish();
                    break;
                }

                case "aus": {

                    holidaysSelectRegion(R.array.holidays_regions_aus);
                    break;
                }

                case "can": {

                    holidaysSelectRegion(R.array.holidays_regions_can);
                    break;
                }

                case "deu": {

                    // Germany shows the local region names, while the mMode 1 branch stores the
                    // name at the same index from holidays_regions_deu as mSelectedRegion. The two
                    // arrays must therefore be parallel.
                    holidaysSelectRegion(R.array.holidays_regions_deu_local);
                    break;
                }

                case "esp": {

                    holidaysSelectRegion(R.array.holidays_regions_esp);
                    break;
                }

                case "fra": {

                    holidaysSelectRegion(R.array.holidays_regions_fra);
                    break;
                }

                case "nzl": {

                    holidaysSelectRegion(R.array.holidays_regions_nzl);
                    break;
                }

                case "sui": {

                    holidaysSelectRegion(R.array.holidays_regions_sui);
                    break;
                }

                case "usa": {

                    holidaysSelectRegion(R.array.holidays_regions_usa);
                    break;
                }
            }

        } else if (mMode == 1) {

            // The tapped index is looked up in the same array that holidaysSelectRegion displayed
            // (for Germany, the parallel non-local array), so the region string matches the asset
            // and account naming.
            switch (mSelectedCountryCode) {

                case "aus": {

                    mSelectedRegion = mActivity.getResources().getStringArray(R.array.holidays_regions_aus)[i];
                    break;
                }

                case "can": {

                    mSelectedRegion = mActivity.getResources().getStringArray(R.array.holidays_regions_can)[i];
                    break;
                }

                case "deu": {

                    mSelectedRegion = mActivity.getResources().getStringArray(R.array.holidays_regions_deu)[i];
                    mSelectedRegionLocal = mActivity.getResources().getStringArray(R.array.holidays_regions_deu_local)[i];
                    break;
                }

                case "esp": {

                    mSelectedRegion = mActivity.getResources().getStringArray(R.array.holidays_regions_esp)[i];
                    break;
                }

                case "fra": {

                    mSelectedRegion = mActivity.getResources().getStringArray(R.array.holidays_regions_fra)[i];
                    break;
                }

                case "nzl": {

                    mSelectedRegion = mActivity.getResources().getStringArray(R.array.holidays_regions_nzl)[i];
                    break;
                }

                case "sui": {

                    mSelectedRegion = mActivity.getResources().getStringArray(R.array.holidays_regions_sui)[i];
                    break;
                }

                case "usa": {

                    mSelectedRegion = mActivity.getResources().getStringArray(R.array.holidays_regions_usa)[i];
                    break;
                }
            }

            addHolidaysCalendar(mActivity, mSelectedCountry, mSelectedCountryCode, mSelectedRegion, mSelectedRegionLocal, true, true);
            finish();
        }
    }

    /**
     * Builds the account name from the country code and, if region is non-empty, the region after
     * replaceSpecialChars. Example: code "sui" with region "Zürich" gives
     * "holidays_account_sui_Zuerich". The display name prefers regionLocal, then region, then
     * country. The model is inserted with insertBlocking before filling, because the fill uses the
     * id read back from the model. The same model is returned to the caller.
     */
    public static CalendarModel addHolidaysCalendar(Context context, String country, String countryCode, String region, String regionLocal, boolean markFavorite, boolean fillCalendar) {

        CalendarModel calendarModel = new CalendarModel();
        String accountName = "holidays_account_" + countryCode;
        if (region != null && region.length() > 0) {
            accountName = accountName + "_" + replaceSpecialChars(region);
        }

        calendarModel.setAccountId(accountName);
        calendarModel.setAccountName(accountName);
        calendarModel.setAccountType("LOCAL");

        String calendarName;
        if (region == null) {
            calendarName = country;
        } else if (regionLocal == null) {
            calendarName = region;
        } else {
            calendarName = regionLocal;
        }

        calendarModel.setName(context.getString(R.string.holidays_country_or_region, calendarName));

        if (markFavorite) {
            calendarModel.setFavorite(222);
        }
        calendarModel.setVisible(true);

        calendarModel.setColor(context.getResources().getColor(R.color.default_holiday_calendar_color));
        // The chosen color is also stored as the original color.
        calendarModel.setOriginalColor(calendarModel.getColor());

        calendarModel.insertBlocking(context);

        if (fillCalendar) {
            fillHolidaysCalendar(context, calendarModel.getId(), countryCode, region);
        }

        return calendarModel;
    }

    /**
     * Reads holidays/holidays_<code>[_<region>] line by line and concatenates the lines into one
     * string before Gson parses it into an array. On IOException the exception is only logged, and
     * parsing continues with whatever was read.
     */
    public static HolidayItem[] getHolidayItemsFromAssets(Context context, String countryCode, String region) {
        String fileName = "holidays_" + countryCode;
        StringBuilder buf = new StringBuilder();
        InputStream jsonStream;

        if (region != null && region.length() > 0) {
            // Uses the same region transformation as addHolidaysCalendar, so an account name and
            // its asset file share the same suffix.
            fileName = fileName + "_" + replaceSpecialChars(region);
        }

        try {
            jsonStream = context.getAssets().open("holidays" + "/" + fileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(jsonStream));
            String str;
            while ((str = in.readLine()) != null) {
                buf.append(str);
            }
            in.close();
        } catch (IOException e) {
            LogUtil.logException(e);
        }

        Gson gson = new Gson();
        return gson.fromJson(buf.toString(), HolidayItem[].class);
    }

    /**
     * Tags every item's values with the target calendar id and submits all rows together as one
     * BulkOperation on the Events URI through a CalendarQueryHandler.
     */
    public static void fillHolidaysCalendar(Context context, String calendarId, HolidayItem[] items) {
        ArrayList<ContentValues> eventValues = new ArrayList<>(items.length);
        for (HolidayItem item : items) {
            ContentValues values = item.toValues();
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
            eventValues.add(values);
        }

        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        BulkOperation bulkOperation = new BulkOperation(new Event(), CalendarContract.Events.CONTENT_URI, eventValues);
        queryHandler.startBulkOperation(bulkOperation);
    }

    private static void fillHolidaysCalendar(Context context, String calendarId, String countryCode, String region) {

        HolidayItem[] items = getHolidayItemsFromAssets(context, countryCode, region);
        fillHolidaysCalendar(context, calendarId, items);
    }

    /**
     * Reuses the existing ListView and only replaces its adapter. refreshActionBar is needed so
     * the title switches to the region prompt now that mMode is 1.
     */
    private void holidaysSelectRegion(int array) {

        mMode = 1;
        mListAdapter = new ListPickerDialogFragment.ListAdapter(mActivity, mActivity.getResources().getStringArray(array), false);

        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);

        refreshActionBar();
    }

    @Override
    public void callFinish() {

        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    public void finish() {

        // Reports an event named HolidaysCalendar with the selected country before closing.
        BizCalApplication.sendEvent(mActivity, "HolidaysCalendar", mSelectedCountry, null, 1L);

        Intent result = new Intent();

        if (mStartedFromMenu) {
            Toast.makeText(mActivity, R.string.holidays_calendar_added, Toast.LENGTH_SHORT).show();
        }

        // The result Intent is empty; callers learn only that a calendar was added.
        mActivity.finish(Activity.RESULT_OK, result);
    }

    /**
     * Only four specific accented characters are replaced, and other characters pass through
     * unchanged.
     */
    private static String replaceSpecialChars(String string) {

        return string.replace("ü", "ue").replace("ó", "o").replace("ñ", "n").replace("í", "i");
    }

    /**
     * Scans the loaded calendars for German region holiday accounts and queues one extra row for
     * each. Calendars whose region is one of the five listed are skipped, and rows for all
     * matching calendars go into a single bulk operation. Any exception is swallowed, so the
     * caller gets no error.
     */
    public static void insertMissingHolidayForGermany(Context context) {
        try {
            ArrayList<CalendarModel> calendarModels = CalendarLoaderHelper.loadCalendarsList(context, false, true, false, false);
            if (calendarModels != null) {
                ArrayList<ContentValues> eventValues = new ArrayList<>();
                for (CalendarModel model : calendarModels) {
                    String accountName = model.getAccountName();

                    if (accountName != null && accountName.startsWith("holidays_account_deu_")) {
                        // The region is everything after the last underscore. For
                        // "holidays_account_deu_Lower Saxony" it is "Lower Saxony", which is why
                        // multi-word regions with spaces still match here.
                        String region = accountName.substring(accountName.lastIndexOf("_")+1);

                        if ("Brandenburg".equals(region) ||
                                "Mecklenburg-Vorpommern".equals(region) ||
                                "Saxony".equals(region) ||
                                "Saxony-Anhalt".equals(region) ||
                                "Thuringia".equals(region)) {

                            continue;
                        }

                        HolidayItem item = new HolidayItem("Reformationstag", "311017");
                        ContentValues values = item.toValues();
                        values.put(CalendarContract.Events.CALENDAR_ID, model.getId());

                        eventValues.add(values);
                    }
                }

                // Nothing is submitted when no German region calendar qualifies.
                if (eventValues.size() > 0) {
                    CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
                    BulkOperation bulkOperation = new BulkOperation(new Event(), CalendarContract.Events.CONTENT_URI, eventValues);
                    queryHandler.startBulkOperation(bulkOperation);
                }
            }
        } catch (Exception ex) {
            // failures are ignored
        }
    }

    /**
     * Only the four listed regions get rows, one for each i from 2018 to 2029, so each matching
     * calendar receives twelve rows in one shared bulk operation.
     */
    public static void insertMissingHolidayForPartsOfGermany(Context context) {
        try {
            ArrayList<CalendarModel> calendarModels = CalendarLoaderHelper.loadCalendarsList(context, false, true, false, false);
            if (calendarModels != null) {
                ArrayList<ContentValues> eventValues = new ArrayList<>();
                for (CalendarModel model : calendarModels) {
                    String accountName = model.getAccountName();

                    if (accountName != null && accountName.startsWith("holidays_account_deu_")) {
                        String region = accountName.substring(accountName.lastIndexOf("_") + 1);

                        if ("Bremen".equals(region) ||
                                "Hamburg".equals(region) ||
                                "Lower Saxony".equals(region) ||
                                "Schleswig-Holstein".equals(region)) {

                            for (int i = 2018; i < 2030; i++) {

                                // Keeps the last two digits of the year. For i = 2018 this gives
                                // "18", so the second HolidayItem argument becomes "311018".
                                String year = String.valueOf(i).substring(2);

                                HolidayItem item = new HolidayItem("Reformationstag", "3110" + year);
                                ContentValues values = item.toValues();
                                values.put(CalendarContract.Events.CALENDAR_ID, model.getId());

                                eventValues.add(values);
                            }
                        }
                    }
                }

                if (eventValues.size() > 0) {
                    CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
                    BulkOperation bulkOperation = new BulkOperation(new Event(), CalendarContract.Events.CONTENT_URI, eventValues);
                    queryHandler.startBulkOperation(bulkOperation);
                }
            }
        } catch (Exception ex) {
            // failures are ignored
        }
    }

    /**
     * Same scan as the methods above, restricted to the Berlin account, adding one row per i from
     * 2019 to 2029, which is eleven rows. For i = 2019 the string passed is "080319".
     */
    public static void insertMissingHolidayFrauentagForBerlin(Context context) {

        try {
            ArrayList<CalendarModel> calendarModels = CalendarLoaderHelper.loadCalendarsList(context, false, true, false, false);
            if (calendarModels != null) {
                ArrayList<ContentValues> eventValues = new ArrayList<>();
                for (CalendarModel model : calendarModels) {
                    String accountName = model.getAccountName();

                    if (accountName != null && accountName.startsWith("holidays_account_deu_")) {
                        String region = accountName.substring(accountName.lastIndexOf("_") + 1);

                        if ("Berlin".equals(region)) {

                            for (int i = 2019; i < 2030; i++) {

                                String year = String.valueOf(i).substring(2);

                                HolidayItem item = new HolidayItem("Frauentag", "0803" + year);
                                ContentValues values = item.toValues();
                                values.put(CalendarContract.Events.CALENDAR_ID, model.getId());

                                eventValues.add(values);
                            }
                        }
                    }
                }

                if (eventValues.size() > 0) {
                    CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
                    BulkOperation bulkOperation = new BulkOperation(new Event(), CalendarContract.Events.CONTENT_URI, eventValues);
                    queryHandler.startBulkOperation(bulkOperation);
                }
            }
        } catch (Exception ex) {
            // failures are ignored
        }
    }
}
