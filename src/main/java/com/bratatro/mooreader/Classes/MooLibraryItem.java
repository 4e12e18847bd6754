/*
 * Plain record of one library entry's ID, action, tags, file size and book details; every field
 * starts null.
 */
package com.bratatro.mooreader.Classes;

public class
MooLibraryItem
{
    public Integer ID;
    public String Action;

    public String Tags;
    public Double FileSize;
    public String BookID;
    public String BookTitle;
    public String BookAuthor;
    public String BookPublisher;
    public String BookCoverURL;
    public String BookPermalink;
    public String BookPermalinkURL;
    public Boolean IS_18X;

}
