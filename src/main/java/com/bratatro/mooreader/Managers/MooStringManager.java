/*
 * Singleton that returns string resources through the context stored by initMoo.
 */
package com.bratatro.mooreader.Managers;

import android.content.Context;

public class MooStringManager {

    private Context context;
    private static MooStringManager instance = new MooStringManager();
    public static MooStringManager getInstance(){ return instance; }

    private MooStringManager(){
    }

    public void initMoo(Context context){
        this.context = context;
    }

    /**
     * Needs initMoo to have run first, otherwise context is null.
     */
    public String str(int stringNumber){
        return context.getResources().getString(stringNumber);
    }
}
