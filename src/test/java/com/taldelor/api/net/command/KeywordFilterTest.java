/*
 * Checks KeywordFilter. Keywords are trimmed and matched without regard to case. Each hit becomes
 * "***" whatever its length, and a dot in a keyword matches only a dot. Keywords that are blank
 * after trimming match nothing.
 */
package com.taldelor.api.net.command;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class KeywordFilterTest {

    @Test
    public void masksKeywordsIgnoringCase() throws Exception {
        KeywordFilter filter = new KeywordFilter();
        filter.loadKeywords(Arrays.asList("badword", " 骗子 ", "a.b"));

        // " 骗子 " matches after trimming, and "BadWord" matches "badword" despite the case
        // difference.
        assertEquals("this *** and *** here", filter.filter("this BadWord and 骗子 here"));
        // "a.b" does not match "axb", so the dot is not a wildcard.
        assertEquals("*** but axb stays", filter.filter("a.b but axb stays"));
        assertEquals("clean text", filter.filter("clean text"));
    }

    @Test
    public void hexLetterKeywordLeavesEscapesOfOtherText() throws Exception {
        KeywordFilter filter = new KeywordFilter();
        filter.loadKeywords(Arrays.asList("a", "4"));

        // The one-character keywords "a" and "4" are masked, while the Chinese characters beside
        // them stay as they were.
        assertEquals("中*** 骗***", filter.filter("中a 骗4"));
    }

    @Test
    public void blankKeywordsMatchNothing() throws Exception {
        KeywordFilter filter = new KeywordFilter();
        filter.loadKeywords(Arrays.asList("bad", " "));
        KeywordFilter none = new KeywordFilter();
        none.loadKeywords(Arrays.asList(""));

        // A keyword that trims to nothing leaves the other keywords working, and a list holding
        // only an empty string changes no text.
        assertEquals("ok ***", filter.filter("ok bad"));
        assertEquals("ok", none.filter("ok"));
    }
}
