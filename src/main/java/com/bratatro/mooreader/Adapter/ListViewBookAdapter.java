/*
 * Binds each book in a library list to a row view showing its cover, title, author, reading and
 * download progress, file size, a cloud icon and subscription tags with an end date. Rows are
 * recycled: a ViewTag kept as the row's tag caches most child views, and every bind resets each
 * visibility it may change, so state from an earlier book does not carry over. When no cover file
 * exists, a background task fetches the cover from its URL and writes it as JPEG under the user's
 * cover path. It then calls the LibraryActivity back with the row position. Taps on the pause
 * button go to that same activity with the bound book and position.
 */
package com.bratatro.mooreader.Adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponseBookCover;
import com.bratatro.mooreader.AsyncTasks.mooAsyncTaskBookCover;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.LibraryActivity;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class ListViewBookAdapter extends BaseAdapter {
    private static final String TAG = "MainActivity";

    private LayoutInflater myInflater;
	private LibraryActivity libraryActivity;
    
    /**
     * The caller's list is kept by reference, and getCount, getItem and getView read it live, so
     * changes to it show once the list view is refreshed.
     */
    ArrayList<MooBookItem> list = null;
    /**
     * Shared user singleton whose BookCoverPath names the folder that the cover callback writes
     * into.
     */
    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooDefine define = MooDefine.getInstance();
    private Context context;
	private MooStringManager mooString;
    
    /**
     * The activity serves as the Context for inflating, resources and files, and as the target of
     * the cover and pause callbacks. initMoo is called on the shared string manager here so that
     * mooString.str works in getView.
     */
    public ListViewBookAdapter(LibraryActivity context, ArrayList<MooBookItem> list) {
        myInflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
        mooString = MooStringManager.getInstance();
        mooString.initMoo(context);
        this.libraryActivity = context;
    }
    
    public int getCount() {
        return list.size();
    }
    
    public Object getItem(int position) {
        return list.get(position);
    }
    
    /**
     * The row id is the position itself, so ids shift when items are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Binds the book at position into a recycled or newly inflated row. The view hierarchy is
     * built only when convertView is null, but all data, visibilities and listeners are set again
     * on every call.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewTag viewTag;

        // On first use the layout is inflated and its views are cached in a ViewTag stored as the
        // tag. The fifth argument, the progress text view, becomes downloadTextView, so the
        // argument order must match the ViewTag constructor.
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.listview_book, null);
            viewTag = new ViewTag((ImageView) convertView.findViewById(R.id.imageView_listview_book),
                    			  (TextView)  convertView.findViewById(R.id.textView_listView_title),
            					  (TextView)  convertView.findViewById(R.id.textView_listView_author),
                                  (TextView)  convertView.findViewById(R.id.textView_listView_reading),
                                  (TextView)  convertView.findViewById(R.id.textView_listview_progress),
                                  (TextView)  convertView.findViewById(R.id.textView_listView_filesize),
                                  (TextView)  convertView.findViewById(R.id.textView_listView_tag1),
                                  (TextView)  convertView.findViewById(R.id.textView_listView_tag2),
            					  (TextView)  convertView.findViewById(R.id.textView_listView_end_time),
            					  (ProgressBar)  convertView.findViewById(R.id.progressBar_listview_readinglog),
            					  (ProgressBar)  convertView.findViewById(R.id.progressBar_listview_downloadbook));
            convertView.setTag(viewTag);
        }
        else {
            viewTag = (ViewTag) convertView.getTag();
        }

        // These views are not cached in ViewTag and are looked up on every bind.
        ImageView cloud = (ImageView) convertView.findViewById(R.id.imageView_listview_cloud);
        ImageView binb = (ImageView) convertView.findViewById(R.id.imageView_listview_binb);
        
        final float density = context.getResources().getDisplayMetrics().density;
        final MooBookItem currentBook = list.get(position);
        if(isTablet(context)) {
        }
        
        Typeface.createFromAsset(context.getAssets(), "fonts/bratatro-rs3.ttf");
        // The cover path is relative to the app's internal files directory, and an existing file
        // is decoded right away with no sampling options.
        String IMAGE_FILE = context.getFilesDir() + "/" + currentBook.CoverFile;
        File imgFile = new  File(IMAGE_FILE);
        
        if(imgFile.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            viewTag.image.setImageBitmap(myBitmap);
         }else{
            // The default cover is shown for now. The callback below does not set a bitmap on this
            // view; it saves the cover to a file and tells the activity the position.
            viewTag.image.setImageResource(R.drawable.default_cover);
            // 抓取書封面 - 網路資訊
            mooAsyncTaskBookCover getBookCover = new mooAsyncTaskBookCover(new mooAsyncResponseBookCover() {
                @Override
                public void onTaskComplete(Bitmap result, String bookID) {
                    try{
                        // 將封面存成 JPEG 檔
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // Quality 100 keeps the most JPEG detail. A null result makes compress
                        // throw, and the catch below only prints the trace, so no file is written.
                        result.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] array = bos.toByteArray();
                        // The compressed bytes are copied to the file in 1024-byte chunks, and the
                        // loop stops when read returns -1 at the end of the array.
                        ByteArrayInputStream in = new ByteArrayInputStream(array);


                        // The file name is bookID plus .jpg under the user's BookCoverPath, which
                        // is itself relative to the files directory. For example, a path covers
                        // and an id 123 give filesDir/covers/123.jpg.
                        String BookCoverPath = String.format("%s/%s.jpg", currentUser.BookCoverPath, bookID);
                        String rootPath = context.getFilesDir() + "/" + BookCoverPath;

                        // FileOutputStream throws if the cover directory does not exist, and that
                        // exception reaches the outer catch.
                        OutputStream os = new FileOutputStream(rootPath);
                        try {
                            byte[] buffer = new byte[1024];
                            int length = 0;
                            while ((length=in.read(buffer)) > 0) {
                                os.write(buffer, 0, length);
                            }
                            os.flush();
                        } finally {
                            // Runs in finally so the file is closed even when a write fails.
                            os.close();
                        }
                        in.close();
                        
                        // This is the position captured when the row was bound; the activity
                        // decides how to redraw it.
                        libraryActivity.getListViewVisibleItem(position);
                    }catch(Exception e) {
                        
                        e.printStackTrace();
                            }

                }
            });
            try {
                // The thread pool lets several covers download in parallel instead of queueing on
                // AsyncTask's serial default executor. The arguments are the cover URL and the
                // book id.
                getBookCover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentBook.BookCoverURL, currentBook.BookID);
            } catch (Exception e) {
                // A saturated pool rejects the task, so the row keeps the default cover, and the
                // error is logged only when MooDefine.DEBUG is set.
                if (MooDefine.DEBUG) Log.e(TAG, "AsyncTask Pool Full");
            }
        }
        
        viewTag.title.setText(currentBook.BookTitle);

        // The localized author prefix is followed directly by the author name.
        viewTag.author.setText(mooString.str(R.string.LIBRARY_LIST_AUTHOR_NAME)+currentBook.BookAuthor);
        String reading = "閱讀進度";
        Float percent = currentBook.PROGRESS;
        // PROGRESS is a fraction. For example, 0.456 becomes 45.6, rounds to 46 and shows as 46%.
        int progressInt = Math.round(percent*100);
        String readingLog = Integer.toString(progressInt) + "%";
        viewTag.reading.setText(reading + " " + readingLog);
        
        viewTag.readinglog.setProgress(progressInt);
        String state = currentBook.STATE;
        // A finished state overrides the stored fraction with 100% in both the text and the bar.
        if(state != null){
            if(state.equals("finished")){
                viewTag.reading.setText(reading + " " + 100  + "%");
                viewTag.readinglog.setProgress(100);
            }
        }
        
        ImageView downloadMask = (ImageView) convertView.findViewById(R.id.imageView_listview_download_mask);
        // Reset to GONE first, because a recycled row may still show the mask from a downloading
        // book.
        downloadMask.setVisibility(View.GONE);
        
        final Button mButtonPause = (Button) convertView.findViewById(R.id.button_listview_pause);
        // A new listener is set on every bind so that a click uses this bind's book and position.
        mButtonPause.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                libraryActivity.cancelDownloadingEpubByTouch(currentBook, position);
            }
        });
        
        // When idle, the download widgets become INVISIBLE rather than GONE, so they still keep
        // their layout space.
        if(currentBook.isDownloading){
            downloadMask.setVisibility(View.VISIBLE);
            mButtonPause.setVisibility(View.VISIBLE);
        
            viewTag.downloadBar.setVisibility(View.VISIBLE);
            viewTag.downloadTextView.setVisibility(View.VISIBLE);
        }else{
            downloadMask.setVisibility(View.GONE);
            mButtonPause.setVisibility(View.GONE);
            
            viewTag.downloadBar.setVisibility(View.INVISIBLE);
            viewTag.downloadTextView.setVisibility(View.INVISIBLE);

        }
        
        // A progress of 0 is shown as 10% so the bar is not empty at the start. For example, 0
        // shows 10% and 37 shows 37%.
        if(currentBook.DownloadProgress == 0){
            viewTag.downloadBar.setProgress(10);
            viewTag.downloadTextView.setText(Integer.toString(10)  + "%");
        }else{
            viewTag.downloadBar.setProgress(currentBook.DownloadProgress);
            viewTag.downloadTextView.setText(Integer.toString(currentBook.DownloadProgress)  + "%");
        }
        
        //檔案大小
        Double fileSizeDouble = currentBook.FileSize;
        String dataUnit = " B";
        // By default the cloud is shown and binb is hidden; an existing epub or the subscription
        // status below may change them.
        cloud.setVisibility(View.VISIBLE);    
        binb.setVisibility(View.GONE);
        Double floatFile = fileSizeDouble;
        // Sizes use decimal steps of 1000. For example, 2,500,000 becomes 2500 KB and then 2.5 MB,
        // while 999 stays 999.0 B.
        if(fileSizeDouble >= 1000){
        	floatFile = fileSizeDouble /1000.0;
        	dataUnit = " KB";
        	if(floatFile >= 1000){
        		floatFile = floatFile /1000.0;
        		dataUnit = " MB";
        	}
        }
        	
        // %.1f formats with the default locale, so the decimal separator may be a comma.
        String fileSize = "書籍大小：" + String.format("%.1f", floatFile) +dataUnit;

        viewTag.fileSize.setText(fileSize);
        
        String IMAGE_FILE_EPUB = context.getFilesDir() + "/" + currentBook.EpubFile;
        File epub = new File(IMAGE_FILE_EPUB);
        
        String IMAGE_FILE_BOOK = context.getFilesDir() + "/" + currentBook.BookFile;
        new File(IMAGE_FILE_BOOK);
        
        // The cloud icon is hidden once the epub file exists under the files directory.
        if(epub.exists()){
            cloud.setVisibility(View.GONE);
        }
        
        ImageView mask = (ImageView) convertView.findViewById(R.id.imageView_listview_book_mask);
        // Reset here so that only an expired subscription book, status 2, shows the mask.
        mask.setVisibility(View.GONE);
        
        // Only subscription books show tags and an end time. All other books set these GONE so
        // they take no space.
        if (currentBook.isForeverBook) {
        	
        	// Tags fill from tag1: when only one applies it goes in tag1 and tag2 is hidden. New
        	// arrivals are blue and popular books are red.
        	if(currentBook.NEW_ARRIVE && currentBook.POPULAR){
        		viewTag.tag1.setVisibility(View.VISIBLE);
        		viewTag.tag2.setVisibility(View.VISIBLE);
        		
        		viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
        		viewTag.tag1.setText("新上架");
        		
        		viewTag.tag2.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
        		viewTag.tag2.setText("熱門書");
        	} else if(currentBook.NEW_ARRIVE && !currentBook.POPULAR){
        		viewTag.tag1.setVisibility(View.VISIBLE);
        		viewTag.tag2.setVisibility(View.INVISIBLE);
        		
        		viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
        		viewTag.tag1.setText("新上架");
        	} else if(!currentBook.NEW_ARRIVE && currentBook.POPULAR){
        		viewTag.tag1.setVisibility(View.VISIBLE);
        		viewTag.tag2.setVisibility(View.INVISIBLE);
        		
        		viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
        		viewTag.tag1.setText("熱門書");
        	} else {
        		viewTag.tag1.setVisibility(View.INVISIBLE);
    			viewTag.tag2.setVisibility(View.INVISIBLE);
        	}

        	// 0: 續訂中, 1: 即將到期, 2: 已到期
        	if (currentBook.FOREVER_BOOK_STATUS == 0) {
        		// Status 0 hides the end time, the cloud and binb.
        		viewTag.endTime.setVisibility(View.INVISIBLE);
        		cloud.setVisibility(View.INVISIBLE);
        		binb.setVisibility(View.INVISIBLE);
        	} else if(currentBook.FOREVER_BOOK_STATUS == 1) {
        		// END_TIME can hold the literal text "null", which is treated as no date.
        		if (currentBook.END_TIME.equals("null")) {
        			viewTag.endTime.setVisibility(View.INVISIBLE);
        		} else {
        			if (currentBook.isGoingToExpire) {
        				viewTag.endTime.setVisibility(View.VISIBLE);
            			// Only the first ten characters of END_TIME are shown, in red.
            			String time = currentBook.END_TIME.substring(0, 10);
            			viewTag.endTime.setText("到期日期：" + time);
            			viewTag.endTime.setTextColor(context.getResources().getColor(R.color.red_private));
        			} else {
        				viewTag.endTime.setVisibility(View.INVISIBLE);
        				viewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));
        			}
        		}
        	} else if (currentBook.FOREVER_BOOK_STATUS == 2) {
        		// Status 2 replaces any tags set above with a single dark expired tag in tag1. It
        		// also shows the mask and a purchase hint and hides the cloud and binb.
        		viewTag.endTime.setVisibility(View.VISIBLE);
        		viewTag.endTime.setText("可至Readmoo網站購買此書");
        		viewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));
        		mask.setVisibility(View.VISIBLE);
        		cloud.setVisibility(View.INVISIBLE);
        		binb.setVisibility(View.INVISIBLE);
        		viewTag.tag1.setVisibility(View.VISIBLE);
        		viewTag.tag2.setVisibility(View.INVISIBLE);
        		viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_dark));
        		viewTag.tag1.setText("已到期");
        	}
        } else {
        	viewTag.tag1.setVisibility(View.GONE);
        	viewTag.tag2.setVisibility(View.GONE);
        	viewTag.endTime.setVisibility(View.GONE);
        }
        return convertView;
    }
    
    /**
     * Holds the row's cached views and is stored as the row's tag. Its fields are set once from
     * the constructor arguments, in order.
     */
    public class ViewTag {
        ImageView image;    // 顯示書本封面的控制項
        TextView title;     // 顯示書名的控制項
        TextView author;    // 顯示作者的控制項
        TextView reading;    // 顯示閱讀狀態的控制項
        TextView downloadTextView;    // 下載進度TextView

        TextView fileSize;    
        TextView tag1;    
        TextView tag2;  
        TextView endTime;

        ProgressBar readinglog;
        ProgressBar downloadBar;
        
        public ViewTag(ImageView image, TextView title, TextView author, TextView reading,
        				       TextView downloadTextView,  TextView fileSize, TextView tag1, 
        					   TextView tag2, TextView endTime, ProgressBar readinglog, ProgressBar downloadBar) {
            this.image = image;
            this.title = title;
            this.author = author;
            this.reading = reading;
            this.downloadTextView = downloadTextView;
            
            this.fileSize = fileSize;
            this.tag1 = tag1;
            this.tag2 = tag2;
            this.endTime = endTime;
            
            this.readinglog = readinglog;
            this.downloadBar = downloadBar;
        }
    }

    
    /**
     * Masks the size bits of screenLayout. Large and xlarge screens count as tablets because the
     * size constants rise with screen size.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
