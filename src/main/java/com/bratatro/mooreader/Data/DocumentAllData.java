/*
 * Gson response model for a user's library listing: a status code plus a list of items, each
 * wrapping a library item with its book metadata, rendition layout and reading record. Besides the
 * parsed fields, each item carries client-side fields (dates, download and expiry flags, progress,
 * local file names) whose initialisers give non-null defaults when the JSON has no matching key.
 * Convenience getters reach through library_item to the book, and the path helpers build local
 * file paths from MooUserManager's static directories, choosing the cover naming by whether the
 * current user is the default user.
 */
package com.bratatro.mooreader.Data;

import com.google.gson.annotations.SerializedName;
import com.bratatro.mooreader.Managers.MooUserManager;

import java.util.List;

public class DocumentAllData {

    public int status;

    private static final String TAG = "DocumentAllData";
    /**
     * Captured once when the class loads; getCoverFile asks this instance whether the user is the
     * default user.
     */
    private static MooUserManager currentUser = MooUserManager.getInstance();

    public List<ItemsBean> items;

    public List<ItemsBean> getItems()
    {
        return items;
    }


    public static class ItemsBean {

        public String tags;

        /**
         * Gson fills fields by name, so these keep their defaults unless the JSON has keys spelled
         * exactly like them; an explicit JSON null still overwrites a default with null.
         */
        public String START_TIME = "";
        public String END_TIME ="";

        public int FOREVER_BOOK_STATUS = 0;
        public Boolean isGoingToExpire = false;
        public Boolean isForeverBook = false;
        public Boolean isDownloading = false;
        public int DownloadProgress = 0;

        public Boolean NEW_ARRIVE = false;
        public Boolean POPULAR = false;

        public Float PROGRESS = 0.0f;
        public String STATE = "";

        public String BookFile = "";
        public String CoverFile = "";

        public String action;

        /**
         * Pre-built so the book getters below still work when the JSON omits library_item, though
         * an explicit null there makes them throw NullPointerException.
         */
        public LibraryItemBean library_item =new LibraryItemBean();

        public static class LibraryItemBean {

            public Integer id;

            public boolean archive;

            public double file_size;
            public String source_extension;

            public boolean privateX;
            public RenditionBean rendition = new RenditionBean();
            public BookBean book = new BookBean();
            public ReadingBean reading = new ReadingBean();


            public static class RenditionBean {

                private String layout;

                public String getLayout() {
                    return layout;
                }

                public void setLayout(String layout) {
                    this.layout = layout;
                }
            }

            public static class BookBean
            {

                public String id;
                public String title;
                public String author;
                public String publisher;
                public String permalink_url;
                public String cover_url;

                /**
                 * "18x" cannot start a Java identifier, so SerializedName maps that JSON key onto
                 * this field.
                 */
                @SerializedName("18x")
                public boolean _$18x;

                public String publication_date;
                public String permalink;

                public String getId() {
                    return id;
                }

                public void setId(String id) {
                    this.id = id;
                }

                public String getTitle() {
                    return title;
                }

                public void setTitle(String title) {
                    this.title = title;
                }

                public String getAuthor() {
                    return author;
                }

                public String getPublisher() {
                    return publisher;
                }

                public String getPermalink_url() {
                    return permalink_url;
                }

                public String getCover_url() {
                    return cover_url;
                }

                public void setCover_url(String cover_url) {
                    this.cover_url = cover_url;
                }

                public boolean is_$18x() {
                    return _$18x;
                }

                public void set_$18x(boolean _$18x) {
                    this._$18x = _$18x;
                }

            }


            public static class ReadingBean {

                public String id;
                public int position;
                public String location;

                public double progress;

                public String state;
                public int highlights_count;
                public int comments_count;
                /**
                 * Maps the JSON key "private", a reserved word in Java, onto privateX.
                 */
                @SerializedName("private")
                public boolean privateX;
                public String touched_at;
                public String permalink_url;

                public String created_at;

                public int rating;
                public String duration;
                public String ended_at;
                public String started_at;
                public String position_updated_at;

                public String getId() {
                    return id;
                }

                public void setId(String id) {
                    this.id = id;
                }

                public String getState() {
                    return state;
                }

                public void setState(String state) {
                    this.state = state;
                }

                public String getCreated_at() {
                    return created_at;
                }

                public void setCreated_at(String created_at) {
                    this.created_at = created_at;
                }

                public String getStarted_at() {
                    return started_at;
                }

                public void setStarted_at(String started_at) {
                    this.started_at = started_at;
                }

                public String getTouched_at() {
                    return touched_at;
                }

                public void setTouched_at(String touched_at) {
                    this.touched_at = touched_at;
                }

                /**
                 * Returns the String typed as Object, so callers must cast or call toString.
                 */
                public Object getEnded_at() {
                    return ended_at;
                }

                public Object getPermalink_url() {
                    return permalink_url;
                }

            }

            /**
             * Boxed Integer, so it is null when the JSON has no id, and unboxing that null throws
             * NullPointerException.
             */
            public Integer getId() {
                return id;
            }

            public void setId(int id) {
                this.id = id;
            }

            public double getFile_size() {
                return file_size;
            }

            /**
             * The int argument widens to double, so fractional sizes cannot be set through this
             * setter.
             */
            public void setFile_size(int file_size) {
                this.file_size = file_size;
            }

            public BookBean getBook() {
                return book;
            }

            public void setBook(BookBean book) {
                this.book = book;
            }

            public ReadingBean getReading() {
                return reading;
            }

            public void setReading(ReadingBean reading) {
                this.reading = reading;
            }


        }


        /**
         * Uses the BookID argument, not this item's own id or CoverFile field. With BookCoverPath
         * "/covers" and id "42", the default user gets "/covers/cover_42.jpg" and any other user
         * "/covers/42.jpg".
         */
        public String getCoverFile(String BookID)
        {
            return currentUser.isDefaultUser()?
                    String.format("%s/cover_%s.jpg", MooUserManager.BookCoverPath,BookID):
                    String.format("%s/%s.jpg", MooUserManager.BookCoverPath,BookID);
        }

        /**
         * For EpubPath "/epub" and id "42" this yields "/epub/42.epub".
         */
        public String getEpubFileName(String BookID)
        {
            return  String.format("%s/%s.epub", MooUserManager.EpubPath,BookID);
        }

        public String getBookFilePath(String BookID)
        {
            // No extension is added; the result is EpubPath's sibling BookPath joined with the
            // bare id.
            return String.format("%s/%s", MooUserManager.BookPath,BookID);
        }

        public String getTags(){
            return tags;
        }

        public LibraryItemBean getLibraryItem()
        {
            return library_item;
        }


        /**
         * Each of these getters dereferences library_item and its book, so a null in either throws
         * NullPointerException.
         */
        public String getBookTittle()
        {
            return library_item.getBook().getTitle();
        }

        public String getBooKId()
        {
            return library_item.getBook().getId();
        }

        public String getBookCoverUrl()
        {
            return library_item.getBook().getCover_url();
        }

        public String getAuthor()
        {
            return library_item.getBook().getAuthor();
        }

        public double getFileSize() { return library_item.getFile_size();}
    }

}
