/*
 * Builds the help start screen: a search box, buttons for feedback and three external pages, a
 * shortcut to the help article for the screen the user came from, fixed FAQ article and
 * knowledge-base topic entries, and a version line. newInstance stores a navigation position in
 * the arguments. onCreateView reads it into mNavPosition, which drives both the last-visited label
 * and, on click, the matching article id. Every click first hides the soft keyboard, then either
 * starts an ACTION_VIEW intent or swaps a topic or article fragment into help_fragment_container
 * on the back stack, so Back returns here. Topic and article openings also report an event through
 * BizCalApplication.sendEvent.
 */
package com.welmerel.bizcal.ui.help;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.ui.BaseHelpFragment;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconTextView;
import com.dftsoft.fopz.app.R;

/**
 * Uses the inherited mHelpActivity as the host for system services, the fragment manager and
 * events, so the fragment must be attached before onCreate runs.
 */
public class HelpFragmentStart extends BaseHelpFragment {

    /**
     * Navigation position of the screen that opened help: -1 for detail, 0 to 4 for year through
     * agenda, and 6, 8, 11, 12 and 14 for the other known screens. Any other value falls back to
     * the month view in both lookup methods.
     */
    private int mNavPosition;

    /**
     * Set once in onCreate and shared by the three click listeners, which call it to hide the
     * keyboard before navigating.
     */
    private InputMethodManager mInputMethodManager;

    private EditText mEditText;

    /**
     * Shows the label from getNameOfLastVisitedView. Its click opens the article chosen by
     * getArticleIdOfLastVisitedView for the same position.
     */
    private TextView mTvLastVisitedView;

    /**
     * Five fixed FAQ entries. Each is mapped to a hard-coded article id in
     * mainArticleClickListener.
     */
    private TextView mTvFaqOne;

    private TextView mTvFaqTwo;

    private TextView mTvFaqThree;

    private TextView mTvFaqFour;

    private TextView mTvFaqFive;

    /**
     * Seven knowledge-base entries. Each is mapped to a hard-coded topic id in
     * knowledgeBaseClickListener.
     */
    private TextView mTvKbOne;

    private TextView mTvKbTwo;

    private TextView mTvKbThree;

    private TextView mTvKbFour;

    private TextView mTvKbFive;

    private TextView mTvKbSix;

    private TextView mTvKbSeven;

