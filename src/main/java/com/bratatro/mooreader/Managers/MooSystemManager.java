/*
 * Gathers device, network, screen and time helpers, and copies the current user's reading pings,
 * bookmarks and highlights through three public lists. A single eagerly created instance is
 * shared, and initMooSystemManager must run first because the instance methods read its context
 * and DBHelper. The time helpers take UTC strings, parse them with a UTC SimpleDateFormat and
 * compare them with currentTimeInMilliSecond in whole seconds. Copying happens in two phases:
 * loadDataFromOldDatabase fills the lists from queries, and insertDataToNewDatabase writes them
 * back row by row through whichever DBHelper is held at that moment.
 */
package com.bratatro.mooreader.Managers;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings.Secure;
import android.util.Log;
import android.view.Display;

import com.bratatro.mooreader.Classes.MooBookmark;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Classes.MooReadingPing;
import com.bratatro.mooreader.DBHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MooSystemManager {

	private Context context;
	private DBHelper dbhelper;
	/**
	 * Supplies UserId for every query and insert, and DeviceID for the user agent. It is read at
	 * call time, so the copy runs for whichever user is current then.
	 */
	private MooUserManager currentUser = MooUserManager.getInstance();
	private MooDefine define = MooDefine.getInstance();
	/**
	 * Created when the class loads, so getInstance never returns null, but context and dbhelper
	 * stay null until initMooSystemManager is called.
	 */
	private static MooSystemManager instance = new MooSystemManager();
	/**
	 * These three lists carry the hand-off between the load and insert methods. Each load method
	 * clears and refills its own list, and the insert methods read the lists without clearing
	 * them.
	 */
	public ArrayList<MooReadingPing> copyReadingPingList = new ArrayList<MooReadingPing>();
	public ArrayList<MooBookmark> copyBookmarkList= new ArrayList<MooBookmark>();
	public ArrayList<MooHighLights> copyHighlightList= new ArrayList<MooHighLights>();
	private static final String TAG = "MainActivity";

	private MooSystemManager(){

	}
	
	public static MooSystemManager getInstance(){
		return instance;
	}

	/**
	 * Replaces the context and creates a new DBHelper on every call. The screen-size methods later
	 * cast this context to Activity, so it must be an Activity whenever those methods are used.
	 */
	public void initMooSystemManager(Context context){
		this.context = context;
		dbhelper = new DBHelper(context);
	}

	/**
	 * Scans every network the system reports and counts only the WIFI or MOBILE type names that
	 * are connected. Any other network type never makes this return true.
	 */
	public static boolean haveNetworkConnection(Context context) {
	    boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	            if (ni.isConnected())
	            {
	                haveConnectedWifi = true;
	            }
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	            if (ni.isConnected()){
	                haveConnectedMobile = true;
	            }
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}

	/**
	 * Unlike the static overload, this looks only at the active network and asks whether it is
	 * available, not whether it is connected. When there is no active network the result is false.
	 */
	public boolean haveNetworkConnection() {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    return (info != null && info.isAvailable()) ;
	}

	/**
	 * True only when the active network is of mobile type. Wifi, any other type, and no active
	 * network all give false.
	 */
	public boolean haveConnectedMobile() {
		boolean haveConnectedMobile = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
		    // connected to the network
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				
			} else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
				haveConnectedMobile = true;
			}
		}
	    return haveConnectedMobile;
	}

	public boolean isTablet() {
		// Masks the size bits of screenLayout. Large and xlarge screens both pass the >= test,
		// while normal and small screens do not.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Returns 0 for portrait and 1 for every other value, which includes both landscape and
	 * undefined.
	 */
	public int getOrientation() {
		int result = 0;
		int mConfiguration = this.context.getResources()
				.getConfiguration().orientation;
		if (mConfiguration == Configuration.ORIENTATION_PORTRAIT) {
			result = 0;
		} else {
			result = 1;
		}
		return result;
	}

	public int getScreenWidth() {
		// The cast throws ClassCastException if the stored context is not an Activity. The size is
		// the usable display in pixels, so width and height swap when the device rotates.
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}
	
	public static int getScreenWidth(Context context){
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
		return size.x;
	}

	public int getScreenHeight() {
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay(); 
		Point size = new Point();
		display.getSize(size);
		return size.y;
	}

	public float getScreenDensity() {
		return context.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Returns the same value as getScreenDensity.
	 */
	public float getScreenScale() {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Any failure in the package lookup yields an empty string instead of an exception.
	 */
	public String getVersionName() {
		String versionName = "";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
		}
		return versionName;
	}

	public String getAndroidID() {
		return Secure.getString(context.getContentResolver(),Secure.ANDROID_ID); 
	}

	/**
	 * Each child is first deleted directly, which removes files and empty directories. A non-empty
	 * directory survives that call and is then emptied and removed by the recursive call.
	 */
	public void deleteRecursive(File fileOrDirectory) { 
		if (fileOrDirectory.isDirectory()) 
			for (File child : fileOrDirectory.listFiles()) {
				child.delete();
				deleteRecursive(child); 
			}
		fileOrDirectory.delete(); 
	}
	
	public String getUserAgent(){
		// The [AndroidID] field carries currentUser.DeviceID rather than getAndroidID(). The app
		// version is a fixed literal rather than the result of getVersionName().
		return "[AndroidID] "+currentUser.DeviceID+"[Device]"+getDeviceName()+"[DeviceType]"+(isTablet()? "Tablet":"Phone")+"[APILevel]"+getAPILevel()+"[AppVersion]"+"1.12.18";
	}

	/**
	 * The prefix test is case-sensitive. Manufacturer "maker" with model "M1" gives "Maker-M1",
	 * while model "maker M1" gives "Maker M1".
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + "-" + model;
		}
	}

	/**
	 * Only the first character is changed. Null or empty input gives "".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	} 

	public int dpToPx(int dp) { 
		float density = getScreenDensity(); 
		// Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 +
		// 0.5 = 5.0, so 5 px.
		return (int) (dp * density + 0.5f); 
	}
	
	public static int dpTpPx(Context context, int dp){
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f); 
	}

	public static int getAPILevel(){
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Returns the whole seconds that have passed since a UTC time written as date, "T", time and
	 * one trailing character such as "Z". Future times are clamped to 0, and input that cannot be
	 * parsed also gives 0.
	 */
	public int getTimeDurationFromNow(String utcTimeString){

		int duration = 0;

		// Splitting on "T" separates the date from the time, and the last character of the time
		// part is dropped, so "…T10:20:30Z" becomes "10:20:30". A string without "T" throws
		// ArrayIndexOutOfBoundsException here, outside the try.
		String utc1 = utcTimeString.split("T")[0];
		String utc2 = utcTimeString.split("T")[1].substring(0, utcTimeString.split("T")[1].length() - 1);

		String timeString;
		String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);

		try{
			timeString = utc1 + " " + utc2;
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = sdf.parse(timeString);
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(date.getTime());
			// Despite its name, this holds seconds since the epoch. Both sides are divided by
			// 1000, so the difference is in seconds; a time 90 s ago gives 90.
			long milliSec = calendar.getTimeInMillis() / 1000; 
			duration = (int) ((currentTimeInMilliSecond() / 1000) - milliSec);

			if(duration < 0){
				duration = 0;
			}
		} catch (Exception e){
			
		}
		
		if (define.DEBUG) {
			Log.d(TAG, "Duration:" + duration);
		}
		return duration;
	}
  	
	/**
	 * Formats the current time in UTC, then rebuilds it as "yyyy-MM-ddTHH:mm:ssZ" from characters
	 * 0–9 (the date) and 11–18 (the time), on either side of the space at index 10.
	 */
	public static String currentTime(){
		String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String timeString = sdf.format(new Date());
		return timeString.substring(0, 10) + "T" + timeString.substring(11, 19) + "Z";
	}

	/**
	 * The UTC zone does not change the epoch milliseconds, which are the same in any zone.
	 */
	public static long currentTimeInMilliSecond(){

		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		return cal.getTimeInMillis();
	}

	/**
	 * Turns the time left until a UTC "yyyy-MM-dd HH:mm:ss" moment into a duration label with
	 * Chinese units. A parse failure is logged and the result is "".
	 */
	public static String getExpireDay(String timeString){

		String result = "";
		String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		try{

			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = sdf.parse(timeString);
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(date.getTime());
			long milliSec = calendar.getTimeInMillis() / 1000; 
			long dif = milliSec - (currentTimeInMilliSecond() / 1000);

			// Picks the largest fitting unit: under a minute shows seconds (秒), under an hour
			// shows minutes (分鐘), and under a day shows hours (小時) plus the leftover minutes. For
			// example, 5400 s gives "1小時30分鐘".
			if(TimeUnit.SECONDS.toDays(dif) == 0){
				if(TimeUnit.SECONDS.toHours(dif) == 0){
					if(TimeUnit.SECONDS.toMinutes(dif) == 0){
						result = Long.toString( TimeUnit.SECONDS.toSeconds(dif) ) + "秒"; 			
					}else{
						result = Long.toString( TimeUnit.SECONDS.toMinutes(dif) ) + "分鐘"; 
					}
				}else{
					result = Long.toString( TimeUnit.SECONDS.toHours(dif) ) + "小時" + Long.toString( TimeUnit.SECONDS.toMinutes(dif) % 60 ) + "分鐘";
				}
			}else{
				// Days become 30-day months only above 30, so 45 days gives "1個月" while exactly 30
				// days gives "30天". Years appear only above 12 months: 400 days is 13 months and
				// gives "1年1個月", and 360 days is 12 months and gives "12個月". The month part is
				// omitted when the remainder is 0.
				if(TimeUnit.SECONDS.toDays(dif) > 30){
					long month = TimeUnit.SECONDS.toDays(dif) / 30;
					if(month > 12){	
						long year = month / 12;
						long remainMonth = month % 12;
						result = Long.toString( year ) + "年" + ((remainMonth > 0) ? (remainMonth +"個月") : "");
					}else{
						result = Long.toString( month ) + "個月";
					}
				}else{
					result = Long.toString( TimeUnit.SECONDS.toDays(dif) ) + "天";	
				}	
			}
			
		}catch(Exception e){
			Log.d(TAG, e.getLocalizedMessage());
		}
		
		return result;
	}
	
	/**
	 * True when the given UTC time is now or already past, meaning the difference is at least 0
	 * seconds. Input that cannot be parsed gives false.
	 */
	public static Boolean isTimeExpired(String timeString){
		Boolean isExpired = false;
		String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		try{
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = sdf.parse(timeString);
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(date.getTime());
			if(MooDefine.DEBUG){
				Log.d("TIME", date.getTime() + "");	
			}
			
			long milliSec = calendar.getTimeInMillis() / 1000; 
			int duration = (int) ((currentTimeInMilliSecond() / 1000) - milliSec);
			
			if(duration >= 0){
					isExpired = true;
			}
		} catch (Exception e){
			
		}
		
		return isExpired;
	}
	
	public Boolean isTimeGoingToExpire(String timeString){
		Boolean isGoingToExpire = false;
		String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(DATEFORMAT);
		try{
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = sdf.parse(timeString);
			Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(date.getTime());
			long milliSec = calendar.getTimeInMillis() / 1000; 
			// Counts the seconds remaining until the given time. The check below accepts anything
			// at or under 864000, and a time already in the past also passes because its
			// difference is negative.
			int duration = (int) (milliSec - (currentTimeInMilliSecond() / 1000));
			// ten days in seconds
			if(duration <= 864000){
				isGoingToExpire = true;
			}
		} catch (Exception e){
		}
		
		return isGoingToExpire;
	}

	/**
	 * Reads the string as UTC and formats it again in the device's default time zone, using the
	 * same pattern. Any failure gives "".
	 */
	public String timeZoneTransform(String time){

		String result = "";
		try{
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			final Date currentTime = sdf.parse(time);
			TimeZone tz = TimeZone.getDefault();
			SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			destFormat.setTimeZone(tz);
			result = destFormat.format(currentTime);
		} catch (Exception e){
			
		}

		return result;
	}

	/**
	 * A null bound, or the literal text "null", leaves that side of the window open. Otherwise the
	 * start must be now or past and the end must still be ahead; since isTimeExpired treats the
	 * current second as expired, the window closes at the end time itself.
	 */
	public static Boolean isAvailableInTime(String startTime, String endTime){
		Boolean start = ((startTime == null || startTime.equals("null")) || isTimeExpired(startTime));
		Boolean end = ((endTime == null || endTime.equals("null")) || !isTimeExpired(endTime));
		return (start && end);

	}
	/**
	 * Fills the three copy lists in the order pings, highlights, then bookmarks. It must run
	 * before insertDataToNewDatabase, which writes only what these lists already hold.
	 */
	public void loadDataFromOldDatabase(){
		if(define.DEBUG){
			Log.d(TAG, "loadDataFromOldDatabase()");	
		}
		loadUserReadingPing();
		loadUserHighlights();
		loadUserBookMarks();
	}
	
	public void insertDataToNewDatabase(){
		if(define.DEBUG){
			Log.d(TAG, "insertDataToNewDatabase()");	
		}
		insertUserReadingPing();
		insertUserBookmark();
		insertUserHighlight();
	}
	
	/**
	 * Reads only the current user's rows whose DATA_STATE is 1. Any exception stops the reading
	 * silently and keeps the rows added so far.
	 */
	public void loadUserReadingPing(){
		copyReadingPingList.clear();

		String SQLCommand = "select READING_ID, PING_ID, PING_PROGRESS, PING_DURATION, PING_CFI, START_UTC_TIME from READING_PINGS where USER_ID = ? and DATA_STATE = 1";
		Cursor cusor = null;
		
		try{
			cusor = dbhelper.getReadableDatabase().rawQuery(SQLCommand, new String[]{ String.valueOf(currentUser.UserId) });

			while (cusor.moveToNext()) {
				MooReadingPing readingPing = new MooReadingPing();
				readingPing.READING_ID = cusor.getString(0);
				readingPing.PING_ID = cusor.getString(1);
				readingPing.PING_PROGRESS = cusor.getFloat(2);
				readingPing.PING_DURATION = cusor.getInt(3);
				readingPing.PING_CFI = cusor.getString(4);
				readingPing.START_UTC_TIME = cusor.getString(5);
				copyReadingPingList.add(readingPing);			
			}
			if(define.DEBUG){
				Log.d(TAG, "copyReadingPingList:" + copyReadingPingList.size());
			}
		}catch (Exception e){
			
		}finally{
			if(cusor != null){
				cusor.close();
			}
		}
	}
	
	/**
	 * An empty list returns without opening a writable database. A single ContentValues is reused,
	 * but every key is put again on each pass, so no value carries over from the previous row.
	 * USER_ID, SET_ID "0", USER_AGENT and DATA_STATE 1 are set here rather than copied from the
	 * loaded row.
	 */
	public void insertUserReadingPing(){
		if(copyReadingPingList.size() == 0){
			return;
		}
		
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		for(int index = 0; index < copyReadingPingList.size(); index ++){
			MooReadingPing readingPing = copyReadingPingList.get(index);{
				values.put("USER_ID", currentUser.UserId);
				values.put("READING_ID", readingPing.READING_ID);
				values.put("PING_ID", readingPing.PING_ID);
				values.put("PING_PROGRESS", readingPing.PING_PROGRESS);
				values.put("PING_DURATION", readingPing.PING_DURATION);
				values.put("PING_CFI", readingPing.PING_CFI);
				values.put("START_UTC_TIME", readingPing.START_UTC_TIME);
				values.put("SET_ID", "0");
				values.put("USER_AGENT", getUserAgent());
				values.put("DATA_STATE", 1);
			}

			try{
				// A constraint failure, such as a duplicate key, skips only that row. Any other
				// SQL error leaves both the loop and the method.
				db.insertOrThrow("READING_PINGS", null, values);
			}catch(SQLiteConstraintException e){
				continue;
			}
		}
	}
	
	public void loadUserBookMarks(){
		copyBookmarkList.clear();
	
		// Copies every row whose DATA_STATE is not 0. The getters read select * by position, so
		// they depend on the table's column order, and column 0 is never read.
		String SQLCommand = "select * from USER_BOOKMARKS where USER_ID = ? and DATA_STATE != 0";
		Cursor cusor = null;
		
		try{
			cusor = dbhelper.getReadableDatabase().rawQuery(SQLCommand, new String[]{ String.valueOf(currentUser.UserId) });
			
			while (cusor.moveToNext()) {
				MooBookmark mooGetBookmarkClass = new MooBookmark();{
					mooGetBookmarkClass.USER_ID = cusor.getString(1);
					mooGetBookmarkClass.READING_ID = cusor.getString(2);
					mooGetBookmarkClass.BOOKMARK_ID = cusor.getString(3);
					mooGetBookmarkClass.POSITION = cusor.getFloat(4);
					mooGetBookmarkClass.CONTENT = cusor.getString(5);
					mooGetBookmarkClass.BOOKMARKED_AT = cusor.getString(6);
					mooGetBookmarkClass.DEVICE = cusor.getString(7);
					mooGetBookmarkClass.PERMA_LINK = cusor.getString(8);
					mooGetBookmarkClass.LIKES_COUNT = cusor.getInt(9);
					mooGetBookmarkClass.LOCATOR_TITLE = cusor.getString(10);
					mooGetBookmarkClass.LOCATOR_CFI = cusor.getString(11);
					mooGetBookmarkClass.LOCATOR_TEXT = cusor.getString(12);
					mooGetBookmarkClass.LOCATOR_POSITION = cusor.getFloat(13);
					mooGetBookmarkClass.LOCATOR_SPINE = cusor.getInt(14);
					mooGetBookmarkClass.DATA_STATE = cusor.getInt(15);
				}
				copyBookmarkList.add(mooGetBookmarkClass);	
			}
			if(define.DEBUG){
				Log.d(TAG, "copyBookmarkList:" + copyBookmarkList.size());
			}
		}catch(Exception e){

		}finally{
			if(cusor != null){
				cusor.close();
			}
		}
	}
	
	/**
	 * USER_ID comes from the current user rather than the loaded USER_ID. DATA_STATE is loaded but
	 * never put into values. Rows that break a constraint are skipped in the same way as reading
	 * pings.
	 */
	public void insertUserBookmark(){
		if(copyBookmarkList.size() == 0){
			return;
		}
		
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		for(int index = 0; index < copyBookmarkList.size(); index ++){
			MooBookmark mooGetBookmarkClass = copyBookmarkList.get(index);{
				values.put("USER_ID", currentUser.UserId);
				values.put("READING_ID", mooGetBookmarkClass.READING_ID);
				values.put("BOOKMARK_ID", mooGetBookmarkClass.BOOKMARK_ID);
				values.put("POSITION", mooGetBookmarkClass.POSITION);
				values.put("CONTENT", mooGetBookmarkClass.CONTENT);
				values.put("BOOKMARKED_AT", mooGetBookmarkClass.BOOKMARKED_AT);
				values.put("DEVICE", mooGetBookmarkClass.DEVICE);
				values.put("PERMA_LINK", mooGetBookmarkClass.PERMA_LINK);
				values.put("LIKES_COUNT", mooGetBookmarkClass.LIKES_COUNT);
				values.put("LOCATOR_TITLE", mooGetBookmarkClass.LOCATOR_TITLE);
				values.put("LOCATOR_CFI", mooGetBookmarkClass.LOCATOR_CFI);
				values.put("LOCATOR_TEXT", mooGetBookmarkClass.LOCATOR_TEXT);
				values.put("LOCATOR_POSITION", mooGetBookmarkClass.LOCATOR_POSITION);
				values.put("LOCATOR_SPINE", mooGetBookmarkClass.LOCATOR_SPINE);	
			}
			
			try{
				db.insertOrThrow("USER_BOOKMARKS", null, values);
			}catch(SQLiteConstraintException e){
				continue;
			}
		}
	}
	
	public void loadUserHighlights(){
		copyHighlightList.clear();

		// Filters on UPDATE_MARK != 0. Positions 0, 12, 13 and 18 of select * are skipped, so any
		// change in the table's column order would shift every field.
		String SQLCommand = "select * from USER_HILITES where USER_ID = ? and UPDATE_MARK != 0";
		Cursor cusor = null;
			
		try{
			cusor = dbhelper.getReadableDatabase().rawQuery(SQLCommand, new String[]{ String.valueOf(currentUser.UserId) });
	
			while (cusor.moveToNext()) {
				MooHighLights mooHighLightsClass = new MooHighLights();
				mooHighLightsClass.USER_ID = cusor.getString(1);
				mooHighLightsClass.BOOK_ID = cusor.getString(2);
				mooHighLightsClass.READING_ID = cusor.getString(3);
				mooHighLightsClass.HILITE_ID = cusor.getString(4);
				mooHighLightsClass.ANNOTATION = cusor.getString(5);
				mooHighLightsClass.COMMENTS_COUNT = cusor.getInt(6);
				mooHighLightsClass.CONTENT = cusor.getString(7);
				mooHighLightsClass.HIGHLIGHTED_AT = cusor.getString(8);
				mooHighLightsClass.LIKES_COUNT = cusor.getInt(9);
				mooHighLightsClass.MARK_CFI = cusor.getString(10);
				mooHighLightsClass.MARK_TEXT = cusor.getString(11);
				mooHighLightsClass.MARK_SPINE = cusor.getInt(14);
				mooHighLightsClass.PERMALINK_ID = cusor.getString(15);
				mooHighLightsClass.PERMALINK_URL = cusor.getString(16);
				mooHighLightsClass.POSITION = cusor.getFloat(17);
				mooHighLightsClass.UPDATE_MARK = cusor.getInt(19);
				copyHighlightList.add(mooHighLightsClass);
			}
			if(define.DEBUG){
				Log.d(TAG, "copyHighlightList:" + copyHighlightList.size());
			}
		}catch(Exception e){
			
		}finally{
			if(cusor != null){
				cusor.close();
			}
		}
	}
		
	/**
	 * USER_ID comes from the current user, and UPDATE_MARK is loaded but not written. Rows that
	 * break a constraint are skipped, and any other SQL error ends the method.
	 */
	public void insertUserHighlight(){
		if(copyHighlightList.size() == 0){
			return;
		}
		
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		for(int index = 0; index < copyHighlightList.size(); index ++){
			MooHighLights mooGetHighLights = copyHighlightList.get(index);{
				values.put("USER_ID", currentUser.UserId);
				values.put("BOOK_ID", mooGetHighLights.BOOK_ID);
				values.put("READING_ID", mooGetHighLights.READING_ID);
				values.put("HILITE_ID", mooGetHighLights.HILITE_ID);
				values.put("ANNOTATION", mooGetHighLights.ANNOTATION);
				values.put("CONTENT", mooGetHighLights.CONTENT);
				values.put("HIGHLIGHTED_AT", mooGetHighLights.HIGHLIGHTED_AT);
				values.put("LIKES_COUNT", mooGetHighLights.LIKES_COUNT);
				values.put("COMMENTS_COUNT", mooGetHighLights.COMMENTS_COUNT);
				values.put("MARK_CFI", mooGetHighLights.MARK_CFI);
				values.put("MARK_TEXT", mooGetHighLights.MARK_TEXT);
				values.put("MARK_SPINE", mooGetHighLights.MARK_SPINE);
				values.put("PERMALINK_ID", mooGetHighLights.PERMALINK_ID);
				values.put("PERMALINK_URL", mooGetHighLights.PERMALINK_URL);
				values.put("POSITION", mooGetHighLights.POSITION);
			}
			
			try{
				db.insertOrThrow("USER_HILITES", null, values);
			}catch(SQLiteConstraintException e){
				continue;
			}
		}
	}
	
	/**
	 * Renders the drawable at its intrinsic size. A drawable without an intrinsic size reports -1,
	 * and createBitmap throws for sizes that are not positive. Anything not fully opaque gets
	 * ARGB_8888 to keep alpha, while opaque drawables use the smaller RGB_565.
	 */
	public Bitmap drawableToBitmap (Drawable drawable) {
	
	    int w = drawable.getIntrinsicWidth();
	    int h = drawable.getIntrinsicHeight();
	
	    Bitmap bitmap = Bitmap.createBitmap(w, h, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, w, h);
	    drawable.draw(canvas);
	    return bitmap;
	}

	/**
	 * Compresses the bitmap to JPEG at quality 100 in memory, then copies the bytes to localPath
	 * in 1 KB chunks, replacing any existing file. Errors are logged rather than thrown, so
	 * callers cannot tell whether the file was written.
	 */
	public static void writeImageToLocal(Bitmap bitmap, String localPath){

		try{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG,100,bos);
	
			byte[] bitmapData = bos.toByteArray();
			ByteArrayInputStream bs  = new ByteArrayInputStream(bitmapData); 
				
			OutputStream outputStream = new FileOutputStream(localPath);
			try{
				byte[] buffer= new byte[1024];
				int length; 
				while((length = bs.read(buffer))>0){
					 outputStream.write(buffer, 0, length);
				}
				outputStream.flush();
			}finally{
				// Closes the file even when a write fails partway.
				outputStream.close();
			}
			bs.close();
				
		} catch (Exception e) {
			Log.e(TAG, "writeImageToLocal", e);
		}
	}

}
