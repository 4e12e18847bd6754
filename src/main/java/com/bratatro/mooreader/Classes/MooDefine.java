/*
 * Gathers the app's shared constants: screen, state and request codes, folder names, layout, theme
 * and navigation modes, intro-dialog actions, error categories, time spans, search URL templates,
 * and the HTML tags that load the reader's local CSS and JavaScript. Codes are plain ints, and
 * different groups reuse the same numbers, such as 1 for ACTIVITY_READER, DATA_STATE_APPEND and
 * THEME_SEPIA. A value therefore has meaning only within the group it is compared against. Beyond
 * its single eagerly built instance, the class holds no state.
 */
package com.bratatro.mooreader.Classes;

public class MooDefine {

    public static final int ACTIVITY_LIBRARY = 0;
    public static final int ACTIVITY_READER = 1;
    public static final int ACTIVITY_LOGIN = 101;
    public static final int BACKGROUND_SYNC = 2;
    /**
     * Per-record change states 0 to 4: none, append, modify, remove and read. MooBookItem.KEY_ID
     * starts at DATA_STATE_NONE.
     */
    public static final int DATA_STATE_NONE = 0;
    public static final int DATA_STATE_APPEND = 1;
    public static final int DATA_STATE_MODIFY = 2;
    public static final int DATA_STATE_REMOVE = 3;
    public static final int DATA_STATE_READ = 4;
    /**
     * 2000 lies outside every other numeric code range in this class.
     */
    public static final int DB_SYNCHRONIZED = 2000;
    /**
     * The font size is an int, while DEFAULT_SIDE_MARGIN below is the string "20".
     */
    public static final int DEFAULT_FONT_SIZE = 110;
    public static final String DEFAULT_USER_ID = "bratatro";
    public static final String DEFAULT_READING_ID = "bratatro";
    public static final String DEFAULT_SIDE_MARGIN = "20";
    public static final String DEFAULT_BOOK_ID = "210025845000101";
    public static final String DEFAULT_USER_NAME = "bratatro";
    public static final String DEFAULT_BOOK_FILE = "bratatro.epub";
    public static final String DEFAULT_BOOK_COVER = "bratatro_cover.jpg";
    public static final String DEFAULT_USER_AVATAR = "avatar_bratatro.png";
    /**
     * Book type and direction both use 0 and 1, so BOOK_TYPE_FIXED_LAYOUT and BOOK_DIRECTION_RTL
     * are equal as numbers.
     */
    public static final int BOOK_TYPE_REFLOWABLE   = 0;
    public static final int BOOK_TYPE_FIXED_LAYOUT = 1;
    public static final int BOOK_DIRECTION_LTR     = 0;
    public static final int BOOK_DIRECTION_RTL     = 1;
    /**
     * Tip codes overlap: TIPS_REFLOWABLE and TIPS_READ are both 1, and TIPS_LIBRARY and
     * TIPS_UNREAD are both 0.
     */
    public static final int TIPS_REFLOWABLE = 1;
    public static final int TIPS_FIXEDLAYOUT = 2;
    public static final int TIPS_LIBRARY = 0;
    public static final int TIPS_READ = 1;
    public static final int TIPS_UNREAD = 0;
    /**
     * Relative folder names. The preview paths nest, so PREVIEW_BOOK_COVER_PATH is
     * PREVIEW_BOOK_PATH plus "/cover", which in turn is PREVIEW_ROOT_PATH plus "/book".
     */
    public static final String PREVIEW_ROOT_PATH = "preview";
    public static final String PREVIEW_EPUB_PATH = "preview/epub";
    public static final String PREVIEW_BOOK_PATH = "preview/book";
    public static final String PREVIEW_BOOK_COVER_PATH = "preview/book/cover";
    public static final String USER_BOOKS_COVER_PATH = "Cover";
    public static final String USER_BOOKS_PATH = "Books";
    public static final String USER_EPUBS_PATH = "epubs";
    /**
     * Builds MooBookItem.CoverFile as "temp/<id>.jpg" and MooBookV2.tempCoverPath as
     * "/temp/<id>.jpg".
     */
    public static final String TEMP_PATH = "temp";
    /**
     * Frame positions and fit modes each run 0 to 2.
     */
    public static final int FIXEDLAYOUT_FRAME_LEFT = 0;
    public static final int FIXEDLAYOUT_FRAME_RIGHT = 1;
    public static final int FIXEDLAYOUT_FRAME_CENTER = 2;
    public static final int FIXEDLAYOUT_FIT_AUTO = 0;
    public static final int FIXEDLAYOUT_FIT_WIDTH = 1;
    public static final int FIXEDLAYOUT_FIT_HEIGHT = 2;
    public static final int FIXEDLAYOUT_SCROLL_CONTENT_RANGE = 6;
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int LAYOUT_SINGLE_COLUMN = 0;
    public static final int LAYOUT_DOUBLE_COLUMN = 1;
    public static final int LAYOUT_SCROLL = 2;
    public static final int LAYOUT_SINGLE_COLUMN_HALF = 3;
    public static final int LAYOUT_SCROLL_VIEW_DOUBLE = 4;
    /**
     * Sync order codes 0 and 1; the FIRST_START_ codes below start at 1 instead.
     */
    public static final int FIRST_SYNC = 0;
    public static final int SECOND_SYNC = 1;
    public static final int FIRST_START_BY_PAGINATION = 1;
    public static final int FIRST_START_BY_TEMP = 2;
    /**
     * Four upload trigger codes, 0 to 3, declared out of numeric order.
     */
    public static final int UPLOAD_FROM_READER_TIMER = 1;
    public static final int UPLOAD_WHEN_FIRST_OPEN＿BOOK = 2;
    public static final int UPLOAD_FROM_LIBRARY_SYNC = 0;
    public static final int UPLOAD_FROM_LIBRARY_TIMER = 3;
    public static final int READING_MODE = 0;
    public static final int STATUS_READING = 0;
    public static final int STATUS_FUNCTION = 1;
    /**
     * Calculating modes run 1 to 5, with READING_MODE at 0. The temp sub-modes extend mode 2 as 2
     * × 100 + 1 = 201 and 2 × 100 + 2 = 202.
     */
    public static final int CALCULATING_MODE = 1;
    public static final int CALCULATING_MODE_TEMP = 2;
    public static final int CALCULATING_MODE_TEMP_INSERT = 201;
    public static final int CALCULATING_MODE_TEMP_APPEND = 202;
    public static final int CALCULATING_MODE_PAGINATION_DONE = 3;
    public static final int CALCULATING_MODE_GET_ID_POSITION = 4;
    public static final int CALCULATING_MODE_GET_NEXT_CFI = 5;
    /**
     * Flow modes 0 to 3.
     */
    public static final int FLOW_PAGINATED = 0;
    public static final int FLOW_SCROLLED_CONTINUOUS = 1;
    public static final int FLOW_SCROLLED_DOC = 2;
    public static final int FLOW_AUTO = 3;
    /**
     * Theme codes 0 to 2.
     */
    public static final int THEME_DEFAULT = 0;
    public static final int THEME_SEPIA = 1;
    public static final int THEME_NIGHT = 2;
    /**
     * The start node is 1 and the end node is 0, the reverse of declaration order.
     */
    public static final int HIGHLIGHT_START_NODE = 1;
    public static final int HIGHLIGHT_END_NODE = 0;
    /**
     * Jump codes run 600 to 604, and each TEMP_ variant adds 5. For example, TEMP_JUMP_TO_CFI is
     * 600 + 5 = 605 and TEMP_JUMP_TO_END is 604 + 5 = 609.
     */
    public static final int JUMP_TO_CFI = 600;
    public static final int JUMP_TO_ID = 601;
    public static final int JUMP_TO_COLUMN_OFFSET = 602;
    public static final int JUMP_TO_START = 603;
    public static final int JUMP_TO_END = 604;
    public static final int TEMP_JUMP_TO_CFI = 605;
    public static final int TEMP_JUMP_TO_ID = 606;
    public static final int TEMP_JUMP_TO_COLUMN_OFFSET = 607;
    public static final int TEMP_JUMP_TO_START = 608;
    public static final int TEMP_JUMP_TO_END = 609;
    /**
     * Scroll targets use 700 to 704, a separate hundred from the jump codes.
     */
    public static final int SCROLL_TO_CFI = 700;
    public static final int SCROLL_TO_ID = 701;
    public static final int SCROLL_TO_TOP = 702;
    public static final int SCROLL_TO_END = 703;
    public static final int SCROLL_TO_PERCENTAGE = 704;
    public final static int NAVPOINTS_GET_WEIGETS = 0;
    public final static int NAVPOINTS_GET_NAVPOINTS = 1;
    /**
     * 500 falls into none of the intro-action hundreds below.
     */
    public final static int CANCEL_DOWNLOADING = 500;
    /**
     * Intro actions are grouped by hundred: preview 100–102, free book 200–204, user book 300–302
     * and forever book 400–402. CLOSE_INTRODUCTION is 0.
     */
    public final static int CLOSE_INTRODUCTION = 0;
    public final static int FREE_BOOK_INTRO = 200;
    public final static int FREE_BOOK_INTRO_GET = 201;
    public final static int FREE_BOOK_INTRO_READ = 202;
    public final static int FREE_BOOK_INTRO_LIBRARY = 203;
    public final static int FREE_BOOK_INTRO_CONTINUE = 204;
    public final static int PREVIEW_BOOK_INTRO = 100;
    public final static int PREVIEW_BOOK_INTRO_STORE = 101;
    public final static int PREVIEW_BOOK_INTRO_READ  = 102;
    public final static int FOREVER_BOOK_INTRO = 400;
    public final static int FOREVER_BOOK_CLICK = 401;
    public final static int FOREVER_BOOK_LONG_CLICK = 402;
    /**
     * Subscription states 0 to 2. MooBookItem.FOREVER_BOOK_STATUS starts at the unsubscribed
     * value.
     */
    public final static int FOREVER_BOOK_SUBSCRIBE = 1;
    public final static int FOREVER_BOOK_EXPIREED = 2;
    public final static int FOREVER_BOOK_UNSUBSCRIBE = 0;
    public final static int USER_BOOK_INTRO = 300;
    public final static int USER_BOOK_READ = 301;
    public final static int USER_BOOK_DELETE = 302;
    public final static int PUBLIC_KEY_LOGIN = 0;
    public final static int PUBLIC_KEY_REGISTER_AGAIN = 1;
    public final static String BeaconUUID = "90edfab4-6f8f-44fd-9eee-b0d5ffc41445";
    /**
     * Error categories 1000 to 1006. MISC is not next in sequence: it sits at 1099.
     */
    public final static int MOOERR_TYPE_HINT = 1000;
    public final static int MOOERR_TYPE_MISC = 1099;
    public final static int MOOERR_TYPE_SYSTEM = 1001;
    public final static int MOOERR_TYPE_FIKEIO = 1002;
    public final static int MOOERR_TYPE_DB = 1003;
    public final static int MOOERR_TYPE_HTTP = 1004;
    public final static int MOOERR_TYPE_EPUB = 1005;
    public final static int MOOERR_TYPE_XML = 1006;
    /**
     * 60 × 60 × 24 × 10 = 864000, the number of seconds in ten days, well within int range.
     */
    public final static int FOREVER_BOOK_EXPIRE_HINT_TIME = 60 * 60 * 24 * 10 ;
    /**
     * 60 × 60 × 24 = 86400, the number of seconds in one day.
     */
    public final static int FOREVER_FORCE_SYNC_DURATION = 60 * 60 * 24 ;
    public final static int LIBRARY_GRID = 0;
    public final static int LIBRARY_LIST = 1;
    /**
     * Search templates for String.format, which puts the word in place of %s. String.format does
     * no URL encoding, so the word is inserted exactly as passed.
     */
    public final static String WIKI_SEARCH = "https://zh.m.wikipedia.org/wiki/%s";
    public final static String GOOGLE_SEARCH = "https://www.google.com.tw/search?q=%s";
    public final static String DICTIONARY_SEARCH = "https://www.moedict.tw/%s";
    public static final String GA_PROPERTY_ID = "UA-XXXXXXXX-X";
    /**
     * Scroll direction and scroll method codes each use 0 and 1.
     */
    public final static int WEBVIEW_SCROLL_UP = 0;
    public final static int WEBVIEW_SCROLL_DOWN = 1;
    public final static int SCROLL_METHOD_NATIVE = 0;
    public final static int SCROLL_METHOD_JAVASCRIPT = 1;
    public static final String APP_VERSION = "1.12.18";
    /**
     * Reading update kinds 0 and 1.
     */
    public static final int PUT_READING_FINISHED = 0 ;
    public static final int PUT_READING_RATING = 1 ;
    /**
     * Temp pagination request codes 3 and 4, distinct from CALCULATING_MODE_TEMP_INSERT and
     * CALCULATING_MODE_TEMP_APPEND (201, 202).
     */
    public static final int INSERT_TEMP_PAGINATION = 3;
    public static final int APPEND_TEMP_PAGINATION = 4;
    /**
     * Tablet gaps are twice the phone gaps (80 vs 40 for double column, 40 vs 20 for single). On
     * both kinds of device, the double-column gap is twice the single-column one.
     */
    public static final int TABLET_DOUBLE_COLUMN_GAP = 80;
    public static final int TABLET_SINGLE_COLUMN_GAP = 40;
    public static final int PHONE_DOUBLE_COLUMN_GAP = 40;
    public static final int PHONE_SINGLE_COLUMN_GAP = 20;
    public static final int MESSAGE_KEYPAIR_LOST = 1 ;

