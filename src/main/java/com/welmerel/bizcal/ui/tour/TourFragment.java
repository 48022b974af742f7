/*
 * Shows one page of an onboarding tour from a TourPage that newInstance stores as JSON and
 * onCreate reads back. onCreateView uses the page's fields to build a header image with optional
 * overlays, a rate-us star bar, store advert views, a go-pro or advert button, and a primary and a
 * secondary text section. Both text sections are filled by the static setContent, which either
 * lists each string as a bullet row or shows the first string with an optional activate-feature
 * button. mTourPage must be set in onCreate before onCreateView runs, because every view step
 * reads it; resource id fields set to -1 mean the element is absent.
 */
package com.welmerel.bizcal.ui.tour;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.UpdateUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.bizcal.view.IconTextView;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;
import java.util.Locale;

public class TourFragment extends Fragment {

    /**
     * Page decoded from the "page" argument; it stays null when the fragment has no arguments.
     */
    private TourPage mTourPage;

    // Views
    @BindView(R.id.tour_image) ImageView headerImage;
    @BindView(R.id.tour_image_shadow) View headerImageShadow;
    @BindView(R.id.tour_image_overlay) ImageView headerImageOverlay;
    @BindView(R.id.tour_text_overlay) TextView headerTextOverlay;
    @BindView(R.id.tour_extended_text_overlay) TextView headerExtendedTextOverlay;
    @BindView(R.id.tour_extended_welcome_overlay) LinearLayout headerExtendedWelcomeOverlay;
    @BindView(R.id.tour_primary_title) TextView primaryTitle;
    @BindView(R.id.tour_primary_text) TextView primaryText;
    @BindView(R.id.tour_primary_container) LinearLayout primaryContainer;
    @BindView(R.id.tour_secondary_title) TextView secondaryTitle;
    @BindView(R.id.tour_secondary_text) TextView secondaryText;
    @BindView(R.id.tour_secondary_container) LinearLayout secondaryContainer;
    @BindView(R.id.tour_go_pro_layout) FrameLayout goProLayout;
    @BindView(R.id.tour_activate_feature) IconTextView activateFeatureButton;

    @BindView(R.id.tour_rate_us_layout) LinearLayout rateUsLayout;

    @BindView(R.id.tour_calendar_store_advert_layout) LinearLayout calendarStoreLayout;
    @BindView(R.id.tour_calendar_store_advert_icon) IconImageView calendarStoreIcon;
    @BindView(R.id.tour_calendar_store_advert_button) Button calendarStoreButton;
    @BindView(R.id.tour_calendar_store_event_advert_button) Button calendarStoreEventAdvertButton;

    public TourFragment() {
        // Required empty public constructor
    }

    /**
     * The page goes into the arguments bundle as a JSON string rather than as a reference, so it
     * is still there when the fragment is recreated from its saved arguments.
     */
    public static TourFragment newInstance(TourPage tourPage) {
        Bundle args = new Bundle();
        args.putString("page", Util.getGson().toJson(tourPage));
        TourFragment fragment = new TourFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the same "page" key that newInstance writes, so each fragment gets its own
        // TourPage object from the JSON round trip.
        if (getArguments() != null) mTourPage = Util.getGson().fromJson(getArguments().getString("page"), TourPage.class);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_tour, container, false);
        // Binding must come before any annotated view field is used, since those fields are null
        // until then.
        ButterKnife.bind(this, view);

        // header image
        headerImage.setImageResource(mTourPage.image);

        // header image and text overlay
        if (mTourPage.imageOverlay != -1) headerImageOverlay.setImageResource(mTourPage.imageOverlay);
        // A value of -1 marks an absent overlay, so the view is left as the layout defines it.
        if (mTourPage.textOverlay != -1) headerTextOverlay.setText(mTourPage.textOverlay);

