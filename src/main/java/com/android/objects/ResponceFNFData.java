package com.android.objects;

import java.util.ArrayList;

/**
 * One page of the server's picture list: the pictures with their tags, and the page size.
 */
public class ResponceFNFData {
    public int quote_par_page;
    public ArrayList<QuotesData> quotesData;

    public static class QuotesData {
        public String quote_url;
        public ArrayList<TagsData> tagsData;

        public static class TagsData {
            public String tag_name;
        }
    }
}
