/*
 * Lets the user pick a country, and then a region if the download returns one, whose school
 * holidays are downloaded and stored as a new local calendar. onCreate builds parallel arrays of
 * country names and codes, with the user's own country first. A list click starts a download
 * service that reports back through a pending result. onActivityResult either switches the list to
 * region mode with the returned names or parses the returned lines into all-day events, creates
 * the calendar, bulk-inserts them and finishes the host activity. mFilePath carries the chosen
 * country code plus any region suffix and also forms the calendar's account name.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.schoolholidays.SchoolHolidaysDownloadIntentService;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.LocaleUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class SchoolHolidaysDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    private DialogActivity mActivity;

    /**
     * Parallel arrays: index i of the name array and of the code array describe the same country,
     * and list positions index both.
     */
    private String[] mCountriesSchoolHolidays;
    private String[] mCountryCodesSchoolHolidays;
    private String[] mRegionsSchoolHolidays;

    private String mSelectedCountry;
    private String mSelectedCountryCode;
    private String mSelectedRegion;
    /**
     * Set to the country code on a country click; a region click appends "_" plus the sanitized
     * region name.
     */
    private String mFilePath;

    private ListView mListView;
    private ListPickerDialogFragment.ListAdapter mListAdapter;

    private ProgressBar mProgressBar;

    /**
     * 0 while countries are listed, 1 once a region list has been received; it selects both the
     * title and how onItemClick reads the position.
     */
    private int mMode = 0;
    private boolean mStartedFromMenu;


    /**
     * The flag is read back in onCreate and only decides whether finish shows the "calendar added"
     * toast.
     */
    public static Bundle createBundle(boolean startedFromMenu) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("STARTED_FROM_MENU", startedFromMenu);
        return bundle;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null)
            mStartedFromMenu = getArguments().getBoolean("STARTED_FROM_MENU", false);

        // The host must be a DialogActivity, because finish and callFinish call its finish(int,
        // Intent).
        mActivity = (DialogActivity) getActivity();

        String[] countries = getResources().getStringArray(R.array.holidays_countries);
        String[] countryCodes = getResources().getStringArray(R.array.country_codes_iso_3166);
        Set<String> filePaths = SettingsHelper.Setup.getCountriesWithSchoolHolidays(mActivity);
        // Sized for every stored code, then trimmed at the end to the j entries actually matched;
        // a code in the set but absent from the ISO list leaves a slot unused.
        mCountryCodesSchoolHolidays = new String[filePaths.size()];
        mCountriesSchoolHolidays = new String[filePaths.size()];
        int j = 0;
        String userCountryCode = LocaleUtil.getUserCountry(mActivity).toLowerCase();

        String mUserCountry = null;

        // The first pass puts the user's country at index 0, only when its code is both in the ISO
        // list and in the stored set.
        for (int i = 0; i < countryCodes.length; ++i) {
            if(countryCodes[i].equals(userCountryCode) && filePaths.contains(userCountryCode)) {
                mUserCountry = countries[i];
                mCountryCodesSchoolHolidays[j] = userCountryCode;
                mCountriesSchoolHolidays[j] = mUserCountry;
                ++j;
                break;
            }
        }

        // The second pass adds the remaining matches in resource order, skipping the user's code
        // so it is not listed twice; countries[i] is read with the index of countryCodes, so the
        // two resources must line up entry by entry.
        for (int i = 0; i < countryCodes.length; ++i) {
            String countryCode = countryCodes[i];
            if(!countryCode.equals(userCountryCode) && filePaths.contains(countryCode)) {
                mCountryCodesSchoolHolidays[j] = countryCode;
                mCountriesSchoolHolidays[j] = countries[i];
                ++j;
            }
        }
        mCountryCodesSchoolHolidays = Arrays.copyOf(mCountryCodesSchoolHolidays, j);
        mCountriesSchoolHolidays = Arrays.copyOf(mCountriesSchoolHolidays, j);
    }


    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.dialog_holidays, container, false);
        mListAdapter = new ListPickerDialogFragment.ListAdapter(mActivity, mCountriesSchoolHolidays, false);
        mListView = (ListView) contentView.findViewById(R.id.holidays_list);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        return contentView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Add ProgressBar
        ViewGroup parent = (ViewGroup) mActivity.findViewById(R.id.dialog_root_layout);
        mProgressBar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyle);
        mProgressBar.setVisibility(View.GONE);
        parent.addView(mProgressBar, 1);
    }


    @Override
    public String getTitle(Resources res) {
        String title;
        if(mMode == 0)
            title = res.getString(R.string.select_country);
        else
            title = res.getString(R.string.select_region);
        return title;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Offline, nothing is downloaded: a toast is shown and the dialog finishes as if no
        // calendar was added.
        if(Util.isDeviceOnline(mActivity)) {
            if(mMode == 0) {
                mSelectedCountry = mCountriesSchoolHolidays[position];
                mSelectedCountryCode = mCountryCodesSchoolHolidays[position];
                // Choosing a country resets the path to the bare code, so a later region choice
                // appends to a fresh value.
                mFilePath = mSelectedCountryCode;
            } else if(mMode == 1) {
                mSelectedRegion = mRegionsSchoolHolidays[position];
                // For example, code "de" and region "Nord, Süd" give the path "de_Nord-Sued".
                mFilePath += "_" + replaceSpecialChars(mSelectedRegion);
            }
            startSchoolHolidaysDownloadService();

            // Only on Lollipop and newer is the list hidden behind the spinner; older versions
            // keep the list visible while waiting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mDialogContent.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(mActivity, R.string.request_failed, Toast.LENGTH_LONG).show();
            finish(false);
        }
    }


    private void startSchoolHolidaysDownloadService() {
        // Request code 1442 is the one onActivityResult checks, and the service receives the
        // pending result in the "pending_result" extra to send its answer back.
        PendingIntent pendingResult = mActivity.createPendingResult(1442, new  Intent(), 0);
        Intent intent = new Intent(mActivity.getApplicationContext(), SchoolHolidaysDownloadIntentService.class);
        intent.putExtra("file_path", mFilePath);
        intent.putExtra("country_code", mSelectedCountryCode);
        intent.putExtra("pending_result", pendingResult);
        mActivity.startService(intent);
    }


    /**
     * Returns false without inserting when a calendar with the same account name exists, so each
     * country or region path yields at most one calendar.
     */
    private boolean addSchoolHolidaysCalendar(ArrayList<Event> holidaysItems) {
        String accountName = "school_holidays_" + mFilePath;
        ArrayList<CalendarModel> schoolHolidaysCalendars = CalendarLoaderHelper.loadSchoolHolidaysCalendars(mActivity);

        for (CalendarModel calendar : schoolHolidaysCalendars) {
            if(calendar.getAccountName().equals(accountName)) {
                Toast.makeText(mActivity, R.string.school_holidays_calendar_already_exists, Toast.LENGTH_LONG).show();
                return false;
            }
        }

        int color;
        // The colour depends on how many school-holiday calendars already exist: none gives the
        // first colour, one the second, two or more the third.
        if(schoolHolidaysCalendars.size() == 0)
            color = mActivity.getResources().getColor(R.color.first_school_holiday_calendar_color);
        else if(schoolHolidaysCalendars.size() == 1)
            color = mActivity.getResources().getColor(R.color.second_school_holiday_calendar_color);
        else
            color = mActivity.getResources().getColor(R.color.third_school_holiday_calendar_color);

        CalendarModel calendar = new CalendarModel();
        calendar.setAccountId(accountName);
        calendar.setAccountName(accountName);
        calendar.setAccountType("LOCAL");
        String locationName;
        // The calendar is named after the region when one was chosen, otherwise after the country.
        if(mSelectedRegion == null)
            locationName = mSelectedCountry;
        else
            locationName = mSelectedRegion;
        calendar.setName(mActivity.getString(R.string.school_holidays_country_or_region, locationName));
        calendar.setFavorite(225);
        calendar.setVisible(true);
        calendar.setColor(color);
        calendar.setOriginalColor(calendar.getColor());
        // fillHolidaysCalendar reads calendar.getId() for every event, so the calendar is inserted
        // before the events.
        calendar.insertBlocking(mActivity);

        fillHolidaysCalendar(mActivity, calendar, holidaysItems);
        // The last-update time is set only when it is still 0, the first time any school-holiday
        // calendar is added.
        if(SettingsHelper.Setup.getLastUpdateSchoolHolidays(mActivity) == 0)
            SettingsHelper.Setup.setLastUpdateSchoolHolidays(mActivity, System.currentTimeMillis());
        return true;
    }


    @SuppressLint("MissingPermission")
    public static void fillHolidaysCalendar(Context context, CalendarModel calendar, ArrayList<Event> holidayItems) {
        ArrayList<ContentValues> contentValuesArray = new ArrayList<>();
        for (Event item : holidayItems) {
            item.setCollectionId(calendar.getId());
            item.setAccountType(calendar.getAccountType());
            item.setAccountId(calendar.getAccountId());
            contentValuesArray.add(item.toValues(true, false, context));
        }

        context.getContentResolver().bulkInsert(CalendarContract.Events.CONTENT_URI,
                contentValuesArray.toArray(new ContentValues[contentValuesArray.size()]));
    }


    @Override
    public void callFinish() {
        mActivity.finish(0, null);
    }


    /**
     * Always finishes with -1 and an empty intent; the toast appears only when the dialog was
     * opened from the menu and a calendar was actually added.
     */
    public void finish(boolean calendarAdded) {
        Intent data = new Intent();
        if(mStartedFromMenu && calendarAdded) {
            Toast.makeText(mActivity, R.string.school_holidays_calendar_added, Toast.LENGTH_SHORT).show();
        }

        mActivity.finish(-1, data);
    }


    /**
     * Turns a region name into a path fragment: apostrophes are dropped, ": ", ", " and spaces
     * become "-", and the listed accented letters become ASCII; the two-character separators are
     * replaced before single spaces, so "A, B" gives "A-B" rather than "A,-B". Characters not
     * listed pass through unchanged.
     */
    public static String replaceSpecialChars(String input) {
        String newString = input
                .replace("'", "")
                .replace(": ", "-")
                .replace(", ", "-")
                .replace(" ", "-")
                .replace("ä", "ae")
                .replace("ö", "oe")
                .replace("Ö", "Oe")
                .replace("ü", "ue")
                .replace("ß", "ss")
                .replace("ó", "o")
                .replace("ñ", "n")
                .replace("í", "i")
                .replace("ç", "c")
                .replace("é", "e")
                .replace("ę", "e")
                .replace("ś", "s")
                .replace("ń", "n")
                .replace("ą", "a")
                .replace("ł", "l")
                .replace("ď", "d")
                .replace("å", "a")
                .replace("Å", "A")
                .replace("ž", "z")
                .replace("ě", "e")
                .replace("ř", "r")
                .replace("š", "s")
                .replace("á", "a")
                .replace("ů", "u")
                .replace("č", "c")
                .replace("ý", "y")
                .replace("Č", "C")
                .replace("Ž", "Z")
                .replace("ň", "n")
                .replace("Ú", "U")
                .replace("Š", "S")
                .replace("ø", "o")
                .replace("Ø", "O")
                .replace("æ", "ae")
                .replace("Æ", "Ae");
        return newString;
    }


    /**
     * Each line must read "title,start,end", split on commas, with dates as day.month.year; a line
     * with fewer than three fields throws, and a comma inside a title shifts the fields. One UTC
     * calendar set to midnight is reused for every date, so each event is all-day at UTC midnight.
     */
    public static ArrayList<Event> getSchoolHolidayItems(ArrayList<String> strings, String countryCode) {
        ArrayList<Event> holidayItems = new ArrayList<Event>();
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        Calendar calendar = DateTimeUtil.setToMidnight(Calendar.getInstance(timeZone));
        for (String item : strings) {
            String[] splitItem = item.split(",");
            Event itemObj = new Event();

            // Belgian titles hold several language variants and are reduced to one by
            // getTitleForBelgium.
            if("be".equals(countryCode)) {
                itemObj.setTitle(getTitleForBelgium(splitItem[0].trim()));
            } else {
                itemObj.setTitle(splitItem[0].trim());
            }

            itemObj.setDtstart(processDate(splitItem[1].trim(), calendar, false));
            itemObj.setDtend(processDate(splitItem[2].trim(), calendar, true));
            itemObj.setAllDay(true);
            itemObj.setTimeZone(timeZone.getID());
            holidayItems.add(itemObj);
        }
        return holidayItems;
    }


    /**
     * A title like "x/y/z" yields x for Dutch, y for French and z for German default language; any
     * other language, or a title without exactly three slash-separated parts, is returned
     * unchanged.
     */
    private static String getTitleForBelgium(String name) {
        String locale = Locale.getDefault().getLanguage();

        if("nl".equals(locale) || "fr".equals(locale) || "de".equals(locale)) {
            if(name.contains("/")) {
                String[] splitName = name.split("/");
                if(splitName.length == 3) {
                    if("nl".equals(locale))
                        return splitName[0].trim();
                    else if("fr".equals(locale))
                        return splitName[1].trim();
                    else
                        return splitName[2].trim();
                } else {
                    return name;
                }
            } else {
                return name;
            }
        } else {
            return name;
        }
    }


    /**
     * Splits at the first and last dot: "31.12.Y" gives day 31, month 11 (Calendar months count
     * from 0) and year Y. Only the date fields are set, so the time stays whatever the caller
     * left, midnight here.
     */
    private static long processDate(String date, Calendar calendar, boolean endDate) {
        int firstSeperatorPosition = date.indexOf(".");
        int lastSeperatorPosition = date.lastIndexOf(".");

        int day = Integer.valueOf(date.substring(0, firstSeperatorPosition));
        int month     = Integer.valueOf(date.substring(firstSeperatorPosition + 1, lastSeperatorPosition)) - 1;
        int year = Integer.valueOf(date.substring(lastSeperatorPosition + 1));

        calendar.set(year, month, day);

        // DTEND is exclusive.
        if(endDate)
            calendar.add(Calendar.DAY_OF_YEAR, 1);

        return calendar.getTimeInMillis();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 0 is handled as success; any other code hides the spinner, shows a
        // retry toast and finishes without a calendar.
        if (requestCode == 1442) {
            if (resultCode == 0) {
                boolean regionListAvailable = data.getBooleanExtra("is_regions", false);
                ArrayList<String> schoolHolidaysLines = data.getStringArrayListExtra("lines");

                // With "is_regions" the lines are region names: the list switches to them in mode
                // 1 and the title is refreshed; otherwise the lines are holiday records turned
                // into a calendar.
                if(regionListAvailable) {
                    mRegionsSchoolHolidays = schoolHolidaysLines.toArray(new String[0]);
                    mMode = 1;
                    mListAdapter = new ListPickerDialogFragment.ListAdapter(mActivity, mRegionsSchoolHolidays, false);
                    mListView.setAdapter(mListAdapter);
                    mListView.setOnItemClickListener(this);
                    mDialogContent.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    refreshActionBar();
                } else
                    finish(addSchoolHolidaysCalendar(getSchoolHolidayItems(schoolHolidaysLines, mSelectedCountryCode)));
            } else {
                mProgressBar.setVisibility(View.GONE);
                Toast.makeText(mActivity, R.string.error_try_again, Toast.LENGTH_LONG).show();
                finish(false);
            }
        }
    }
}
