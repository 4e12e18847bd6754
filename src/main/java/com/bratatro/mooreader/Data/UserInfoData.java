/*
 * Gson model for a user-profile response: a status code and the user's names, location, avatar,
 * contact fields, follower and following totals, and counts of books by reading state.
 */
package com.bratatro.mooreader.Data;

public class UserInfoData
{

    public int status;

    public User user;

    public class User
    {
        public String lastname;
        public String fullname;
        public String nickname;
        public String city;
        public String country;
        public String website;
        public String created_at;
        /**
         * Primitive ints, so any count missing from the JSON reads as 0.
         */
        public int books_open_count;
        public int books_finished_count;
        public int books_reading_count;
        public int books_interesting_count;
        public int books_abandoned_count;

        public String avatar_url;
        public String firstname;
        public String id;
        public int followings_count;
        public String email;
        public String username;
        public String permalink_url;
        public int followers_count;
    }
}