    // Test
    public static final Boolean DEBUG    = true;
    public static final Boolean TEST_API = false;

    public static final String PAGINATION_CSS_CODE = "";
    public static final String PAGINATION_CSS = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/pagination/pagination.css\"/>";
    public static final String SCROLL_CSS = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/pagination/scroll.css\"/>";

    public static final String BASIC_CSS = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/pagination/basic.css\"/>";
    public static final String READMOOSTYLE_CSS = "<link rel=\"stylesheet\" type=\"text/css\" href=\"file:///android_asset/pagination/BratatroStyle.css\"/>";
    /**
     * Four script tags joined into one string. Without async or defer, a browser runs them in this
     * order, so later files can use what earlier ones define.
     */
    public static final String JAVASCRIPT = "<script src=\"file:///android_asset/pagination/moo.js\"></script>"
            + "<script src=\"file:///android_asset/pagination/mooCFI.js\"></script>"
            + "<script src=\"file:///android_asset/pagination/mooHighlight.js\"></script>"
            + "<script src=\"file:///android_asset/pagination/mooLibrary.js\"></script>";

    public static final String FUNCTION_LIST = "修正無法登入問題" + "Android 版本與機型眾多，如果您在使用上有任何問題，請登入後使用『意見回饋』。" + "\n" +
            "亦可透過E-MAIL與我們聯絡：service@support.example，我們會盡力處理您的問題。";



    /**
     * Created eagerly and the constructor is private, so getInstance always returns this one
     * object.
     */
    private static MooDefine instance = new MooDefine();

    /**
     * Every other member is static, so the single instance carries no data of its own.
     */
    private MooDefine() {}

    public static MooDefine getInstance() {
        return instance;
    }

}
