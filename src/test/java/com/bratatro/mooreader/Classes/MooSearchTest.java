/*
 * Drives MooSearch against the stub bookstore through its callback. Each answer is put into an
 * EnumMap under its SearchType, and await polls that map with Async.until. The test covers keyword
 * search, suggestions, lookups by an author suggestion and by a book suggestion, and a search with
 * no matches.
 */
package com.bratatro.mooreader.Classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.bratatro.mooreader.Async;
import com.bratatro.mooreader.MooTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(MooTestRunner.class)
public class MooSearchTest {

    /**
     * Holds at most one pending result per SearchType, so a second answer of the same type
     * arriving before await would replace the first.
     */
    private final Map<MooSearch.SearchType, Object> results = new EnumMap<>(MooSearch.SearchType.class);
    private final MooSearch search = new MooSearch(RuntimeEnvironment.getApplication(), results::put);

    private Object await(final MooSearch.SearchType type) throws Exception {
        Async.until(() -> results.containsKey(type));
        // Removing the entry makes a later await on the same type wait for a new answer instead of
        // returning this one again.
        return results.remove(type);
    }

    private static List<String> titles(Object books) {
        List<String> titles = new ArrayList<>();
        // The callback delivers untyped lists, so each element is cast to MooBookV2 to read its
        // title.
        for (Object book : (List<?>) books) titles.add(((MooBookV2) book).title);
        return titles;
    }

    @Test
    public void keywordAndSuggestionsFindTheMatchingBooks() throws Exception {
        search.getBooksByKeyword("river");
        assertEquals(Arrays.asList("The Quiet River", "River Maps"), titles(await(MooSearch.SearchType.KEYWORD)));

        search.getSuggest("alice");
        List<?> suggestions = (List<?>) await(MooSearch.SearchType.SUGGEST);
        assertEquals(1, suggestions.size());
        MooSearch.Suggest author = (MooSearch.Suggest) suggestions.get(0);
        assertEquals("contributor", author.type);
        search.getBooksBySuggest(author);
        // An author suggestion's books come back under CONTRIBUTOR, while the book suggestion
        // below is answered under KEYWORD.
        assertEquals(Arrays.asList("The Quiet River", "River Maps"), titles(await(MooSearch.SearchType.CONTRIBUTOR)));

        search.getSuggest("tea");
        MooSearch.Suggest book = (MooSearch.Suggest) ((List<?>) await(MooSearch.SearchType.SUGGEST)).get(0);
        search.getBooksBySuggest(book);
        List<?> found = (List<?>) await(MooSearch.SearchType.KEYWORD);
        assertEquals(Arrays.asList("Learning Tea"), titles(found));
        assertTrue(((MooBookV2) found.get(0)).coverUrl.endsWith("/covers/9000105.png"));

        search.getBooksByKeyword("no such words");
        // No match still produces a callback with an empty list rather than no answer, otherwise
        // await would time out.
        assertTrue(((List<?>) await(MooSearch.SearchType.KEYWORD)).isEmpty());
    }
}
