package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;

import com.welmerel.bizcal.data.settings.Settings;
import com.dftsoft.fopz.app.R;

/**
 * Colours of the app's chrome per colour theme. Theme ids as stored by Settings.Themecolor: 0
 * Light, 1 Dark, 2 Snow White, 3 Full Dark, 4 Blue Diamond, 5 Dark Blue Diamond, 6 Ocean Breeze,
 * 7 Dark Ocean Breeze, 8 Violet Bloom, 9 Dark Violet Bloom, 10 Light Red, 11 Dark Red, 12 Mother
 * Nature, 13 Dark Mother Nature, 14 Warm Sunset, 15 Dark Warm Sunset, 16 Grey, 17 Dark Grey, 18
 * Strawberry Cake, 19 Pink Lady, 20 Blue Sky, 21 Caramel Coffee. An unknown id gets the Light
 * colours.
 */
public class ThemeUtil {

    /**
     * Action bar (and favourite bar) colour per theme; index 0 comes from the resources.
     */
    private static final int[] PRIMARY = {
            0,          // 0 light: R.color.actionbar_background
            0xFF212121, // 1 dark
            0xFFFFFFFF, // 2 snow white
            0xFF000000, // 3 full dark
            0xFF1565C0, // 4 blue diamond
            0xFF0D47A1, // 5 dark blue diamond
            0xFF0097A7, // 6 ocean breeze
            0xFF006064, // 7 dark ocean breeze
            0xFF7B1FA2, // 8 violet bloom
            0xFF4A148C, // 9 dark violet bloom
            0xFFD32F2F, // 10 light red
            0xFFB71C1C, // 11 dark red
            0xFF388E3C, // 12 mother nature
            0xFF1B5E20, // 13 dark mother nature
            0xFFF57C00, // 14 warm sunset
            0xFFE65100, // 15 dark warm sunset
            0xFF616161, // 16 grey
            0xFF424242, // 17 dark grey
            0xFFE91E63, // 18 strawberry cake
            0xFFF06292, // 19 pink lady
            0xFF039BE5, // 20 blue sky
            0xFF795548  // 21 caramel coffee
    };

    /**
     * Floating action button colour per theme; index 0 comes from the resources.
     */
    private static final int[] ACCENT = {
            0,          // 0 light: R.color.accent
            0xFFFF8F00, // 1 dark
            0xFFFFFFFF, // 2 snow white
            0xFF424242, // 3 full dark
            0xFFFF6F00, // 4 blue diamond
            0xFFFF6F00, // 5 dark blue diamond
            0xFFFFA000, // 6 ocean breeze
            0xFFFFA000, // 7 dark ocean breeze
            0xFF00BFA5, // 8 violet bloom
            0xFF00BFA5, // 9 dark violet bloom
            0xFF455A64, // 10 light red
            0xFF455A64, // 11 dark red
            0xFFFF8F00, // 12 mother nature
            0xFFFF8F00, // 13 dark mother nature
            0xFF5D4037, // 14 warm sunset
            0xFF5D4037, // 15 dark warm sunset
            0xFFFF8F00, // 16 grey
            0xFFFF8F00, // 17 dark grey
            0xFF6D4C41, // 18 strawberry cake
            0xFF7B1FA2, // 19 pink lady
            0xFFFF8F00, // 20 blue sky
            0xFFFFB300  // 21 caramel coffee
    };

    private static final int DRAWER_TOP_LIGHT = 0xFFFFFFFF;
    private static final int DRAWER_TOP_DARK = 0xFF303030;
    private static final int POPUP_LIGHT = 0xFFFFFFFF;
    private static final int POPUP_DARK = 0xFF424242;

    private static int index(int theme) {
        return theme >= 0 && theme < PRIMARY.length ? theme : 0;
    }

