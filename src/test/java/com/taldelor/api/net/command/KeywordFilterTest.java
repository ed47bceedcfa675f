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

        assertEquals("this *** and *** here", filter.filter("this BadWord and 骗子 here"));
        assertEquals("*** but axb stays", filter.filter("a.b but axb stays"));
        assertEquals("clean text", filter.filter("clean text"));
    }
}
