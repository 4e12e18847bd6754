/*
 * Holds one spine entry; the constructor sets idref and properties to empty strings and linear to
 * true.
 */
package com.bratatro.mooreader.Classes;

public class
MooEpubSpine
{
    //#region //Constructor

    public MooEpubSpine()
    {
        this.idref      = "";
        this.properties = "";
        this.linear     = true;
    }

    //#endregion


    //#region //Property

    public String idref;
    public String properties;
    public Boolean linear;

    //#endregion

}
