/*
 * Gson model for a list of user scribbles: a status string and an array of items, each wrapping
 * one scribble. A scribble carries its book, reading id, authoring user, type, content, emoji,
 * title, detail, a timestamp and locator fields giving its place in the book.
 */
package com.bratatro.mooreader.Data;

public class GetUserScribblesData
{

    public String status;


    public Items[] items;
    /**
     * Only Items is a static nested class; the others are inner classes declared on the outer
     * type.
     */
    public static class Items{
        public Scribble scribble;
    }


    public class Scribble{
        public Book book;
        public Reading reading;
        public User user;
        public String scribbled_at;
        public String type;
        public String id;
        public String position;
        public String emoji;
        public String content;
        public String title;
        public Locators locators;
        public String detail;
    }



    public class Reading
    {
        public String id;
    }

    public class Book
    {
        /**
         * Private with no accessors, so Gson sets these through reflection and nothing here reads
         * them.
         */
        private String permalink_url;
        private String cover_url;
        private String permalink;
        private String publication_date;
        private String id;
        private String title;
        private String author;
        private String publisher;
    }

    public class User
    {
        public String firstname;
        public String permalink_url;
        public String id;
        public String avatar_url;
        public String nickname;
        public String followers_count;
        public String lastname;
        public String username;
        public String fullname;
        public String followings_count;
    }

    public class Locators
    {
        /**
         * spineItemIndex is numeric while every other locator value, position included, is kept as
         * a string.
         */
        public int spineItemIndex;
        public String post;
        public String mid;
        public String pre;
        public String position;
        public String location;
    }



}
