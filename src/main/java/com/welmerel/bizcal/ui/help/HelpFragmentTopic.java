/*
 * Shows the help article titles for either one topic or a free-text search, fetched asynchronously
 * from the UserVoice service and drawn as tappable rows in a linear container. newInstance stores
 * either a topic id or a search query in the arguments. onCreateView then either redraws a saved
 * article list or starts loadArticles or loadArticlesFromSearch. Those request callbacks store the
 * outcome in mArticles and mRetrofitError and call updateArticleHeadlines or showEmptyView.
 * Tapping a row opens the article fragment, and the list, error flag and last query are carried
 * across recreation by onSaveInstanceState and onCreate.
 */
package com.welmerel.bizcal.ui.help;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.api.UserVoice;
import com.welmerel.bizcal.ui.BaseHelpFragment;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconTextView;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HelpFragmentTopic extends BaseHelpFragment implements View.OnClickListener {

    /**
     * Null until a request succeeds or state is restored, and set back to null by a failed
     * request; an empty list means the request succeeded with no results.
     */
    private List<UserVoice.UserVoiceArticle> mArticles;

    private EditText mEditHeadline;

    private InputMethodManager mInputMethodManager;

    private LinearLayout mArticleContainer;
    private TextView mEmptyView;
    private View mLoadingView;

    private View mFeedbackContainer;

    /**
     * Set when the last request failed in transport or returned a non-successful status; it
     * chooses between the error text and the no-results text in the empty view.
     */
    private boolean mRetrofitError;
    /**
     * The query last sent to the search service; while it is null or empty, updateArticleHeadlines
     * sorts the articles, so search results otherwise keep the order the service returned.
     */
    private String mSearchQuery;

    /**
     * The query argument decides the mode: with a query, topic_id is never stored, so the later
     * getInt("topic_id") yields 0; the headline is stored in both modes.
     */
    public static HelpFragmentTopic newInstance(String headline, int topicId, String searchQuery) {
        Bundle args = new Bundle();

        if (searchQuery == null) {
            args.putString("help_headline", headline);
            args.putInt("topic_id", topicId);
        } else {
            args.putString("help_headline", headline);
            args.putString("search_query", searchQuery);
        }

        HelpFragmentTopic fragment = new HelpFragmentTopic();
        fragment.setArguments(args);

        return fragment;
    }

    public HelpFragmentTopic() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // A null list was saved as the JSON null literal, which Gson reads back as null, hence
            // the check; Arrays.asList gives a fixed-size list, which in-place sorting still
            // accepts.
            UserVoice.UserVoiceArticle[] articleArray = Util.getGson().fromJson(savedInstanceState.getString("article_json"),
                    UserVoice.UserVoiceArticle[].class);
            if (articleArray != null) {
                mArticles = Arrays.asList(articleArray);
            }
            mRetrofitError = savedInstanceState.getBoolean("retrofit_error");
            mSearchQuery = savedInstanceState.getString("search_query");
        }

        // Used by the Enter key handler and by onClick to hide the soft keyboard.
        mInputMethodManager = (InputMethodManager) mHelpActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help_topic, container, false);

        TextView helpHeadline = (TextView) rootView.findViewById(R.id.help_topic_headline);
        mEditHeadline = (EditText) rootView.findViewById(R.id.help_topic_headline_search);
        mEditHeadline.setCompoundDrawablesRelativeWithIntrinsicBounds(
                Util.getThemeDrawable(mHelpActivity, R.drawable.ic_search_24dp),
                null,
                null,
                null);
        // Only key-down events reach the Enter and Back checks; Enter restarts a search with the
        // field's current text, and Back replaces this fragment with the start fragment.
        mEditHeadline.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent) {
                // Consuming every non-down event, such as the Enter key-up, makes each press act
                // once.
                if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    mEmptyView.setVisibility(View.GONE);
                    // Rows must be cleared before the new request because updateArticleHeadlines
                    // only appends, so old and new results would otherwise mix.
                    mArticleContainer.removeAllViews();
                    mArticleContainer.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.VISIBLE);
                    String searchQuery = mEditHeadline.getText().toString();
                    loadArticlesFromSearch(searchQuery);
                    mInputMethodManager.hideSoftInputFromWindow(mEditHeadline.getWindowToken(), 0);
                    return true;
                }

                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    showStartFragment();
                    return true;
                }

                return false;
            }
        });
        IconTextView sendFeedback = (IconTextView) rootView.findViewById(R.id.help_topic_btn_feedback);
        mArticleContainer = (LinearLayout) rootView.findViewById(R.id.help_articles_container);
        View loadingView = rootView.findViewById(R.id.help_loading);
        mLoadingView = loadingView;
        mFeedbackContainer = rootView.findViewById(R.id.help_topic_feedback_container);
        mEmptyView = (TextView) rootView.findViewById(R.id.help_topic_empty_view);

        Bundle args = getArguments();
        // Holds 0 in search mode and is only used on the topic path.
        int topicId = args.getInt("topic_id");

        // After recreation the restored list decides what to show. An empty list, or a null list
        // after a failed request, shows the empty view, with the error text if the last request
        // failed. A null list without an error is requested again below.
        if (savedInstanceState != null && (mArticles != null || mRetrofitError)) {
            // The field is filled from the query argument, while the restored mSearchQuery
            // separately drives sorting in updateArticleHeadlines.
            String searchQuery = args.getString("search_query");
            if (searchQuery != null) {
                mEditHeadline.setText(searchQuery);
                helpHeadline.setVisibility(View.GONE);
                mEditHeadline.setVisibility(View.VISIBLE);
            } else {
                helpHeadline.setText(args.getString("help_headline"));
                mEditHeadline.setVisibility(View.GONE);
                helpHeadline.setVisibility(View.VISIBLE);
            }
            if (mArticles == null || mArticles.size() == 0) {
                showEmptyView(mRetrofitError);
            } else {
                updateArticleHeadlines();
            }
        } else {
            String searchQuery = args.getString("search_query");
            if (searchQuery != null) {
                helpHeadline.setVisibility(View.GONE);
                // In a fresh search-mode view, the field shows the headline argument rather than
                // the query.
                mEditHeadline.setText(args.getString("help_headline"));
                mEditHeadline.setVisibility(View.VISIBLE);

                // mArticles can already be set without saved state, for example when this view is
                // rebuilt after returning from the back stack; the list is then redrawn instead of
                // fetched again.
                if (mArticles == null) {
                    loadArticlesFromSearch(searchQuery);
                } else {
                    updateArticleHeadlines();
                }
            } else {
                helpHeadline.setText(args.getString("help_headline"));

                if (mArticles == null) {
                    loadArticles(topicId);
                } else {
                    updateArticleHeadlines();
                }
            }
        }


        sendFeedback.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null list is written as the JSON null literal, which onCreate expects.
        outState.putString("article_json", Util.getGson().toJson(mArticles));
        outState.putBoolean("retrofit_error", mRetrofitError);
        outState.putString("search_query", mSearchQuery);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        mInputMethodManager.hideSoftInputFromWindow(mEditHeadline.getWindowToken(), 0);

        // The feedback button and every article row share this listener, and rows are told apart
        // by the article carried in their view tag.
        if (v.getId() ==  R.id.help_topic_btn_feedback) {
            showSendFeedback();
            return;
        }

        UserVoice.UserVoiceArticle article = (UserVoice.UserVoiceArticle) v.getTag();

        showArticleFragment(article.id, article.title, article.answerHtml);
    }

    /**
     * The article fragment goes on the back stack so Back returns to this list; two events are
     * then logged, one naming the search or topic origin and one general, each with the article
     * id, the title and a count of 1.
     */
    private void showArticleFragment(int id, String headline, String articleText) {
        FragmentManager fm = mHelpActivity.getSupportFragmentManager();

        FragmentTransaction fragmentManager = fm.beginTransaction();

        fragmentManager.replace(R.id.help_fragment_container,
                HelpFragmentArticle.newInstance(headline, articleText));
        fragmentManager.addToBackStack("help_fragment_article");
        fragmentManager.commit();

        if (getArguments().getString("search_query") != null) {
            BizCalApplication.sendEvent(mHelpActivity, "help-search-article", Integer.toString(id), headline, 1L);
        } else {
            BizCalApplication.sendEvent(mHelpActivity, "help-topic-article", Integer.toString(id), headline, 1L);
        }

        BizCalApplication.sendEvent(mHelpActivity, "help-article", Integer.toString(id), headline, 1L);
    }

    /**
     * Unlike the article path, this replacement adds no back stack entry.
     */
    private void showStartFragment() {
        FragmentManager fm = mHelpActivity.getSupportFragmentManager();

        FragmentTransaction fragmentManager = fm.beginTransaction();

        fragmentManager.replace(R.id.help_fragment_container,
                HelpFragmentStart.newInstance(1));
        fragmentManager.commit();
    }

    /**
     * Appends one row per article, with a divider before every row but the first; three articles
     * give row, divider, row, divider, row. The caller must empty the container first, and sorting
     * relies on the article type's natural ordering.
     */
    private void updateArticleHeadlines() {
        mLoadingView.setVisibility(View.GONE);
        mArticleContainer.setVisibility(View.VISIBLE);
        mArticleContainer.setGravity(Gravity.TOP);

        LayoutInflater layoutInflater = (LayoutInflater) mHelpActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        boolean first = true;
        if (mSearchQuery == null || mSearchQuery.length() == 0) {
            Collections.sort(mArticles);
        }
        for (UserVoice.UserVoiceArticle item : mArticles) {
            TextView textView = (TextView) layoutInflater.inflate(R.layout.help_text_view, mArticleContainer, false);
            textView.setText(item.title);
            textView.setTag(item);
            textView.setOnClickListener(this);

            if (!first) {
                View divider = layoutInflater
                        .inflate(R.layout.help_text_view_divider, mArticleContainer, false);
                mArticleContainer.addView(divider);
            }

            mArticleContainer.addView(textView);

            first = false;
        }

        mFeedbackContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The error text leaves the feedback button hidden, while the no-results text reveals it. The
     * text is only set while the fragment is attached, because getString would throw if a late
     * callback arrived after detachment.
     */
    private void showEmptyView(boolean error) {
        mLoadingView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.VISIBLE);
        if (isAdded()) {
            if (error) {
                mEmptyView.setText(getString(R.string.help_search_error));
            } else {
                mEmptyView.setText(getString(R.string.help_search_no_results));
                mFeedbackContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Retrofit delivers these callbacks on the main thread, so they can update views directly.
     */
    private void loadArticles(int topicId) {
        UserVoice.getService(getActivity()).getUserVoiceFromTopicId(topicId).enqueue(new Callback<UserVoice.UserVoiceArticlesResponse>() {
            @Override
            public void onResponse(Call<UserVoice.UserVoiceArticlesResponse> call, Response<UserVoice.UserVoiceArticlesResponse> response) {
                // A non-successful status is handled exactly like a network failure.
                if (response.isSuccessful()) {
                    mRetrofitError = false;
                    mArticles = getUserVoiceArticlesFromUserVoiceResponse(response.body());
                    if (mArticles.size() == 0) {
                        showEmptyView(false);
                    } else {
                        updateArticleHeadlines();
                    }
                } else {
                    mArticles = null;
                    mRetrofitError = true;
                    showEmptyView(true);
                }
            }

            @Override
            public void onFailure(Call<UserVoice.UserVoiceArticlesResponse> call, Throwable t) {
                mArticles = null;
                mRetrofitError = true;
                showEmptyView(true);
            }
        });
    }

    private void loadArticlesFromSearch(String query) {
        // The search event is logged only when the query changes, so pressing Enter again on the
        // same text fetches again without a second event; the request then always uses
        // mSearchQuery.
        if (!TextUtils.equals(query, mSearchQuery)) {
            mSearchQuery = query;
            BizCalApplication.sendEvent(mHelpActivity, "help-search", "search", query, 1L);
        }
        UserVoice.getService(getActivity()).getUserVoiceFromSearch(mSearchQuery).enqueue(new Callback<UserVoice.UserVoiceArticlesResponse>() {
            @Override
            public void onResponse(Call<UserVoice.UserVoiceArticlesResponse> call, Response<UserVoice.UserVoiceArticlesResponse> response) {
                if (response.isSuccessful()) {
                    mRetrofitError = false;
                    mArticles = getUserVoiceArticlesFromUserVoiceResponse(response.body());
                    if (mArticles.size() == 0) {
                        showEmptyView(false);
                    } else {
                        updateArticleHeadlines();
                    }
                } else {
                    mArticles = null;
                    mRetrofitError = true;
                    showEmptyView(true);
                }
            }

            @Override
            public void onFailure(Call<UserVoice.UserVoiceArticlesResponse> call, Throwable t) {
                mArticles = null;
                mRetrofitError = true;
                showEmptyView(true);
            }
        });
    }

    /**
     * Copies the response array into a growable ArrayList; an empty array gives an empty list,
     * which callers show as no results.
     */
    private static List<UserVoice.UserVoiceArticle> getUserVoiceArticlesFromUserVoiceResponse(UserVoice.UserVoiceArticlesResponse response) {
        List<UserVoice.UserVoiceArticle> result = new ArrayList<>();

        Collections.addAll(result, response.articles);

        return result;
    }
}
