package com.calroria.util;

import com.calroria.ui.UiContextProvider;

public class SearchHelper {

    /**
     * Does nothing when no search provider is registered; the callback is then never called.
     */
    public static void search(final String keyword, final UiContextProvider.SearchResultCallback callback) {
        if (UiContextProvider.getInstance().getSearchProvider() != null) {
            UiContextProvider.getInstance().getSearchProvider().onSearch(keyword, callback);
        }
    }

    /**
     * A page of the user search; same rule as search.
     */
    public static void search(final String keyword, final String pageToken, final UiContextProvider.ResultCallback callback, final int offset) {
        if (UiContextProvider.getInstance().getUserSearchProvider() != null) {
            UiContextProvider.getInstance().getUserSearchProvider().search(keyword, pageToken, callback, offset);
        }
    }

    /**
     * Same rule as search; offset is passed through unchanged.
     */
    public static void searchWithType(final String keyword, final String type, final UiContextProvider.TypeSearchCallback callback, final int offset) {
        if (UiContextProvider.getInstance().getTypeSearchProvider() != null) {
            UiContextProvider.getInstance().getTypeSearchProvider().searchWithType(keyword, type, callback, offset);
        }
    }
}
