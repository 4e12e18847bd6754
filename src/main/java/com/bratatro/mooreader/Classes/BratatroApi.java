package com.bratatro.mooreader.Classes;

/**
 * URL templates of the bookstore's API, for String.format with the arguments each caller names.
 * The base address is read once, when the app starts, from the system property "mooreader.api"
 * (runs and tests point it at the local replacement in stubs/); its default is the bookstore's own.
 */
public class BratatroApi {

    private static final BratatroApi instance = new BratatroApi();

    public static final String BASE = System.getProperty("mooreader.api", "https://api.bratatro.com");

    // store: (app key, "mobile" on a phone or "" on a tablet)
    public static final String API_GET_STORE = BASE + "/store?app_key=%s&device=%s";
    // store detail: (page type, page id, app key)
    public static final String API_GET_NAVIGATION = BASE + "/store/%s/%s?app_key=%s";
    // search: (app id, text), (app id), (app id, keyword), (contributor id, app id), (publisher id, app id)
    public static final String API_GET_SEARCH_SUGGEST = BASE + "/search/suggest?app_id=%s&q=%s";
    public static final String API_GET_SEARCH_TOP_KEYWORD = BASE + "/search/top_keywords?app_id=%s";
    public static final String API_GET_SEARCH_KEYWORD = BASE + "/search?app_id=%s&q=%s";
    public static final String API_GET_SEARCH_CONTRIBUTOR = BASE + "/search/contributors/%s?app_id=%s";
    public static final String API_GET_SEARCH_PUBLISHER = BASE + "/search/publishers/%s?app_id=%s";
    // redeem: books of a code (redeem code); POST redeem=<code>&bratatro_id=<book id> with a bearer token
    public static final String API_GET_REDEEM_BOOK_LIST = BASE + "/redeem/%s/books";
    public static final String API_POST_REDEEM = BASE + "/redeem";
    // reader feedback, POSTed as a form
    public static final String API_POST_FEEDBACK = BASE + "/feedback";

    // sign-in: POST email=&password=; POST fb_token=; POST fb_token=&version=&accepted=true|false
    public static final String API_POST_LOGIN = BASE + "/oauth/token";
    public static final String API_POST_FB_LOGIN = BASE + "/oauth/facebook";
    public static final String API_POST_ACCEPT_TERMS = BASE + "/oauth/facebook/agreements";
    // the signed-in user: (token); the public key is POSTed as public_key=<Base64 X.509>
    public static final String API_GET_ME = BASE + "/me?access_token=%s";
    public static final String API_POST_PUBLIC_KEY = BASE + "/me/public_key?access_token=%s";
    // library: (token), incremental (last sync time, token); tags, readings, documents, point balance: (token)
    public static final String API_GET_LIBRARY = BASE + "/me/library?access_token=%s";
    public static final String API_GET_LIBRARY_SINCE = BASE + "/me/library?since=%s&access_token=%s";
    public static final String API_GET_TAGS = BASE + "/me/tags?access_token=%s";
    public static final String API_GET_READINGS = BASE + "/me/readings?access_token=%s";
    public static final String API_GET_DOCUMENTS = BASE + "/me/documents?access_token=%s";
    public static final String API_GET_MOO_POINT = BASE + "/me/points?access_token=%s";
    // a reading's PUT: (reading id, client id, token)
    public static final String API_PUT_READING = BASE + "/readings/%s?client_id=%s&access_token=%s";
    // a reading's highlights and bookmarks: GET the list, POST a new one, DELETE .../<id>; pings POSTed: (reading id, token)
    public static final String API_GET_HIGHLIGHTS = BASE + "/readings/%s/highlights?access_token=%s";
    public static final String API_GET_BOOKMARKS = BASE + "/readings/%s/bookmarks?access_token=%s";
    public static final String API_POST_PINGS = BASE + "/readings/%s/pings?access_token=%s";
    // forever sets: (token); the free plan is POSTed as bratatro_id=<sale id>
    public static final String API_GET_FOREVER_SIMPLE = BASE + "/forever/sets?access_token=%s";
    public static final String API_GET_FOREVER_FULL = BASE + "/forever/sets/full?access_token=%s";
    public static final String API_POST_FOREVER_FREE = BASE + "/forever/free?access_token=%s";
    // buy with points: (token), POST bratatro_id=<book or sale id>
    public static final String API_POST_BUY = BASE + "/purchases?access_token=%s";
    // a book: detail (book id), the user's encrypted EPUB (book id, token), the plain preview EPUB (book id)
    public static final String API_GET_BOOK = BASE + "/books/%s";
    public static final String API_GET_EPUB = BASE + "/books/%s/epub?access_token=%s";
    public static final String API_GET_PREVIEW_EPUB = BASE + "/books/%s/preview";

    // the bookstore's member pages (Utils/URLUtils tells their addresses)
    public static final String WEB_REGISTER = "https://member.bookstore.example/register";
    public static final String WEB_FORGET_PASSWORD = "https://member.bookstore.example/password/forgot";

    public static BratatroApi getInstance() {
        return instance;
    }
}