    public static boolean isDarkTheme(int theme) {
        switch (theme) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
            case 13:
            case 15:
            case 17:
                return true;
            default:
                return false;
        }
    }

    public static int getActionbarColor(Context context, int theme) {
        int i = index(theme);
        return i == 0 ? ContextCompat.getColor(context, R.color.actionbar_background) : PRIMARY[i];
    }

    /**
     * Black on Snow White, white on every other theme.
     */
    public static int getActionbarContentColor(Context context, int theme) {
        return index(theme) == 2 ? Color.BLACK : Color.WHITE;
    }

    /**
     * A darker action bar colour. Snow White keeps the status bar colour the user stored
     * ("statusbar_color_white"): white where dark status bar icons exist (API 23), else black.
     */
    public static int getStatusbarColor(Context context, int theme) {
        if (index(theme) == 2) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("statusbar_color_white",
                    Build.VERSION.SDK_INT >= 23 ? Color.WHITE : Color.BLACK);
        }
        return getDarkerLighterColor(getActionbarColor(context, theme), true);
    }

    public static int getFavoritebarColor(Context context, int theme) {
        return getActionbarColor(context, theme);
    }

    /**
     * Index 0 the text colour of the selected favourite, index 1 of the others.
     */
    public static int[] getFavoritebarTextColors(Context context, int theme) {
        int color = getActionbarContentColor(context, theme);
        return new int[]{color, Color.argb(179, Color.red(color), Color.green(color), Color.blue(color))};
    }

    /**
     * Index 0 the normal colour, index 1 the pressed colour.
     */
    public static int[] getFabColors(Context context, int theme) {
        int i = index(theme);
        int color = i == 0 ? ContextCompat.getColor(context, R.color.accent) : ACCENT[i];
        return new int[]{color, getDarkerLighterColor(color, i != 3)};
    }

    public static int getFabIconColor(Context context, int theme) {
        return computeTextColorOnColoredBgIsWhite(getFabColors(context, theme)[0]) ? Color.WHITE : Color.BLACK;
    }

    /**
     * The drawer top of the base theme (Light or Dark) whose style attributes colour the drawer.
     */
    public static int getDrawerTopDefaultColor(int theme) {
        return isDarkTheme(theme) ? DRAWER_TOP_DARK : DRAWER_TOP_LIGHT;
    }

    /**
     * Full Dark has its own black drawer; every other theme uses its base theme's colour.
     */
    public static int getDrawerTopColor(Context context, int theme) {
        return index(theme) == 3 ? Color.BLACK : getDrawerTopDefaultColor(theme);
    }

    public static int getDrawerTopTextColor(Context context, int theme) {
        return computeTextColorOnColoredBgIsWhite(getDrawerTopColor(context, theme)) ? Color.WHITE : 0xDE000000;
    }

    public static int getDrawerTopDateColor(Context context, int theme) {
        return computeTextColorOnColoredBgIsWhite(getDrawerTopColor(context, theme)) ? 0xB3FFFFFF : 0x8A000000;
    }

    public static int getDrawerBottomColor(Context context, int theme) {
        if (index(theme) == 3) {
            return Color.BLACK;
        }
        return isDarkTheme(theme) ? 0xFF212121 : 0xFFFAFAFA;
    }

    public static int getDrawerBottomContentColor(Context context, int theme) {
        return computeTextColorOnColoredBgIsWhite(getDrawerBottomColor(context, theme)) ? 0xB3FFFFFF : 0xFF757575;
    }

    /**
     * Background of the selected drawer row: the action bar colour of the current theme, lighter
     * in the top part of the drawer.
     */
    public static int getDrawerActiveBgColor(Context context, boolean topPart) {
        int theme = Settings.Themecolor.getTheme(context);
        int color = getActionbarColor(context, theme);
        if (index(theme) == 2 || index(theme) == 3) {
            color = isDarkTheme(theme) ? 0xFF424242 : 0xFFE0E0E0;
        }
        return topPart ? Color.argb(77, Color.red(color), Color.green(color), Color.blue(color)) : color;
    }

    /**
     * The popup of the month view: white on light themes, dark grey on dark ones.
     */
    public static int getMonthPopupDefaultColor(int theme) {
        return isDarkTheme(theme) ? POPUP_DARK : POPUP_LIGHT;
    }

    /**
     * Full Dark has a darker popup than its base theme.
     */
    public static int getMonthPopupColor(Context context, int theme) {
        return index(theme) == 3 ? 0xFF212121 : getMonthPopupDefaultColor(theme);
    }

    /**
     * Background of the month view's days of the previous and next month, as set for the theme.
     */
    public static int getLastNextMonthColor(Context context, int theme) {
        switch (theme) {
            case 1:
                return Settings.Themecolor.getLastNextMonthBackgroundColorDark(context);
            case 2:
                return Settings.Themecolor.getLastNextMonthBackgroundColorWhite(context);
            case 3:
                return Settings.Themecolor.getLastNextMonthBackgroundColorFullDark(context);
            case 4:
                return Settings.Themecolor.getLastNextMonthBackgroundColorBlueDiamond(context);
            case 5:
                return Settings.Themecolor.getLastNextMonthBackgroundColorDarkBlueDiamond(context);
            case 6:
                return Settings.Themecolor.getLastNextMonthBackgroundColorCyan(context);
            case 7:
                return Settings.Themecolor.getLastNextMonthBackgroundColorDarkCyan(context);
            case 8:
                return Settings.Themecolor.getLastNextMonthBackgroundColorVioletBloom(context);
            case 9:
                return Settings.Themecolor.getLastNextMonthBackgroundColorDarkVioletBloom(context);
            case 10:
                return Settings.Themecolor.getLastNextMonthBackgroundColorLightRed(context);
            case 11:
                return Settings.Themecolor.getLastNextMonthBackgroundColorDarkRed(context);
            case 12:
                return Settings.Themecolor.getLastNextMonthBackgroundColorMotherNature(context);
            case 13:
                return Settings.Themecolor.getLastNextMonthBackgroundColorDarkMotherNature(context);
            case 14:
                return Settings.Themecolor.getLastNextMonthBackgroundColorWarmSunset(context);
            case 15:
                return Settings.Themecolor.getLastNextMonthBackgroundColorDarkWarmSunset(context);
            case 16:
                return Settings.Themecolor.getLastNextMonthBackgroundColorGrey(context);
            case 17:
                return Settings.Themecolor.getLastNextMonthBackgroundColorDarkGrey(context);
            case 18:
                return Settings.Themecolor.getLastNextMonthBackgroundColorStrawberryCake(context);
            case 19:
                return Settings.Themecolor.getLastNextMonthBackgroundColorPinkLady(context);
            case 20:
                return Settings.Themecolor.getLastNextMonthBackgroundColorBlueSky(context);
            case 21:
                return Settings.Themecolor.getLastNextMonthBackgroundColorCaramelCoffee(context);
            default:
                return Settings.Themecolor.getLastNextMonthBackgroundColorLight(context);
        }
    }

    /**
     * True when white text reads well on the colour (same rule as BaseItem).
     */
    public static boolean computeTextColorOnColoredBgIsWhite(int color) {
        int textColor = ColorUtil.getTextColorForBackground(color);
        return Color.red(textColor) == 255 && Color.green(textColor) == 255 && Color.blue(textColor) == 255;
    }

    /**
     * The colour with 80 % of its brightness (darker) or 20 % closer to white (lighter); alpha is
     * kept.
     */
    public static int getDarkerLighterColor(int color, boolean darker) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (darker) {
            hsv[2] *= 0.8f;
        } else {
            hsv[1] *= 0.8f;
            hsv[2] = hsv[2] + (1f - hsv[2]) * 0.2f;
        }
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Dark status bar icons on a light status bar colour (API 23). A colour of 0 stands for the
     * theme's status bar colour.
     */
    public static void updateStatusBarIconColor(Activity activity, int statusBarColor) {
        if (activity == null || Build.VERSION.SDK_INT < 23) {
            return;
        }
        if (statusBarColor == 0) {
            statusBarColor = getStatusbarColor(activity, Settings.Themecolor.getTheme(activity));
        }
        View decorView = activity.getWindow().getDecorView();
        int flags = decorView.getSystemUiVisibility();
        if (computeTextColorOnColoredBgIsWhite(statusBarColor)) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decorView.setSystemUiVisibility(flags);
    }

    /**
     * A white navigation bar with dark buttons on Snow White (API 27), black otherwise.
     */
    public static void updateNavigationBarColor(Activity activity) {
        if (activity == null || Build.VERSION.SDK_INT < 21) {
            return;
        }
        Window window = activity.getWindow();
        boolean light = index(Settings.Themecolor.getTheme(activity)) == 2 && Build.VERSION.SDK_INT >= 27;
        window.setNavigationBarColor(light ? Color.WHITE : Color.BLACK);
        if (Build.VERSION.SDK_INT >= 26) {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            if (light) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }
}
