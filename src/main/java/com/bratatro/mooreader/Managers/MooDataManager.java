/*
 * Singleton whose only state is a public static book item, shared through the class rather than
 * through the instance.
 */
package com.bratatro.mooreader.Managers;

import com.bratatro.mooreader.Classes.MooBookItem;

public class MooDataManager {

    public static MooBookItem transBookItem;
    private static MooDataManager instance = new MooDataManager();


    private MooDataManager() {

    }
    public static MooDataManager getInstance() {
        return instance;
    }


}
