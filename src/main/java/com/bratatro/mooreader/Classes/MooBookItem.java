/*
 * Holds one book's catalogue, pricing, reading-progress, download and local-file state as public
 * mutable fields that other code reads and writes directly. The constructors decide how it is
 * filled: the no-argument one leaves the declared defaults, one takes a MooBookV2 search result,
 * and one copies a library item's book and reading sub-objects field by field. The seven list
 * fields are static, so every instance shares one set of spine, bookmark, highlight, nav-point,
 * CFI and weight lists. clear() empties that shared set for all books at once.
 */
package com.bratatro.mooreader.Classes;

import android.graphics.Bitmap;

import com.bratatro.mooreader.Data.DocumentAllData;

import java.util.ArrayList;

public class MooBookItem {

    public String Action = "";

    public String Tags = "";

    public String ItemID = "";
    /**
     * Boxed Double starting at 0.0; only the library-item constructor overwrites it.
     */
    public Double FileSize = 0.0;
    public String BookID = "";
    public String BookTitle = "";
    public String BookAuthor = "";
    public String BookPublisher = "";
    public String BookPermalink = "";
    public String BookPermalinkURL = "";
    public String BookCoverURL = "";
    public String BookCategory = "";
    public String BookPublishedAt = "";
    public String BookISBN = "";
    public String BookLanguage = "";
    public String BookStory = "";
    /**
     * Four price slots keyed by type codes 02, 04, 99 and 12, all whole numbers starting at 0;
     * ShowPrice below has no link to them inside this class.
     */
    public int BookPrice02 = 0;
    public int BookPrice04 = 0;
    public int BookPrice99 = 0;
    public int BookPrice12 = 0;
    public int ShowPrice = 0;
    public String BookPriceCurrencyCode = "";
    public Bitmap BookCoverBitmap = null;
    public int BookIndex = 0;

    // for BackGround
    public Boolean isFixedLayout = false;
    /**
     * Static, unlike the fields around it. Assigning or filling this list through one book changes
     * what every MooBookItem sees. All seven static lists start null.
     */
    public static ArrayList<MooEpubSpineSource> bookContentList = null;
    public static ArrayList<MooBookmark> bookmarkList = null;
    public static ArrayList<MooHighLights> highLightsList = null;
    public static ArrayList<MooNavPoints> navPointsList = null;
    public static ArrayList<MooCFI> bookmarkCFIList = null;
    public static ArrayList<MooCFI> highlightCFIList = null;
    public static ArrayList<MooBookWeights> bookWeightsList = null;
    public boolean isSuspended = false;
    public boolean showPreviewButton = false;
    public Boolean isForeverBook = false;
    public String SET_ID = "";
    public int SORT = 0;
    public String TAG = "";
    public Boolean NEW_ARRIVE = false;
    public Boolean POPULAR = false;
    public String START_TIME = "";
    public String END_TIME = "";
    public String BOOK_SET_END_TIME = "";
    public Boolean SUBSCRIBED = false;
    public Boolean IS_18X = false;
    /**
     * Starts at FOREVER_BOOK_UNSUBSCRIBE (0); the same MooDefine group also has
     * FOREVER_BOOK_SUBSCRIBE (1) and FOREVER_BOOK_EXPIREED (2).
     */
    public int FOREVER_BOOK_STATUS = MooDefine.FOREVER_BOOK_UNSUBSCRIBE;
    public Boolean isGoingToExpire = false;
    public int foreverPagerIndex = 0;
    public int foreverGridOrList = 0;
    public int foreverPosition = 0;


    /**
     * Turns an int flag into a boolean: only 1 gives true, so 0, 2 or -1 give false. It reads no
     * instance state and does not set the isSuspended field, despite sharing its name.
     */
    public boolean isSuspended(int suspended) {
        return suspended == 1;
    }


    public Integer LAST_SPINE = 0;
    public String LAST_CFI = "";
    public String START_AT = "";
    public String CREATED_AT = "";
    public String CURRENT_AT = "";
    public String CLOSE_AT = "";
    public Float POSITION;
    public Integer DOWNLOAD_STATE = 0;
    public Integer EXISTS_MARK = 0;
    public String READING_ID = "";
    public Float AVERAGE_PERIOD_TIME = 0.0f;
    public String CLOSING_REMARK = "";
    public Integer COMMENTS_COUNT = 0;
    public Integer DURATION = 0;
    public String ENDED_AT = "";
    public Float ESTIMATED_TIME_LEFT = 0.0f;
    public Integer HIGHLIGHTS_COUNT = 0;
    public String PERMALINK_URL = "";
    public String POSITION_UPDATE_AT = "";
    public String PRIVATE = "";
    public Float PROGRESS = 0.0f;
    public Integer RECOMMENDED = 0;
    public String STARTED_AT = "";
    public String STATE = "";
    public String READING_STATE = "";
    public String TOUCHED_AT = "";
    public Integer UPLOAD_ACTION = 0;
    /**
     * Defaults to DATA_STATE_NONE (0), the first of the DATA_STATE_ codes 0 to 4 in MooDefine.
     */
    public Integer KEY_ID = MooDefine.DATA_STATE_NONE;

