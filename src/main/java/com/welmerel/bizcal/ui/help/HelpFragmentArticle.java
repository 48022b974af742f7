/*
 * Shows one help article in a WebView, either from HTML handed in at creation or fetched by id
 * through the UserVoice service with Retrofit. onCreateView reads the theme colors first, because
 * updateArticle embeds them in the page's CSS, and then it renders the given or saved HTML or
 * calls loadArticle. A successful fetch stores the HTML in mAnswerHtml and renders it.
 * onSaveInstanceState keeps that field, so a recreated fragment skips the network. The loading
 * view gives way to the page and the feedback area once the page finishes, or to an error text
 * when the fetch fails.
 */
package com.welmerel.bizcal.ui.help;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.welmerel.bizcal.data.api.UserVoice;
import com.welmerel.bizcal.ui.BaseHelpFragment;
import com.welmerel.bizcal.view.IconTextView;
import com.dftsoft.fopz.app.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HelpFragmentArticle extends BaseHelpFragment implements View.OnClickListener {

    /**
     * CSS color strings such as "#fafafa", derived from theme attributes in onCreateView.
     */
    private String mFontColor;
    private String mBackgroundColor;
    private View mLoadingView;
    private WebView mWebView;
    private TextView mEmptyView;
    private View mFeedbackContainer;
    private IconTextView mBtnFeedback;
    /**
     * Used only when no HTML was passed. getInt returns 0 if the argument is missing.
     */
    private int mArticleId;
    /**
     * Set from the arguments, from saved state or from a fetched article. Null means there is
     * nothing to render yet.
     */
    private String mAnswerHtml;
    private UserVoice.UserVoiceArticle mArticle;

    /**
     * Use this form when the HTML is already known, so no request is made.
     */
    public static HelpFragmentArticle newInstance(String articleTitle, String answerHtml) {
        Bundle args = new Bundle();
        args.putString("article", articleTitle);
        args.putString("answer_html", answerHtml);

        HelpFragmentArticle fragment = new HelpFragmentArticle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Use this form to fetch the article by id when the fragment is shown.
     */
    public static HelpFragmentArticle newInstance(String articleTitle, int articleId) {
        Bundle args = new Bundle();
        args.putString("article", articleTitle);
        args.putInt("article_id", articleId);

        HelpFragmentArticle fragment = new HelpFragmentArticle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_help_article, container, false);

        TextView headlineView = (TextView) rootView.findViewById(R.id.help_article_headline);
        mWebView = (WebView) rootView.findViewById(R.id.help_web_view);
        mLoadingView = rootView.findViewById(R.id.help_loading);
        mEmptyView = (TextView) rootView.findViewById(R.id.help_article_empty_view);
        mBtnFeedback = (IconTextView) rootView.findViewById(R.id.help_article_btn_feedback);
        mFeedbackContainer = rootView.findViewById(R.id.help_article_feedback_container);

        // The loading view stays until the WebView finishes rendering. Only then are the page and
        // the feedback area revealed.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mLoadingView.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                mFeedbackContainer.setVisibility(View.VISIBLE);
                super.onPageFinished(view, url);
            }
        });

        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On finger up over an image that has a URL, this opens that URL with ACTION_VIEW.
                // Returning false lets the WebView still handle the touch, so scrolling and links
                // keep working.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    WebView webView = (WebView) v;
                    WebView.HitTestResult hr = webView.getHitTestResult();

                    if (hr.getExtra() != null && hr.getType() == WebView.HitTestResult.IMAGE_TYPE) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(hr.getExtra())));
                    }
                }
                return false;
            }
        });

        TypedValue typedValue = new TypedValue();
        mHelpActivity.getTheme().resolveAttribute(R.attr.body_bg, typedValue, true);
        // substring(2) drops the alpha byte from the hex ARGB value. An opaque 0xFFFAFAFA becomes
        // "fffafafa" and then "#fafafa", which CSS reads as an RGB color.
        mBackgroundColor = "#" + Integer.toHexString((getResources().getColor(typedValue.resourceId))).substring(2);
        // The same TypedValue is reused, and resolveAttribute overwrites its contents.
        mHelpActivity.getTheme().resolveAttribute(R.attr.help_web_view_text, typedValue, true);
        mFontColor = "#" + Integer.toHexString((getResources().getColor(typedValue.resourceId))).substring(2);

        headlineView.setText(getArguments().getString("article"));

        // On first creation the argument HTML takes precedence, and the id is used only when no
        // HTML was passed.
        if (savedInstanceState == null) {
            mAnswerHtml = getArguments().getString("answer_html");
            if (mAnswerHtml != null) {
                updateArticle(mAnswerHtml);
            } else {
                mArticleId = getArguments().getInt("article_id");
                loadArticle();
            }
        } else {
            // On recreation a null saved HTML means no article is held yet, so it is fetched
            // again by id.
            mAnswerHtml = savedInstanceState.getString("answerHtml");
            if (mAnswerHtml == null) {
                mArticleId = getArguments().getInt("article_id");
                loadArticle();
            } else {
                updateArticle(mAnswerHtml);
            }
        }

        mBtnFeedback.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the HTML rather than the id, so a recreated fragment renders without another
        // request. A null value leads to a refetch.
        outState.putString("answerHtml", mAnswerHtml);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == mBtnFeedback.getId()) {
            showSendFeedback();
        }
    }

    /**
     * Wraps the HTML fragment in a full page whose body uses the theme colors and side padding.
     * Images keep their natural size through max-width:initial. mFontColor and mBackgroundColor
     * must be set before this runs.
     */
    private void updateArticle(String answerHtml) {
        String style = "body {" +
                "font-family: 'Roboto', serif;" +
                "color:" + mFontColor + ";" +
                "padding-left:10px; padding-right:10px;" +
                "background-color:" + mBackgroundColor + ";" +
                "} img {max-width:initial; height:initial;}";

        String answerHtmlArticle = "<!DOCTYPE html><html><head>" +
                "<link href='http://fonts.googleapis.com/css?family=Roboto' rel='stylesheet' type='text/css'/>" +
                "<style>" + style + "</style>" +
                "</head><body>" + answerHtml + "</body></html>";

        // Relative links and images in the article resolve against this base URL. The history URL
        // is null.
        mWebView.loadDataWithBaseURL("https://support.example",
                answerHtmlArticle, "text/html; charset=UTF-8", null, null);
    }

    private void loadArticle() {
        // The callback runs asynchronously. A non-2xx response and a network failure end the same
        // way, with the loading view hidden and the error text shown.
        UserVoice.getService(getActivity())
                .getUserVoiceFromArticleId(mArticleId)
                .enqueue(new Callback<UserVoice.UserVoiceArticleResponse>() {
                    @Override
                    public void onResponse(Call<UserVoice.UserVoiceArticleResponse> call, Response<UserVoice.UserVoiceArticleResponse> response) {
                        if (response.isSuccessful()) {
                            // mArticle holds the parsed article. Its answerHtml becomes
                            // mAnswerHtml, so it is saved when the fragment is recreated.
                            mArticle = getUserVoiceArticleFromUserVoiceResponse(response.body());
                            mAnswerHtml = mArticle.answerHtml;
                            updateArticle(mAnswerHtml);
                        } else {
                            mLoadingView.setVisibility(View.GONE);
                            showEmptyView();
                            mArticle = null;
                        }
                    }

                    @Override
                    public void onFailure(Call<UserVoice.UserVoiceArticleResponse> call, Throwable t) {
                        mLoadingView.setVisibility(View.GONE);
                        showEmptyView();
                        mArticle = null;
                    }
                });
    }

    private static UserVoice.UserVoiceArticle getUserVoiceArticleFromUserVoiceResponse(final UserVoice.UserVoiceArticleResponse response) {
        return response.article;
    }

    private void showEmptyView() {
        // The callback may arrive after the fragment is detached, and getResources needs an
        // attached fragment, so nothing is shown in that case.
        if (isAdded()) {
            mEmptyView.setText(getResources().getString(R.string.help_search_error));
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }
}