    /**
     * Use this instead of the constructor: onCreateView reads "nav_pos" from getArguments() with
     * no null check.
     */
    public static HelpFragmentStart newInstance(int navPosition) {
        Bundle b = new Bundle();
        b.putInt("nav_pos", navPosition);

        HelpFragmentStart instance = new HelpFragmentStart();
        instance.setArguments(b);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here so it exists before onCreateView installs listeners that use it.
        mInputMethodManager = (InputMethodManager) mHelpActivity.getSystemService(Context
                .INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_help_start, container, false);

        mEditText = (EditText) v.findViewById(R.id.help_search);
        // The icon is resolved against the activity theme. The relative setter puts it at the
        // start edge, which is the right edge in right-to-left layouts.
        Drawable searchDrawable = Util.getThemeDrawable(mHelpActivity, R.drawable
                .ic_search_24dp);
        mEditText.setCompoundDrawablesRelativeWithIntrinsicBounds(searchDrawable, null, null,
                null);
        // Enter runs a search and Back closes help. Other keys reach the EditText as usual.
        mEditText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Any event other than a key press is consumed here, so the branches below run at
                // most once per press, on ACTION_DOWN.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // The typed text serves as both title and query, so an empty box still opens a
                    // topic fragment with an empty query.
                    String searchValue = mEditText.getText().toString();
                    showSearchResultsInTopicFragment(searchValue, searchValue);

                    // Hides the keyboard after the navigation is committed. Returning false leaves
                    // the Enter press unconsumed.
                    InputMethodManager inputMethodManager = (InputMethodManager) mHelpActivity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(
                            mEditText.getWindowToken(), 0);
                    return false;
                } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    mHelpActivity.finish();
                    return true;
                } else {
                    return false;
                }
            }
        });

        IconTextView icFeedback = (IconTextView) v.findViewById(R.id
                .help_start_btn_feedback);
        TextView tvWebsite = (TextView) v.findViewById(R.id.help_btn_website);
        TextView tvFacebook = (TextView) v.findViewById(R.id.help_btn_facebook);
        TextView tvTwitter = (TextView) v.findViewById(R.id.help_btn_twitter);
        // One listener for all four buttons, branching on the clicked view's id. Only these four
        // ids are registered, so the default branch is unreachable through them.
        View.OnClickListener btnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputMethodManager.hideSoftInputFromWindow(
                        mEditText.getWindowToken(), 0);
                Uri uri;
                switch (v.getId()) {
                    // Feedback returns early because it needs no URI or intent.
                    case R.id.help_start_btn_feedback:
                        showSendFeedback();
                        return;
                    case R.id.help_btn_website:
                        uri = Uri.parse("http://website.example/");
                        break;
                    case R.id.help_btn_facebook:
                        uri = Uri.parse("https://www.facebook.com/Example-Page" +
                                "-100000000000000");
                        break;
                    case R.id.help_btn_twitter:
                        uri = Uri.parse("http://twitter.com/examplepage");
                        break;
                    default:
                        throw new IllegalArgumentException("illegal button pressed");
                }
                // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task rather than on top of
                // the help activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        };
        icFeedback.setOnClickListener(btnClickListener);
        tvWebsite.setOnClickListener(btnClickListener);
        tvFacebook.setOnClickListener(btnClickListener);
        tvTwitter.setOnClickListener(btnClickListener);

        mTvLastVisitedView = (TextView) v.findViewById(R.id
                .help_tv_last_visited_view);
        mTvFaqOne = (TextView) v.findViewById(R.id.help_faq_one);
        mTvFaqTwo = (TextView) v.findViewById(R.id.help_faq_two);
        mTvFaqThree = (TextView) v.findViewById(R.id.help_faq_three);
        mTvFaqFour = (TextView) v.findViewById(R.id.help_faq_four);
        mTvFaqFive = (TextView) v.findViewById(R.id.help_faq_five);
        // Pairs each entry with an article id. The title comes from the view's displayed text, so
        // the article fragment is titled as the entry the user tapped.
        View.OnClickListener mainArticleClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputMethodManager.hideSoftInputFromWindow(
                        mEditText.getWindowToken(), 0);
                String title;
                int articleId;
                switch (v.getId()) {
                    // mNavPosition is assigned later in onCreateView, but clicks only arrive after
                    // the view is returned, so the value is already set.
                    case R.id.help_tv_last_visited_view:
                        title = mTvLastVisitedView.getText().toString();
                        articleId = getArticleIdOfLastVisitedView(mNavPosition);
                        break;
                    case R.id.help_faq_one:
                        title = mTvFaqOne.getText().toString();
                        articleId = 472458;
                        break;
                    case R.id.help_faq_two:
                        title = mTvFaqTwo.getText().toString();
                        articleId = 471990;
                        break;
                    case R.id.help_faq_three:
                        title = mTvFaqThree.getText().toString();
                        articleId = 430000;
                        break;
                    case R.id.help_faq_four:
                        title = mTvFaqFour.getText().toString();
                        articleId = 359224;
                        break;
                    case R.id.help_faq_five:
                        title = mTvFaqFive.getText().toString();
                        articleId = 429998;
                        break;
                    // Unreachable for the six registered views. Any other id opens the first FAQ
                    // article.
                    default:
                        title = mTvFaqOne.getText().toString();
                        articleId = 472458;
                }
                showArticleFragment(title, articleId);
            }
        };
        mTvLastVisitedView.setOnClickListener(mainArticleClickListener);
        mTvFaqOne.setOnClickListener(mainArticleClickListener);
        mTvFaqTwo.setOnClickListener(mainArticleClickListener);
        mTvFaqThree.setOnClickListener(mainArticleClickListener);
        mTvFaqFour.setOnClickListener(mainArticleClickListener);
        mTvFaqFive.setOnClickListener(mainArticleClickListener);

        mTvKbOne = (TextView) v.findViewById(R.id.help_knowledge_base_one);
        mTvKbTwo = (TextView) v.findViewById(R.id.help_knowledge_base_two);
        mTvKbThree = (TextView) v.findViewById(R.id
                .help_knowledge_base_three);
        mTvKbFour = (TextView) v.findViewById(R.id.help_knowledge_base_four);
        mTvKbFive = (TextView) v.findViewById(R.id.help_knowledge_base_five);
        mTvKbSix = (TextView) v.findViewById(R.id.help_knowledge_base_six);
        mTvKbSeven = (TextView) v.findViewById(R.id.help_knowledge_base_seven);
        // Same pattern as the article listener, but it opens a topic list through
        // showTopicFragment instead of a single article.
        View.OnClickListener knowledgeBaseClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mInputMethodManager.hideSoftInputFromWindow(
                        mEditText.getWindowToken(), 0);
                String title;
                int topicId;
                switch (v.getId()) {
                    case R.id.help_knowledge_base_one:
                        title = mTvKbOne.getText().toString();
                        topicId = 64103;
                        break;
                    case R.id.help_knowledge_base_two:
                        title = mTvKbTwo.getText().toString();
                        topicId = 63923;
                        break;
                    case R.id.help_knowledge_base_three:
                        title = mTvKbThree.getText().toString();
                        topicId = 64104;
                        break;
                    case R.id.help_knowledge_base_four:
                        title = mTvKbFour.getText().toString();
                        topicId = 64108;
                        break;
                    case R.id.help_knowledge_base_five:
                        title = mTvKbFive.getText().toString();
                        topicId = 63924;
                        break;
                    case R.id.help_knowledge_base_six:
                        title = mTvKbSix.getText().toString();
                        topicId = 64105;
                        break;
                    case R.id.help_knowledge_base_seven:
                        title = mTvKbSeven.getText().toString();
                        topicId = 70226;
                        break;
                    // Unreachable for the seven registered views. Any other id falls back to the
                    // first knowledge-base topic.
                    default:
                        title = mTvKbOne.getText().toString();
                        topicId = 64103;
                }
                showTopicFragment(title, topicId);
            }
        };
        mTvKbOne.setOnClickListener(knowledgeBaseClickListener);
        mTvKbTwo.setOnClickListener(knowledgeBaseClickListener);
        mTvKbThree.setOnClickListener(knowledgeBaseClickListener);
        mTvKbFour.setOnClickListener(knowledgeBaseClickListener);
        mTvKbFive.setOnClickListener(knowledgeBaseClickListener);
        mTvKbSix.setOnClickListener(knowledgeBaseClickListener);
        mTvKbSeven.setOnClickListener(knowledgeBaseClickListener);

        TextView tvVersion = (TextView) v.findViewById(R.id.help_start_tv_version_no);
        // Appends a space and a fixed version string to the localized prefix.
        tvVersion.setText(getString(R.string.help_version_text).concat(" ").concat("2.34.2"));

        Bundle args = getArguments();
        // Must be read before the label below is set. A missing key yields 0, which would label
        // the year view.
        mNavPosition = args.getInt("nav_pos");

        // For example, position 2 shows the week-view label, and its click opens article 430132.
        mTvLastVisitedView.setText(getNameOfLastVisitedView(mNavPosition));

        // When this returns true, the fifth FAQ and the sixth knowledge-base entry are removed
        // from the layout. GONE also frees their space.
        if (StoreUtil.hideNotActivatedProFeatures()) {
            mTvFaqFive.setVisibility(View.GONE);
            mTvKbSix.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Replaces the start screen with a topic fragment. The back-stack entry makes Back return to
     * this screen. The null third argument means no search query.
     */
    private void showTopicFragment(String topicName, int topicId) {
        FragmentTransaction fragmentTransaction = mHelpActivity
                .getSupportFragmentManager().beginTransaction();
        HelpFragmentTopic topicFragment = HelpFragmentTopic.newInstance(topicName, topicId, null);
        fragmentTransaction.replace(R.id.help_fragment_container, topicFragment);
        fragmentTransaction.addToBackStack("help_fragment_topic");
        fragmentTransaction.commit();

        // Reports the opened topic, with its id as a string and its title.
        BizCalApplication.sendEvent(mHelpActivity, "help-topic", Integer.toString(topicId), topicName, 1);
    }

    /**
     * Unlike the other two navigation methods, this one sends no event.
     */
    private void showSearchResultsInTopicFragment(String title, String searchValue) {
        FragmentTransaction fragmentTransaction = mHelpActivity
                .getSupportFragmentManager().beginTransaction();
        // The topic id -1 goes with the non-null search value. Search results use this pair
        // instead of a real topic id.
        HelpFragmentTopic topicFragment = HelpFragmentTopic.newInstance(title, -1, searchValue);
        fragmentTransaction.replace(R.id.help_fragment_container, topicFragment);
        fragmentTransaction.addToBackStack("help_fragment_topic");
        fragmentTransaction.commit();
    }

    /**
     * Replaces the start screen with a single-article fragment under its own back-stack tag.
     */
    private void showArticleFragment(String title, int articleId) {
        FragmentTransaction fragmentTransaction = mHelpActivity
                .getSupportFragmentManager().beginTransaction();
        HelpFragmentArticle articleFragment = HelpFragmentArticle.newInstance(title, articleId);
        fragmentTransaction.replace(R.id.help_fragment_container, articleFragment);
        fragmentTransaction.addToBackStack("help_fragment_article");
        fragmentTransaction.commit();

        // Sends two events for the same article: one for the start-screen entry points and one
        // general article event.
        BizCalApplication.sendEvent(mHelpActivity, "help-main-article",
                Integer.toString(articleId), title, 1);
        BizCalApplication.sendEvent(mHelpActivity, "help-article",
                Integer.toString(articleId), title, 1);
    }

    /**
     * Returns the localized label for a navigation position. For example, 4 gives the agenda
     * label. An unknown value such as 5 gives the month-view label, matching the month article
     * that getArticleIdOfLastVisitedView returns for it.
     */
    private String getNameOfLastVisitedView(int navPosition) {
        Resources resources = getResources();
        if (navPosition == -1) // detail view
            return resources.getString(R.string.english_detail_view);
        else if (navPosition == 0) // year view
            return resources.getString(R.string.english_year_view);
        else if (navPosition == 1) // month view
            return resources.getString(R.string.english_month_view);
        else if (navPosition == 2) // week view
            return resources.getString(R.string.english_week_view);
        else if (navPosition == 3) // day view
            return resources.getString(R.string.english_day_view);
        else if (navPosition == 4) // agenda view
            return resources.getString(R.string.english_agenda);
        else if (navPosition == 6) // task view
            return resources.getString(R.string.english_task_view);
        else if (navPosition == 11) // calendars and task lists view
            return resources.getString(R.string.english_calendars_tasklists_view);
        else if (navPosition == 8) // search view
            return resources.getString(R.string.english_search_view);
        else if (navPosition == 12) // settings
            return resources.getString(R.string.english_settings);
        else if (navPosition == 14) // go pro
            return resources.getString(R.string.english_go_pro);
        else
            return resources.getString(R.string.english_month_view);
    }

    /**
     * Maps a navigation position to the help article shown for the last visited screen. Any value
     * not listed, 12 included, falls back to the month view article, as getNameOfLastVisitedView
     * falls back to the month view label for unknown values.
     */
    private int getArticleIdOfLastVisitedView(int navPosition) {
        // Each branch compares against a single distinct value, so the order of the checks does
        // not affect the result. For example, 6 returns 447493, the article paired with the
        // task-view label.
        if (navPosition == -1) // detail view
            return 429995;
        else if (navPosition == 0) // year view
            return 429989;
        else if (navPosition == 1) // month view
            return 428537;
        else if (navPosition == 2) // week view
            return 430132;
        else if (navPosition == 3) // day view
            return 428463;
        else if (navPosition == 4) // agenda view
            return 428534;
        else if (navPosition == 6) // task view
            return 447493;
        else if (navPosition == 11) // calendars and task lists view
            return 430137;
        else if (navPosition == 8) // search view
            return 430135;
        else if (navPosition == 14) // go pro
            return 447497;
        else
            return 428537;
    }
}
