/*
 * Base for fragments shown inside a DialogActivity: it inflates a shared frame with a toolbar, a
 * content area and an optional pair of bottom buttons, and asks subclasses for the content view,
 * title, toolbar menu and close action. Button text and listeners may be set before the view
 * exists; they are stored and reapplied in onCreateView. Toolbar colors start from the theme in
 * onCreate and can be replaced by setToolbarColor, which retints the title, navigation and
 * overflow icons to match.
 */
package com.welmerel.bizcal.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.misc.DrawerIconDrawable;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public abstract class BaseDialogFragment extends BaseAnalyticsFragment {

    /**
     * Set in onCreate; the cast throws ClassCastException if the host activity is not a
     * DialogActivity.
     */
    protected DialogActivity mActivity;
    protected View mSpaceTop;
    protected View mSpaceBottom;
    protected ViewGroup mDialogContent;
    private View mDividerHorizontal;
    private ViewGroup mButtonContainer;
    /**
     * Text and listeners are kept so that setter calls made before onCreateView can be replayed
     * once the buttons are inflated.
     */
    private String mPositiveText;
    private String mNegativeText;
    private View.OnClickListener mPositiveListener;
    private View.OnClickListener mNegativeListener;
    private int mCount = 0;
    /**
     * Color for toolbar title and icons; set from the theme in onCreate and replaced by
     * setToolbarColor.
     */
    private int mActionbarContentColor;
    private TextView mNegativeButton;
    protected TextView mPositiveButton;
    protected DrawerIconDrawable mDrawerIconDrawable;
    protected Toolbar mToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();

        // Computed here, before onCreateView runs, because refreshActionBar reads it while the
        // view is being built.
        int theme = Settings.Themecolor.getTheme(mActivity);
        mActionbarContentColor = ThemeUtil.getActionbarContentColor(mActivity, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_base, container, false);

        mDividerHorizontal = view.findViewById(R.id.dialog_divider_horizontal);
        mSpaceTop = view.findViewById(R.id.dialog_space_top);
        mSpaceBottom = view.findViewById(R.id.dialog_space_bottom);
        mButtonContainer = (ViewGroup) view.findViewById(R.id.dialog_button_container);
        mPositiveButton = (TextView) view.findViewById(R.id.dialog_positive_button);
        mNegativeButton = (TextView) view.findViewById(R.id.dialog_negative_button);
        // Replays any text and listener passed to the setters before the buttons existed; if none
        // were set, the text is null, both buttons end up GONE and the button bar is hidden.
        setPositiveButton(mPositiveText, mPositiveListener);
        setNegativeButton(mNegativeText, mNegativeListener);

        // Content
        mDialogContent = (ViewGroup) view.findViewById(R.id.dialog_content);
        View contentView = getContentView(inflater, mDialogContent, savedInstanceState);
        // Index 1 places the subclass content after the child already at index 0 of
        // dialog_content; ViewGroup.addView throws if that container has no child yet.
        mDialogContent.addView(contentView, 1);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);

        mDrawerIconDrawable = new DrawerIconDrawable(getResources());
        mDrawerIconDrawable.setParameter(1f);
        mDrawerIconDrawable.setStrokeColor(getResources().getColor(R.color.dialog_title));

        // The first background always uses the theme's action bar color; setToolbarColor can
        // replace it later.
        mToolbar.setBackground(new ColorDrawable(
                ThemeUtil.getActionbarColor(mActivity, Settings.Themecolor.getTheme(mActivity))));
        mToolbar.setNavigationIcon(mDrawerIconDrawable);
        // Navigation taps close the dialog through the subclass's callFinish.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFinish();
            }
        });
        // Routes toolbar menu clicks to the fragment's onOptionsItemSelected, so subclasses handle
        // items added in inflateMenu the same way as options-menu items.
        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onOptionsItemSelected(item);
            }
        });
        inflateMenu(mToolbar);
        refreshActionBar();

        return view;
    }

    protected abstract View getContentView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState);

    public abstract String getTitle(Resources resources);

    /**
     * Hook for subclasses to add items to the toolbar; empty by default.
     */
    public void inflateMenu(Toolbar toolbar){
    }

    /**
     * Reapplies title and content color to the toolbar; does nothing until onCreateView has set
     * mToolbar.
     */
    public void refreshActionBar(){
        if(mToolbar!=null)
        {
            mDrawerIconDrawable = (DrawerIconDrawable) Util
                    .colorizeDrawable(mDrawerIconDrawable, mActionbarContentColor);

            mToolbar.setTitle(getTitle(mActivity.getResources()));
            mToolbar.setTitleTextColor(mActionbarContentColor);
            // The navigation icon is hidden when the fragment has no tag or its tag equals the
            // activity's start fragment, and shown otherwise.
            mToolbar.setNavigationIcon(
                    (getTag() == null || getTag().equals(mActivity.getStartFragment())) ? null :
                            mDrawerIconDrawable);
            mToolbar.setOverflowIcon(Util
                    .colorizeDrawable(mToolbar.getOverflowIcon(), mActionbarContentColor));
        }
    }

    /**
     * Sets the toolbar background and returns the matching content color so callers can tint their
     * own views. A color of 0 or Color.BLACK counts as unset and falls back to the theme's action
     * bar and content colors; any other color becomes the background, with the content color
     * picked by ColorUtil.getTextColorForBackground. Call only after onCreateView, since mToolbar
     * is used directly.
     */
    public int setToolbarColor(int color) {
        if (color == 0 || color == Color.BLACK) {
            int theme = Settings.Themecolor.getTheme(mActivity);
            mActionbarContentColor = ThemeUtil.getActionbarContentColor(mActivity, theme);
            mToolbar.setBackground(
                    new ColorDrawable(ThemeUtil.getActionbarColor(mActivity, theme)));
        } else {
            mActionbarContentColor = ColorUtil.getTextColorForBackground(color);
            mToolbar.setBackground(new ColorDrawable(color));
        }

        mDrawerIconDrawable = (DrawerIconDrawable) Util
                .colorizeDrawable(mDrawerIconDrawable, mActionbarContentColor);
        mToolbar.setTitleTextColor(mActionbarContentColor);
        mToolbar.setNavigationIcon(
                (getTag() == null || getTag().equals(mActivity.getStartFragment())) ? null :
                        mDrawerIconDrawable);
        mToolbar.setOverflowIcon(
                Util.colorizeDrawable(mToolbar.getOverflowIcon(), mActionbarContentColor));

        return mActionbarContentColor;
    }

    public abstract void callFinish();

    /**
     * Resolves the string resource and delegates; getString needs the fragment to be attached to
     * an activity.
     */
    public void setPositiveButton(int textResId, View.OnClickListener listener) {
        mPositiveText = getString(textResId);
        setPositiveButton(mPositiveText, listener);
    }

    /**
     * Stores text and listener, and applies them if the button is inflated: null text hides the
     * button, and the listener is set even when null. With null text the old label stays on the
     * button but it is no longer shown.
     */
    public void setPositiveButton(String text, View.OnClickListener listener) {
        mPositiveText = text;
        mPositiveListener = listener;
        if (mPositiveButton != null) {
            mPositiveButton.setVisibility(mPositiveText == null ? View.GONE : View.VISIBLE);
            if (text != null) {
                mPositiveButton.setText(text);
            }
            mPositiveButton.setOnClickListener(listener);
            setDividerVisibility();
        }
    }

    public void setNegativeButton(int textResId, View.OnClickListener listener) {
        mNegativeText = getString(textResId);
        setNegativeButton(mNegativeText, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        mNegativeText = text;
        mNegativeListener = listener;
        if (mNegativeButton != null) {
            mNegativeButton.setVisibility(mNegativeText == null ? View.GONE : View.VISIBLE);
            if (text != null) {
                mNegativeButton.setText(text);
            }
            mNegativeButton.setOnClickListener(listener);
            setDividerVisibility();
        }
    }

    /**
     * The divider and button bar stay visible while at least one button is visible; for example,
     * positive text set and negative text null leaves the bar showing with one button. It reads
     * both buttons, so both must have been found in onCreateView.
     */
    private void setDividerVisibility() {
        if (mNegativeButton.getVisibility() == View.GONE
                && mPositiveButton.getVisibility() == View.GONE) {
            mDividerHorizontal.setVisibility(View.GONE);
            mButtonContainer.setVisibility(View.GONE);
        } else {
            mDividerHorizontal.setVisibility(View.VISIBLE);
            mButtonContainer.setVisibility(View.VISIBLE);
        }
    }

    public Toolbar getToolbar(){
        return mToolbar;
    }
}