        // header extended text and rate us bar overlay
        if (mTourPage.extendedTextOverlay != -1 ){
            headerExtendedTextOverlay.setText(mTourPage.extendedTextOverlay);
            headerExtendedWelcomeOverlay.setVisibility(View.VISIBLE);
            // The star bar and the store advert are built only when getActiveStore returns 1; in
            // any other case the rate bar is hidden.
            if(StoreUtil.getActiveStore() == 1) {

                // Set rate bar
                for (int i = 0; i < 5; i++) {
                    ImageView imageView = new ImageView(getActivity().getApplicationContext());
                    imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    imageView.setImageDrawable(Util.colorizeDrawable(getResources().getDrawable(R.drawable.ic_star_18dp),
                            getResources().getColor(R.color.tour_rate_us_star)));
                    // Each star is inserted at index 0, so the five passes put five stars ahead of
                    // any children already in the layout.
                    rateUsLayout.addView(imageView, 0);
                }
                rateUsLayout.setVisibility(View.VISIBLE);
                rateUsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        BizCalApplication.sendEvent(getActivity(), "RateUs", String.valueOf(2340), null, 1);
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // NEW_TASK lets the store page open as its own task.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.welmerel.bizcal"));
                        startActivity(i);
                    }
                });

                // Show Calendar Store advert
                if (!Util.isPremiumCalendarStoreInstalled(getActivity()) &&
                        Util.premiumCalendarStoreIsPublishedInCountry() &&
                        !SettingsHelper.ProStatus.getPremiumAllFeaturesActive(getActivity()) &&
                        SettingsHelper.Setup.getLastDayCalendarStoreAdvertShown(getActivity()) == 0) {

                    // Set current country icon
                    if (Locale.getDefault().toString().equals(Locale.US.toString())) {
                        // Only a default locale whose string equals that of Locale.US, i.e. en_US,
                        // swaps the icon; all other locales keep the icon from the layout.
                        calendarStoreIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_store_football_us_24dp));
                    }

                    // Show advert
                    calendarStoreLayout.setVisibility(View.VISIBLE);

                    // Save the day the advert was shown
                    int today = DateTimeUtil.getJulianDay(Calendar.getInstance());
                    // Storing today's Julian day makes the stored value nonzero, so the == 0 check
                    // above stops passing while that value is kept, and the header advert is not
                    // shown again.
                    SettingsHelper.Setup.setLastDayCalendarStoreAdvertShown(getActivity(), today);
                    // The button and the whole advert layout both open the store listing; they log
                    // under different event names so the two kinds of tap can be told apart.
                    calendarStoreButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BizCalApplication.sendEvent(getActivity(), "CalendarStoreAdvert_Button", String.valueOf(2340), null, 1);
                            startActivity(Util.getIntentPlayStoreCalendarStore());
                        }
                    });
                    calendarStoreLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BizCalApplication.sendEvent(getActivity(), "CalendarStoreAdvert", String.valueOf(2340), null, 1);
                            startActivity(Util.getIntentPlayStoreCalendarStore());
                        }
                    });
                }
            } else {
                rateUsLayout.setVisibility(View.GONE);
            }
        } else {
            rateUsLayout.setVisibility(View.GONE);
        }

        // scale type header image
        if (mTourPage.imageOverlay != -1 || mTourPage.textOverlay != -1 || mTourPage.extendedTextOverlay != -1 || mTourPage.isCalendarStoreAdvert) {
            // centerCrop
            headerImageShadow.setVisibility(View.GONE);
            // Any overlay, extended text or the advert flag makes the image fill the frame and
            // crop, with no shadow.
            headerImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            // With bottom true the image keeps its width and is pinned to the top with FIT_START
            // and no shadow; with bottom false it is pinned to the bottom with FIT_END and the
            // shadow shows.
            if (mTourPage.bottom) {
                headerImageShadow.setVisibility(View.GONE);
                headerImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
                headerImage.setScaleType(ImageView.ScaleType.FIT_START);
            } else {
                headerImageShadow.setVisibility(View.VISIBLE);
                headerImage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM));
                headerImage.setScaleType(ImageView.ScaleType.FIT_END);
            }
        }

        // go pro button
        calendarStoreEventAdvertButton.setVisibility(View.GONE);
        // Both buttons start hidden so the branch below shows at most one of them; when
        // showProButton and isCalendarStoreAdvert are both set and the pro condition holds, the
        // go-pro layout wins.
        goProLayout.setVisibility(View.GONE);
        if (mTourPage.showProButton && !ProUtil.isFeatureEnabled(getActivity(), getActivity(), 7)
                && StoreUtil.hideNotActivatedProFeatures() == false) {

            goProLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), GoProActivity.class));
                }
            });
            goProLayout.setVisibility(View.VISIBLE);
        } else if (mTourPage.isCalendarStoreAdvert) {
            calendarStoreEventAdvertButton.setVisibility(View.VISIBLE);
            // If the store app is installed the button opens that app, otherwise its store
            // listing, each path logging its own event name.
            if (Util.isPremiumCalendarStoreInstalled(getActivity())) {
                calendarStoreEventAdvertButton.setText(getString(R.string.permission_goto_app));
                calendarStoreEventAdvertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BizCalApplication.sendEvent(getActivity(), "CalendarStoreAdvert_Button_App", String.valueOf(2340), null, 1);
                        startActivity(Util.getIntentAppCalendarStore(getActivity()));
                    }
                });
            } else {
                calendarStoreEventAdvertButton.setText(getString(R.string.view_in_store));
                calendarStoreEventAdvertButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BizCalApplication.sendEvent(getActivity(), "CalendarStoreAdvert_Button_Store", String.valueOf(2340), null, 1);
                        startActivity(Util.getIntentPlayStoreCalendarStore());
                    }
                });
            }
            // Advert pages record the shown day as well, so viewing one also stops the header
            // advert from appearing on the extended-text page.
            int today = DateTimeUtil.getJulianDay(Calendar.getInstance());
            SettingsHelper.Setup.setLastDayCalendarStoreAdvertShown(getActivity(), today);
        }

        // contents
        TypedValue typedValueBulletpoints = new TypedValue();
        // Secondary bullets take their color from this theme attribute; resolveRefs true follows
        // references so resourceId names the color resource.
        getActivity().getTheme().resolveAttribute(R.attr.tour_bulletpoint_color_not_pro, typedValueBulletpoints, true);
        // Both sections share the activate-feature label, icon and button, so whichever section
        // takes the single-text path sets them up; if both do, the secondary call runs last and
        // its settings stay.
        setContent(getActivity(), inflater, getResources(), primaryTitle, primaryText, primaryContainer, mTourPage.primaryTitle,
                mTourPage.primaryText, mTourPage.primaryBulletColor, R.layout.fragment_tour_bulletpoint, mTourPage.activateFeatureLabel, mTourPage.activateFeatureIcon, activateFeatureButton);
        setContent(getActivity(), inflater, getResources(), secondaryTitle, secondaryText, secondaryContainer, mTourPage.secondaryTitle,
                mTourPage.secondaryText, typedValueBulletpoints.resourceId, R.layout.fragment_tour_bulletpoint, mTourPage.activateFeatureLabel, mTourPage.activateFeatureIcon, activateFeatureButton);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Fills one title, text and container group. With a title and layout given, more than one
     * string or the pro bullet color gives one inflated bullet row per string and hides text;
     * otherwise only textRes[0] goes into text and container is hidden. For example, three ids
     * give three rows, while one id with black gives a single text. A -1 title or layout hides all
     * three views. Null views are skipped, and the single-text path needs at least one id. NewApi
     * is suppressed for the layout-direction calls, which need API level 17.
     */
    @SuppressLint("NewApi")
    public static void setContent(final Activity activity, LayoutInflater inflater, Resources resources, TextView title,
                                  TextView text, LinearLayout container, int titleRes, final int[] textRes, final int bulletColor,
                                  int layoutRes, final int activateLabel, final int activateIcon, IconTextView activateButton) {
        // rtl comes from the activity's current configuration and only switches on the per-row
        // direction check below.
        boolean rtl = activity.getResources().getConfiguration().getLayoutDirection() ==
                View.LAYOUT_DIRECTION_RTL;

        if (titleRes != -1 && layoutRes != -1) {
            if (title != null) {
                title.setText(titleRes);
                title.setVisibility(View.VISIBLE);
            }
            if ((textRes.length > 1 || bulletColor == R.color.color_pro) && container != null) {
                // Clearing first keeps rows from piling up when the same container is filled
                // again.
                container.removeAllViews();
                int color = resources.getColor(bulletColor);
                for (int textResItem : textRes) {
                    TextView tv = (TextView) inflater.inflate(layoutRes, container, false);
                    container.addView(tv);
                    // The row layout must carry a left compound drawable; it is recolored to the
                    // bullet color and set back as the start drawable, so it sits on the leading
                    // side in either direction.
                    Bitmap bitmap = Util.colorizeDrawable(tv.getCompoundDrawables()[0], color, 0, 0);
                    tv.setCompoundDrawablesRelativeWithIntrinsicBounds(new BitmapDrawable(resources, bitmap), null, null, null);
                    tv.setText(textResItem);
                    if (rtl) {
                        // keep left-to-right unless the text contains Arabic or Hebrew characters
                        tv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        // The string is fetched by id to scan its characters; for example, an
                        // all-Latin string finds no match and the row stays LTR.
                        String value = activity.getResources().getString(textResItem);
                        for (int j = 0; j < value.length(); j++) {
                            if (Character.UnicodeBlock.of(value.charAt(j)) == Character.UnicodeBlock.ARABIC
                                    || Character.UnicodeBlock.of(value.charAt(j)) == Character.UnicodeBlock.HEBREW) {
                                tv.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                                break;
                            }
                        }
                    }
                }
                if (text != null) text.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);
            } else {
                if (text != null) {
                    text.setText(textRes[0]);
                    text.setVisibility(View.VISIBLE);
                    // The activate button appears only on this single-text path and only with a
                    // label; that same label id is what activateFeature receives on tap.
                    if(activateLabel != -1 && activateButton != null) {
                        activateButton.setText(activateLabel);
                        if(activateIcon != -1) {
                            Drawable icon = resources.getDrawable(activateIcon);
                            activateButton.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);
                        }
                        activateButton.setTextViewColorToIconColor();
                        activateButton.setVisibility(View.VISIBLE);
                        activateButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                UpdateUtil.activateFeature(activity, activateLabel);
                            }
                        });
                    }
                }
                if (container != null) container.setVisibility(View.GONE);
            }
        } else {
            // With no title or no layout the whole section is hidden, whatever textRes holds.
            if (title != null) title.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
            if (container != null) container.setVisibility(View.GONE);
        }
    }
}
