/*
 * Holds one manifest item's href, id and media type; the constructor starts all three as empty
 * strings, never null.
 */
package com.bratatro.mooreader.Classes;

public class
MooEpubManifest
{
    //#region //Constructor

    public MooEpubManifest()
    {
        this.href       = "";
        this.id         = "";
        this.mediaType  = "";
    }

    //#endregion


    //#region //Property

    public String href;
    public String id;
    public String mediaType;

    //#endregion
}
