/*
 * Runs at application start: it creates the analytics instance, makes sure the app's databases
 * directory exists and runs Flyway migrations on the SQLite database reached through
 * DroidDataSource. If migration throws, it cleans the schema and migrates again, then deletes the
 * preview and USER folders under the files directory. The outcome is reported as one user_db_check
 * event whose bundle holds flags for success, failure and a failed folder delete.
 */
package com.bratatro.mooreader;

import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.WindowManager;

import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.android.ContextHolder;
import org.sqldroid.DroidDataSource;

public class MyApplication extends MultiDexApplication {

    private static FirebaseAnalytics mFirebaseAnalytics;
    private final String TAG = getClass().getSimpleName();

    /**
     * Created with default values and handed out through getmWParams, so every caller gets this
     * same instance.
     */
    private WindowManager.LayoutParams mWParams = new WindowManager.LayoutParams();
    public static PinpointManager pinpointManager;

    public android.view.WindowManager.LayoutParams getmWParams() {
        return mWParams;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Bundle params = new Bundle();
        // The data source below points at a file inside this directory, so the directory is
        // created first if it is missing.
        if (!new File("/data/data/" + getPackageName() + "/databases").exists()){
            new File("/data/data/" + getPackageName() + "/databases").mkdir();
        }
        DroidDataSource ds = new DroidDataSource( getPackageName(),"databases/mooReaderDBv1" );
        // Flyway's Android support reads the context from ContextHolder, so it is set before
        // migrate runs.
        ContextHolder.setContext( this );
        final Flyway flyway = new Flyway();
        flyway.setDataSource( ds );
        // A database that already has tables but no Flyway history is baselined instead of failing
        // the migration.
        flyway.setBaselineOnMigrate( true );

        try {
            flyway.migrate();
            params.putString("db_success", "db_success");
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG, "onCreate: " + e.getMessage());
            params.putString("db_faild", "db_faild");

            // Rebuild the database from scratch and drop cached book data
            try {
                // clean drops every object in the schema, so any stored data is lost before the
                // second migrate. A failure here is only logged, and the folder deletion below
                // still runs.
                flyway.clean();
                flyway.migrate();
            }catch (Exception retryException){
                retryException.printStackTrace();
                Log.e(TAG, "onCreate: " + retryException.getMessage());
            }
            File filesDir = this.getFilesDir();
            File baseDir2 = new File(filesDir, "preview");
            File baseDir3 = new File(filesDir, "USER");

            if (baseDir2.exists()){
                try {
                    FileUtils.deleteDirectory(baseDir2);
                }catch (IOException ioException){
                    ioException.printStackTrace();
                    // Both folders use the same dir_clear key, so the bundle holds one flag even
                    // if both deletes fail.
                    params.putString("dir_clear", "dir_clear");
                }
            }

            if (baseDir3.exists()){
                try {
                    FileUtils.deleteDirectory(baseDir3);
                }catch (IOException ioException){
                    ioException.printStackTrace();
                    params.putString("dir_clear", "dir_clear");
                }
            }
        }
        // Sent on every start: after a clean migration only db_success is set; after a failure,
        // db_faild plus dir_clear if either delete threw.
        mFirebaseAnalytics.logEvent("user_db_check", params);
    }
}
