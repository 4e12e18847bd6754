/*
 * Holds one resolved spine item: its idref, href, file URI, content, media type and title. The
 * constructor sets all six strings empty and linear to true, so none start null.
 */
package com.bratatro.mooreader.Classes;

public class
MooEpubSpineSource
{
    //#region //Constructor

    public MooEpubSpineSource()
    {
        this.idref      = "";
        this.href       = "";
        this.fileUri    = "";
        this.content    = "";
        this.mediaType  = "";
        this.title      = "";
        this.linear     = true;
    }

    //#endregion


    //#region //Property

    public String idref;
    public String href;
    public String fileUri;
    public String content;
    public String mediaType;
    public String title;
    public Boolean linear;

    //#endregion
}