    // webReader
    public String LOCATION_CFI = "";
    public int RATING = 0;

    // 檔案路徑
    public String CoverFile = "";
    public String EpubFile = "";
    public String BookFile = "";

    // 下載中狀態。
    public Boolean isDownloading = false;
    public int DownloadProgress = 0;

    // 該書是否已出貨
    public int Shipping = 0;

    // 背景分頁時的表現。
    public Boolean ReadingDataDone = false;
    public Boolean HighLightDataDone = false;
    public Boolean NavPointDataDone = false;
    public Boolean BookMarkDataDone = false;

    // 預覽本
    public Boolean isPreviewBook = false;

    // Reading Progress
    public double READING_PROGRESS;
    /**
     * These two are primitives with no initializer, so they read 0.0 and false until the
     * library-item constructor assigns them.
     */
    public boolean READING_PRIVATE;

    /**
     * Leaves every field at its declared default; POSITION stays null because it has no
     * initializer.
     */
    public MooBookItem() {}

    /**
     * Copies only id, title, author, publisher, date and cover URL; reading, price and file fields
     * keep their defaults. For id "123", CoverFile becomes "temp/123.jpg", with no leading slash,
     * unlike MooBookV2.tempCoverPath.
     */
    public MooBookItem(MooBookV2 book) {
        this.BookID = book.id;
        this.BookTitle = book.title;
        this.BookAuthor = book.author;
        this.BookPublisher = book.publisher;
        this.BookPublishedAt = book.publicationDate;
        this.CoverFile = String.format("%s/%s.jpg", MooDefine.TEMP_PATH, this.BookID);
        this.BookCoverURL = book.coverUrl;
    }

    /**
     * Dereferences book.library_item, its book and its reading, so none of them may be null or
     * construction fails with a NullPointerException.
     */
    public MooBookItem(DocumentAllData.ItemsBean book) {
        this.Action = book.action ;
        this.TAG = book.tags;
        this.FileSize = book.library_item.file_size ;
        // Stored as text, so an id of 42 becomes "42".
        this.ItemID = String.valueOf(book.library_item.id);
        this.BookID = book.library_item.book.id ;
        this.BookTitle = book.library_item.book.title ;
        this.BookAuthor = book.library_item.book.author ;
        this.BookPublisher = book.library_item.book.publisher ;
        this.BookPublishedAt = book.library_item.book.publication_date ;
        this.BookPermalink = book.library_item.book.permalink ;
        this.BookPermalinkURL = book.library_item.book.permalink_url ;
        // Same temp-folder cover path pattern as the MooBookV2 constructor.
        this.CoverFile = String.format("%s/%s.jpg", MooDefine.TEMP_PATH, this.BookID);
        this.BookCoverURL = book.library_item.book.cover_url ;
        this.IS_18X = book.library_item.book._$18x;

        this.READING_ID = book.library_item.reading.id;
        this.READING_STATE = book.library_item.reading.state;
        this.CREATED_AT = book.library_item.reading.created_at;
        this.STARTED_AT = book.library_item.reading.started_at;
        this.TOUCHED_AT = book.library_item.reading.touched_at;
        this.ENDED_AT = book.library_item.reading.ended_at;
        this.PERMALINK_URL = book.library_item.reading.permalink_url;
        this.COMMENTS_COUNT = book.library_item.reading.comments_count;
        this.HIGHLIGHTS_COUNT = book.library_item.reading.highlights_count;
        // The cast narrows the source position to float, and the result is boxed into the Float
        // field.
        this.POSITION = (float) book.library_item.reading.position;
        this.POSITION_UPDATE_AT = book.library_item.reading.position_updated_at;
        this.RATING = book.library_item.reading.rating;
        this.LOCATION_CFI = book.library_item.reading.location;
        // The epub and book paths come from helper methods on the source item, keyed by the book
        // id, not from the temp-folder pattern used for CoverFile.
        this.EpubFile = book.getEpubFileName(book.library_item.book.id);
        this.BookFile = book.getBookFilePath(book.library_item.book.id);
        this.READING_PROGRESS = book.library_item.reading.progress;
        this.READING_PRIVATE = book.library_item.reading.privateX;
        this.isDownloading = book.isDownloading;
    }


    /**
     * Calls clear() on each of the seven static lists, so clearing through any one book empties
     * the data seen through every instance. Each list must already be assigned, since all of them
     * start null.
     */
    public void clear() {
        bookContentList.clear();
        bookmarkList.clear();
        highLightsList.clear();
        navPointsList.clear();
        bookmarkCFIList.clear();
        highlightCFIList.clear();
        bookWeightsList.clear();
    }

}
