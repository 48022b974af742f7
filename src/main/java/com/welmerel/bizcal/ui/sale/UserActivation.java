/*
 * Decides when to promote a discounted sale and what regular price to show beside the discounted
 * one. A single shared instance reads the sale window (start and end day numbers), the discount
 * percentage and the repeat interval from SettingsHelper once, and every check then compares
 * today's UTC day number against that window. The dialog path and the drawer path each keep their
 * own last-shown day in settings, and dismissing the drawer entry writes a day past the window.
 * Price lookup maps the stored price string, exactly as formatted, to a regular price string
 * through six fixed tables.
 */
package com.welmerel.bizcal.ui.sale;

import android.app.Activity;
import android.content.Context;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ProUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class UserActivation {

  private static final Map<String, String> PRICE_MAP_US_30 = new HashMap<>();
  private static final Map<String, String> PRICE_MAP_EU_30 = new HashMap<>();
  private static final Map<String, String> PRICE_MAP_NATIVE_30 = new HashMap<>();

  /**
   * The 50 tables are used only when the stored percentage is exactly 50, and the 30 tables only
   * for exactly 30; any other percentage gets no old price.
   */
  private static final Map<String, String> PRICE_MAP_US_50 = new HashMap<>();
  private static final Map<String, String> PRICE_MAP_EU_50 = new HashMap<>();
  private static final Map<String, String> PRICE_MAP_NATIVE_50 = new HashMap<>();

  /**
   * Shared across callers so settings are read once; it holds whatever values were loaded when it
   * was last created.
   */
  private static UserActivation mUserActivationInstance = null;
  /**
   * A value of 0 in either sale day means no sale is configured, and every check below then
   * reports false.
   */
  private int mJulianDaySaleStart, mJulianDaySaleEnd, mPriceInPercent, mSaleDays;

  static {
    PRICE_MAP_US_30.put("A$4,95", "A$6,99");
    PRICE_MAP_US_30.put("\u20ac3,49", "\u20ac4,95");
    PRICE_MAP_US_30.put("R$6,95", "R$9,90");
    PRICE_MAP_US_30.put("DKK27,00", "DKK38,00");
    PRICE_MAP_US_30.put("\u20b9130,00", "\u20b9190,00");
    PRICE_MAP_US_30.put("\u20aa13,40", "\u20aa19,20");
    PRICE_MAP_US_30.put("JP\u00a5495", "JP\u00a5699");
    PRICE_MAP_US_30.put("CA$3,85", "CA$5,50");
    PRICE_MAP_US_30.put("19,90 $", "29,00 $");
    PRICE_MAP_US_30.put("NZ$4,49", "NZ$6,38");
    PRICE_MAP_US_30.put("NOK35,00", "NOK49,00");
    PRICE_MAP_US_30.put("PLN13,95", "PLN19,90");
    PRICE_MAP_US_30.put("\u20a93.700", "\u20a95.300");
    PRICE_MAP_US_30.put("RUB133,00", "RUB190,00");
    PRICE_MAP_US_30.put("SEK35,00", "SEK49,00");
    PRICE_MAP_US_30.put("CHF4,19", "CHF5,99");
    PRICE_MAP_US_30.put("SGD4,19", "SGD5,99");
    PRICE_MAP_US_30.put("HK$24,00", "HK$34,00");
    PRICE_MAP_US_30.put("NT$68,00", "NT$98,00");
    PRICE_MAP_US_30.put("CZK84,00", "CZK120,00");
    PRICE_MAP_US_30.put("TRY6,65", "TRY9,50");
    PRICE_MAP_US_30.put("HUF875,00", "HUF1.250,00");
    PRICE_MAP_US_30.put("US$3,99", "US$5,99");
    PRICE_MAP_US_30.put("\u00a32,79", "\u00a33,99");

    PRICE_MAP_EU_30.put("A$4,95", "A$6,99");
    PRICE_MAP_EU_30.put("3,49 \u20ac", "4,95 \u20ac");
    PRICE_MAP_EU_30.put("3,49\u00a0\u20ac", "4,95 \u20ac");
    PRICE_MAP_EU_30.put("6,95 R$", "9,90 R$");
    PRICE_MAP_EU_30.put("27,00 DKK", "38,00 DKK");
    PRICE_MAP_EU_30.put("130,00 \u20b9", "190,00 \u20b9");
    PRICE_MAP_EU_30.put("13,40 \u20aa", "19,20 \u20aa");
    PRICE_MAP_EU_30.put("495 JP\u00a5", "699 JP\u00a5");
    PRICE_MAP_EU_30.put("3,85 CA$", "5,50 CA$");
    PRICE_MAP_EU_30.put("19,90 Mex$", "29,00 Mex$");
    PRICE_MAP_EU_30.put("4,49 NZ$", "6,38 NZ$");
    PRICE_MAP_EU_30.put("35,00 NOK", "49,00 NOK");
    PRICE_MAP_EU_30.put("13,95 PLN", "19,90 PLN");
    PRICE_MAP_EU_30.put("3.700 \u20a9", "5.300 \u20a9");
    PRICE_MAP_EU_30.put("133,00 RUB", "190,00 RUB");
    PRICE_MAP_EU_30.put("35,00 SEK", "49,00 SEK");
    PRICE_MAP_EU_30.put("4,19 CHF", "5,99 CHF");
    PRICE_MAP_EU_30.put("4,19 SGD", "5,99 SGD");
    PRICE_MAP_EU_30.put("24,00 HK$", "34,00 HK$");
    PRICE_MAP_EU_30.put("68,00 NT$", "98,00 NT$");
    PRICE_MAP_EU_30.put("84,00 CZK", "120,00 CZK");
    PRICE_MAP_EU_30.put("6,65 TRY", "9,50 TRY");
    PRICE_MAP_EU_30.put("875,00 HUF", "1.250,00 HUF");
    PRICE_MAP_EU_30.put("3,99 US$", "5,99 US$");
    PRICE_MAP_EU_30.put("2,79 \u00a3", "3,99 \u00a3");

    PRICE_MAP_NATIVE_30.put("A$4,95", "A$6,99");
    PRICE_MAP_NATIVE_30.put("\u20ac 3,49", "\u20ac 4,95");
    PRICE_MAP_NATIVE_30.put("R$6,95", "R$9,90");
    PRICE_MAP_NATIVE_30.put("27,00 KR.", "38,00 KR.");
    PRICE_MAP_NATIVE_30.put("\u20b9130.00", "\u20b9190.00");
    PRICE_MAP_NATIVE_30.put("\u20aa 13.40", "\u20aa 19.20");
    PRICE_MAP_NATIVE_30.put("\u00a5 495", "\u00a5 699");
    PRICE_MAP_NATIVE_30.put("$3,85", "$5,50");
    PRICE_MAP_NATIVE_30.put("$19,90", "$29,00");
    PRICE_MAP_NATIVE_30.put("$4,49", "$6,38");
    PRICE_MAP_NATIVE_30.put("NOK 35,00", "NOK 49,00");
    PRICE_MAP_NATIVE_30.put("PLN 13,95", "PLN 19,90");
    PRICE_MAP_NATIVE_30.put("13,95 z\u0142", "19,90 z\u0142");
    PRICE_MAP_NATIVE_30.put("\u20a93,700", "\u20a95,300");
    PRICE_MAP_NATIVE_30.put("35,00 KR", "49,00 KR");
    PRICE_MAP_NATIVE_30.put("CHF 4,19", "CHF 5,99");
    PRICE_MAP_NATIVE_30.put("SGD 4,19", "SGD 5,99");
    PRICE_MAP_NATIVE_30.put("HK$24.00", "HK$34.00");
    PRICE_MAP_NATIVE_30.put("$68.00", "$98.00");
    PRICE_MAP_NATIVE_30.put("84,00 K\u010d", "120,00\u00a0K\u010d");
    PRICE_MAP_NATIVE_30.put("\u20ba6,65", "\u20ba9,50");
    PRICE_MAP_NATIVE_30.put("875,00 FT", "1 250,00 FT");
    PRICE_MAP_NATIVE_30.put("$3,99", "$5,99");
    PRICE_MAP_NATIVE_30.put("\u00a32,79", "\u00a33,99");

    PRICE_MAP_US_50.put("A$3,99", "A$7,99");
    PRICE_MAP_US_50.put("\u20ac2,47", "\u20ac4,95");
    PRICE_MAP_US_50.put("\u20ac2,97", "\u20ac5,95");
    PRICE_MAP_US_50.put("R$4,95", "R$9,90");
    PRICE_MAP_US_50.put("DKK22,00", "DKK44,00");
    PRICE_MAP_US_50.put("\u20b995,00", "\u20b9190,00");
    PRICE_MAP_US_50.put("\u20aa9,90", "\u20aa19,90");
    PRICE_MAP_US_50.put("JP\u00a5349", "JP\u00a5699");
    PRICE_MAP_US_50.put("CA$3,49", "CA$6,99");
    PRICE_MAP_US_50.put("14,50 $", "29,00 $");
    PRICE_MAP_US_50.put("NZ$3,99", "NZ$7,99");
    PRICE_MAP_US_50.put("NOK29,50", "NOK59,00");
    PRICE_MAP_US_50.put("PLN9,95", "PLN19,90");
    PRICE_MAP_US_50.put("\u20a92.950", "\u20a95.900");
    PRICE_MAP_US_50.put("RUB120,00", "RUB240,00");
    PRICE_MAP_US_50.put("SEK29,50", "SEK59,00");
    PRICE_MAP_US_50.put("CHF2,99", "CHF5,99");
    PRICE_MAP_US_50.put("SGD3,49", "SGD6,99");
    PRICE_MAP_US_50.put("HK$23,00", "HK$46,00");
    PRICE_MAP_US_50.put("NT$49,00", "NT$98,00");
    PRICE_MAP_US_50.put("CZK60,00", "CZK120,00");
    PRICE_MAP_US_50.put("TRY4,75", "TRY9,50");
    PRICE_MAP_US_50.put("HUF625,00", "HUF1.250,00");
    PRICE_MAP_US_50.put("US$3,49", "US$6,99");
    PRICE_MAP_US_50.put("\u00a32,49", "\u00a34,99");

    PRICE_MAP_EU_50.put("3,99 AU$", "7,99 AU$");
    PRICE_MAP_EU_50.put("2,47 \u20ac", "4,95 \u20ac");
    PRICE_MAP_EU_50.put("2,97\u00a0\u20ac", "5,95 \u20ac");
    PRICE_MAP_EU_50.put("4,95 R$", "9,90 R$");
    PRICE_MAP_EU_50.put("22,00 DKK", "44,00 DKK");
    PRICE_MAP_EU_50.put("95,00 \u20b9", "190,00 \u20b9");
    PRICE_MAP_EU_50.put("9,90 \u20aa", "19,90 \u20aa");
    PRICE_MAP_EU_50.put("349 JP\u00a5", "699 JP\u00a5");
    PRICE_MAP_EU_50.put("3,49 CA$", "6,99 CA$");
    PRICE_MAP_EU_50.put("14,50 Mex$", "29,00 Mex$");
    PRICE_MAP_EU_50.put("3,99 NZ$", "7,99 NZ$");
    PRICE_MAP_EU_50.put("29,50 NOK", "59,00 NOK");
    PRICE_MAP_EU_50.put("9,95 PLN", "19,90 PLN");
    PRICE_MAP_EU_50.put("2.950 \u20a9", "5.900 \u20a9");
    PRICE_MAP_EU_50.put("120,00 RUB", "240,00 RUB");
    PRICE_MAP_EU_50.put("29,50 SEK", "59,00 SEK");
    PRICE_MAP_EU_50.put("2,99 CHF", "5,99 CHF");
    PRICE_MAP_EU_50.put("3,49 SGD", "6,99 SGD");
    PRICE_MAP_EU_50.put("23,00 HK$", "46,00 HK$");
    PRICE_MAP_EU_50.put("49,00 NT$", "98,00 NT$");
    PRICE_MAP_EU_50.put("60,00 CZK", "120,00 CZK");
    PRICE_MAP_EU_50.put("4,75 TRY", "9,50 TRY");
    PRICE_MAP_EU_50.put("625,00 HUF", "1.250,00 HUF");
    PRICE_MAP_EU_50.put("3,49 US$", "6,99 US$");
    PRICE_MAP_EU_50.put("2,49 \u00a3", "4,99 \u00a3");

    // A repeated key in a HashMap just overwrites the earlier entry, so identical pairs here leave
    // the table unchanged.
    PRICE_MAP_NATIVE_50.put("$3,99", "$7,99");
    PRICE_MAP_NATIVE_50.put("\u20ac 2,47", "\u20ac 4,95");
    PRICE_MAP_NATIVE_50.put("\u20ac 2,97", "\u20ac 5,95");
    PRICE_MAP_NATIVE_50.put("R$4,95", "R$9,90");
    PRICE_MAP_NATIVE_50.put("19,00 KR.", "38,00 KR.");
    PRICE_MAP_NATIVE_50.put("\u20b995.00", "\u20b9190.00");
    PRICE_MAP_NATIVE_50.put("\u20aa 9.90", "\u20aa 19.90");
    PRICE_MAP_NATIVE_50.put("\u00a5 349", "\u00a5 699");
    PRICE_MAP_NATIVE_50.put("$3,49", "$6,99");
    PRICE_MAP_NATIVE_50.put("$14,50", "$29,00");
    PRICE_MAP_NATIVE_50.put("$3,99", "$7,99");
    PRICE_MAP_NATIVE_50.put("NOK 29,50", "NOK 59,00");
    PRICE_MAP_NATIVE_50.put("PLN 9,95", "PLN 19,90");
    PRICE_MAP_NATIVE_50.put("9,95 z\u0142", "19,90 z\u0142");
    PRICE_MAP_NATIVE_50.put("\u20a92,950", "\u20a95,900");
    PRICE_MAP_NATIVE_50.put("29,50 KR", "59,00 KR");
    PRICE_MAP_NATIVE_50.put("CHF 2,99", "CHF 5,99");
    PRICE_MAP_NATIVE_50.put("SGD 3,49", "SGD 6,99");
    PRICE_MAP_NATIVE_50.put("HK$23.00", "HK$46.00");
    PRICE_MAP_NATIVE_50.put("$49.00", "$98.00");
    PRICE_MAP_NATIVE_50.put("60,00 K\u010d", "120,00\u00a0K\u010d");
    PRICE_MAP_NATIVE_50.put("\u20ba4,75", "\u20ba9,50");
    PRICE_MAP_NATIVE_50.put("625,00 FT", "1 250,00 FT");
    PRICE_MAP_NATIVE_50.put("$3,49", "$6,99");
    PRICE_MAP_NATIVE_50.put("\u00a32,49", "\u00a34,99");
  }

  /**
   * Pass forceNew as true after the sale settings change, because an existing instance never
   * re-reads them on its own.
   */
  public static UserActivation getInstance(Context context, boolean forceNew) {
    if(mUserActivationInstance == null || forceNew) {
      mUserActivationInstance = new UserActivation(context);
    }
    return mUserActivationInstance;
  }

  /**
   * With a null context all four fields stay 0, so the instance behaves as if no sale exists
   * rather than failing.
   */
  private UserActivation(Context context) {
    if(context == null) {
      return;
    }
    mJulianDaySaleStart = SettingsHelper.Setup.getSaleDataJulianDayStart(context);
    mJulianDaySaleEnd = SettingsHelper.Setup.getSaleDataJulianDayEnd(context);
    mPriceInPercent = SettingsHelper.Setup.getSaleDataPriceInPercent(context);
    mSaleDays = SettingsHelper.Setup.getSaleDataDaysShown(context);
  }

  /**
   * Returns true only when it actually launched the dialog. The feature check with id 7 also
   * suppresses the dialog, and a missing start or end day disables it.
   */
  public boolean showSaleDialog(Activity activity, boolean afterStartUp) {
    if(activity == null || ProUtil.isFeatureEnabled(activity, activity, 7) || mJulianDaySaleStart == 0 || mJulianDaySaleEnd == 0) {
      return false;
    }
    int currentDay = DateTimeUtil.getJulianDay(getCalendarUTCInstance());
    // Inside the window, a startup call shows the dialog only if at least mSaleDays days have
    // passed since it was last shown: last shown 100, mSaleDays 3, today 102 gives 2 and nothing
    // happens, while today 103 gives 3 and it shows. With afterStartUp false the interval is
    // ignored.
    if(currentDay >= mJulianDaySaleStart && currentDay <= mJulianDaySaleEnd && ((currentDay - SettingsHelper.Setup.getLastDaySaleDialogShown(activity)) >= mSaleDays || !afterStartUp)) {
      // The day is saved before launching so the next startup check measures the interval from
      // today.
      SettingsHelper.Setup.setLastDaySaleDialogShown(activity, currentDay);

      activity.startActivity(DialogActivity.getIntent(activity, SaleDialogFragment.class, SaleDialogFragment.createBundle()));
      return true;
    }

    return false;
  }

  /**
   * Unlike showSaleDialog, this ignores the feature check and the repeat interval and looks only
   * at whether today falls in the inclusive window.
   */
  public boolean isSaleActive() {
    int currentDay = DateTimeUtil.getJulianDay(getCalendarUTCInstance());
    // A current day of 0 is treated like an unset window, so a zero day number never counts as
    // inside a sale.
    return mJulianDaySaleStart != 0 && mJulianDaySaleEnd != 0 && currentDay != 0 && currentDay >= mJulianDaySaleStart && currentDay <= mJulianDaySaleEnd;
  }

  /**
   * Uses its own drawer-specific last-shown day, separate from the one the dialog path stores.
   */
  public boolean showSaleDrawerEntry(Context context) {
    if(context == null || mJulianDaySaleStart == 0 || mJulianDaySaleEnd == 0) {
      return false;
    }
    int lastSaleDialogShortDialog = SettingsHelper.Setup.getLastDaySaleDialogShownInDrawer(context);
    int currentDay = DateTimeUtil.getJulianDay(getCalendarUTCInstance());
    // The stored drawer day stays at or below the sale end until saleDialogDismissed writes end
    // plus one: with end 200 it stores 201, and 201 <= 200 fails, so the entry stays hidden for
    // the rest of that sale. A later sale with a higher end day shows it again.
    return (currentDay >= mJulianDaySaleStart && currentDay <= mJulianDaySaleEnd && lastSaleDialogShortDialog <= mJulianDaySaleEnd);
  }

  /**
   * Stores a day past the current window instead of today so the entry hides until the window
   * ends, whatever day the user dismissed it.
   */
  public void saleDialogDismissed(Context context) {
    SettingsHelper.Setup.setLastDaySaleDialogShownInDrawer(context, mJulianDaySaleEnd + 1);
  }

  /**
   * Only 30 and 50 select a price table in getOldPriceForSale.
   */
  public int getPriceInPercent() {
    return mPriceInPercent;
  }

  /**
   * 0 means no sale start is stored.
   */
  public int getJulianDaySaleStart() {
    return mJulianDaySaleStart;
  }

  public int getJulianDaySaleEnd() {
    return mJulianDaySaleEnd;
  }

  /**
   * Returns the regular price that pairs with the stored discounted price, or null when the
   * context is null, the percentage is neither 30 nor 50, or the string appears in none of the
   * three tables for that percentage.
   */
  public String getOldPriceForSale(Context context) {
    if(context != null) {
      String currentPrice = SettingsHelper.ProStatus.getProPackagePrice(context);
      String oldPrice;
      if (mPriceInPercent == 30) {
        // Tables are tried native, then US, then EU, and the first match wins; for example
        // "A$4,95" is found in the native table and never reaches the US table.
        oldPrice = PRICE_MAP_NATIVE_30.get(currentPrice);
        if (oldPrice == null) {
          oldPrice = PRICE_MAP_US_30.get(currentPrice);
        }
        if (oldPrice == null) {
          oldPrice = PRICE_MAP_EU_30.get(currentPrice);
        }
        return oldPrice;
      } else if (mPriceInPercent == 50) {
        oldPrice = PRICE_MAP_NATIVE_50.get(currentPrice);
        if (oldPrice == null) {
          oldPrice = PRICE_MAP_US_50.get(currentPrice);
        }
        if (oldPrice == null) {
          oldPrice = PRICE_MAP_EU_50.get(currentPrice);
        }
        return oldPrice;
      }
    }
    return null;
  }

  /**
   * Every day comparison here takes its current day from this calendar, so the day number comes
   * from a calendar in the UTC zone rather than the device's own zone.
   */
  public static Calendar getCalendarUTCInstance(){
    return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
  }

}
