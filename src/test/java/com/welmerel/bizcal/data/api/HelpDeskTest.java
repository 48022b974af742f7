package com.welmerel.bizcal.data.api;

import com.welmerel.hoststandins.HostServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A help topic lists its articles, and an article of it opens with its text. */
@RunWith(RobolectricTestRunner.class)
public class HelpDeskTest {

    private HostServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = HostServer.start();
        System.setProperty(ServerBase.PROPERTY, mServer.getBaseUrl());
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerBase.PROPERTY);
        mServer.stop();
    }

    @Test
    public void topicListsItsArticlesAndAnArticleOpens() throws Exception {
        // Obtained only after setUp has set the base-URL property.
        UserVoice.Service service = UserVoice.getService(RuntimeEnvironment.getApplication());

        // 64105 is the knowledge-base topic of the calendar views (HelpFragmentStart).
        UserVoice.UserVoiceArticle[] articles = service.getUserVoiceFromTopicId(64105).execute().body().articles;
        assertEquals(5, articles.length);

        // The id comes from the first list entry, so this call relies on the earlier assertion
        // that the list has articles.
        UserVoice.UserVoiceArticle article = service.getUserVoiceFromArticleId(articles[0].id).execute().body().article;
        // The same article seen through both calls must carry the same title.
        assertEquals(articles[0].title, article.title);
        assertTrue(article.answerHtml.length() > 0);
    }
}
