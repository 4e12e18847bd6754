/*
 * Holds one encryption key entry as public fields; the four strings start empty.
 */
package com.bratatro.mooreader.Classes;

public class
MooEpubEncryptKey
{
    //#region //Constructor

    public MooEpubEncryptKey()
    {
        //Default Constructor
    }

    //#endregion


    //#region //Property

    public String           keyId          = "";
    public String           algorithm      = "";
    public String           keyName        = "";
    public String           cipherValue    = "";
    /**
     * Left null until assigned, unlike the string fields.
     */
    public byte[]           keyValue;

    //#endregion
}
