/*
 * Fills a HeaderGridView with one cell per MooBookItem from a list the caller passes in and keeps
 * sharing, so changes made here are visible to the caller. getView reuses cells through a ViewTag
 * holder and enlarges them on large screens. It shows the cover from the app files directory, or
 * starts a background fetch that saves the image and then redraws the cell through
 * getGridViewVisibleItem if it is still on screen. It then sets download progress, status icons,
 * reading progress, and for forever books the tags and expiry text. The pause button calls
 * cancelDownloadingEpubByTouch, which clears the item's download state, redraws the grid and tells
 * a showing BookIntroFragment.
 */
package com.bratatro.mooreader.Adapter.Forever;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponseBookCover;
import com.bratatro.mooreader.AsyncTasks.mooAsyncTaskBookCover;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.CustomViews.HeaderGridView;
import com.bratatro.mooreader.Fragment.BookIntroFragment;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

// 顯示使用者書櫃中的書
public class ForeverGridViewBookAdapter extends BaseAdapter {
	private final static String TAG = "ForeverGridViewBookAdapter";
	private MooStringManager mooString = MooStringManager.getInstance();
	private MooUserManager currentUser = MooUserManager.getInstance();
	private MooDefine define = MooDefine.getInstance();
	/**
	 * Used by getGridViewVisibleItem to turn an item position into a child view of the grid.
	 */
	private HeaderGridView mGridViewBook;
	/**
	 * Set only when the constructor gets a non-null context; getView inflates through it for every
	 * new cell.
	 */
	private LayoutInflater myInflater;
	/**
	 * Held by reference: getCount, getItem and getView read it, and cancelDownloadingEpubByTouch
	 * writes back into it.
	 */
	ArrayList<MooBookItem> list = null;
	Context context;

	ProgressBar downloadBar;
	/**
	 * Used only to convert END_TIME before the expiry date is shown.
	 */
	private MooSystemManager systemManager = MooSystemManager.getInstance();
	private int lastItem;

    public ForeverGridViewBookAdapter(Context context , HeaderGridView gridView,  ArrayList<MooBookItem> list) {
    	if(context != null)
    		myInflater = LayoutInflater.from(context);
    	this.list = list;
    	this.context = context;
    	this.mGridViewBook = gridView;
    }

    @Override
    public int getCount() {
        // The list must be non-null, because its size is read directly.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so the same book gets a different id if the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

    	ViewTag ThisViewTag = null;
    	// A new cell is inflated and its eight child views are stored in a ViewTag once, so later
    	// binds skip the findViewById lookups for them.
    	if(convertView == null) {
            // inflate the layout
            convertView = myInflater.inflate(R.layout.gridview_book, null);

            // set up the ViewTag
            ThisViewTag = new ViewTag(
            		(ImageView) convertView.findViewById(R.id.imageView_gridview_book),
            		(TextView) convertView.findViewById(R.id.textView_gridview_progress),
            		(TextView) convertView.findViewById(R.id.textView_gridview_readinglog),
            		(TextView) convertView.findViewById(R.id.textView_gridview_tag1),
            		(TextView) convertView.findViewById(R.id.textView_gridview_tag2),
            		(TextView) convertView.findViewById(R.id.textView_gridview_end_time),
            		(ProgressBar) convertView.findViewById(R.id.progressBar_gridview_readinglog),
                    (ProgressBar) convertView.findViewById(R.id.progressBar_gridview_downloadbook)
            		);

            // store the holder with the view.
            convertView.setTag(ThisViewTag);

        } else {
        	// A recycled cell still shows the previous book, so every visible property below is
        	// set again on each bind.
        	ThisViewTag = (ViewTag) convertView.getTag();
        }

    	// The pause button and the mask are not held in ViewTag, so they are looked up on every
    	// bind.
    	Button pause = (Button) convertView.findViewById(R.id.button_gridview_pause);

    	final ImageView mask = (ImageView) convertView.findViewById(R.id.imageView_gridview_book_mask);
    	// The mask starts hidden and is shown again later only for a book that is downloading or
    	// expired.
    	mask.setVisibility(View.GONE);

    	/********************************* 更新書物資訊 **********************************/
    	final MooBookItem currentBook = list.get(position);
    	// Converts dp to pixels with rounding; at density 2.0, 15 dp gives (int)(30 + 0.5) = 30 px
    	// and 100 dp gives 200 px.
    	float scale = context.getResources().getDisplayMetrics().density;
    	int pixelForeverTablet15 = (int) (15 * scale + 0.5f);
    	int pixelForeverTablet100 = (int) (100 * scale + 0.5f);

    	//平板
    	if (isTablet(context)){
            ThisViewTag.downloadTextView.setTextSize(22);
            ThisViewTag.endTime.setTextSize(16);
            ThisViewTag.readinglogText.setTextSize(16);
            ThisViewTag.tag1.setTextSize(16);
            ThisViewTag.tag2.setTextSize(16);

            // The same LayoutParams object is handed to both the image and the mask, so the 196 by
            // 275 dp size set after it applies to both views when they are next laid out.
            ViewGroup.LayoutParams params = ThisViewTag.image.getLayoutParams();
            ThisViewTag.image.setLayoutParams(params);
            ThisViewTag.image.setPadding(pixelForeverTablet15, pixelForeverTablet15, pixelForeverTablet15, pixelForeverTablet15);

            mask.setLayoutParams(params);

            params.width = (int) (196 * scale + 0.5f);
            params.height = (int) (275 * scale + 0.5f);

            ViewGroup.LayoutParams paramsDownload = ThisViewTag.downloadBar.getLayoutParams();
            ThisViewTag.downloadBar.setLayoutParams(paramsDownload);
            paramsDownload.width = (int) (180 * scale + 0.5f);
            paramsDownload.height = (int) (180 * scale + 0.5f);

            ViewGroup.LayoutParams pauseParams = pause.getLayoutParams();
            pause.setLayoutParams(pauseParams);
            pauseParams.width = (int) (45 * scale + 0.5f);
            pauseParams.height = (int) (45 * scale + 0.5f);
            // Copies the 45 dp pause size set just above into new RelativeLayout params, then adds
            // a 100 dp top margin and horizontal centering.
            ViewGroup.MarginLayoutParams marginParams = new ViewGroup.MarginLayoutParams(pause.getLayoutParams());
            marginParams.setMargins(0, pixelForeverTablet100, 0, 0);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(marginParams);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            pause.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams tag1Params = ThisViewTag.tag1.getLayoutParams();
            ThisViewTag.tag1.setLayoutParams(tag1Params);
            tag1Params.width = (int) (70 * scale + 0.5f);
            tag1Params.height = (int) (35 * scale + 0.5f);

            ViewGroup.LayoutParams tag2Params = ThisViewTag.tag2.getLayoutParams();
            ThisViewTag.tag2.setLayoutParams(tag2Params);
            tag2Params.width = (int) (70 * scale + 0.5f);
            tag2Params.height = (int) (35 * scale + 0.5f);

        }

    	/*************************** 設定書物cover **********************************/
        // cover ImageView

    	File imgFile = new File( context.getFilesDir()+"/"+currentBook.CoverFile);
        if(imgFile.exists()){
        	// Decodes the saved cover on the calling thread each time the cell is bound.
        	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        	ThisViewTag.image.setImageBitmap(myBitmap);
        }else{
        	// The default cover stays in place until the fetched image has been written and the
        	// cell is redrawn.
        	ThisViewTag.image.setImageResource(R.drawable.default_cover);

    		// The callback encodes the result as JPEG at quality 100, writes it to
    		// BookCoverPath/bookID.jpg under the files directory, then redraws the position
    		// captured from this bind. Each bind of a cell whose cover file is missing starts
    		// another fetch.
    		mooAsyncTaskBookCover getBookCover = new mooAsyncTaskBookCover(new mooAsyncResponseBookCover(){
				@Override
				public void onTaskComplete(Bitmap result, final String bookID) {
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        result.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] bitmapdata = bos.toByteArray();
                        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);
                        // getGridViewVisibleItem reads the item's CoverFile, not this path, so the
                        // redrawn cell shows the new image only when both name the same file;
                        // otherwise it gets the white background.
                        String BookCoverPath = String.format("%s/%s.jpg", MooUserManager.BookCoverPath, bookID);
                        String rootPath = context.getFilesDir() + "/" + BookCoverPath;
                        OutputStream outputStream = new FileOutputStream(rootPath);
                        try {
                            int read = 0;
                            byte[] buffer = new byte[1024];
                            // Copies the encoded bytes to the file 1024 bytes at a time until the
                            // stream is empty.
                            while ((read = bs.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, read);
                            }

                            outputStream.flush();
                        } finally {
                            outputStream.close();
                        }
                        bs.close();

                        getGridViewVisibleItem(position);

                    } catch (Exception e) {
                        // Any failure, including a null result, is only printed, and the cell
                        // keeps the default cover.
                        e.printStackTrace();
                    }

				}
    		});
    		try{
    			// The thread pool executor lets several cover fetches run at once; the parameters
    			// go in the order cover URL, then book ID.
    			getBookCover.executeOnExecutor(
					    AsyncTask.THREAD_POOL_EXECUTOR,
					    new String[] {
					    		currentBook.BookCoverURL,
					    		currentBook.BookID
					    });
    		}catch(Exception ex){

    		}
        }

        /*************************** 設定書物 status icon **********************************/
        ImageView cloud = (ImageView) convertView.findViewById(R.id.imageView_gridview_cloud);

        ImageView binb = (ImageView) convertView.findViewById(R.id.imageView_gridview_binb);

        // A progress of 0 is shown as 10 percent, so the bar is never empty while a download is
        // starting; for example, 45 shows 45 and "45%".
        if(currentBook.DownloadProgress == 0){
        	ThisViewTag.downloadBar.setProgress(10);
        	ThisViewTag.downloadTextView.setText(Integer.toString(10) + "%");
        }else{
        	ThisViewTag.downloadBar.setProgress(currentBook.DownloadProgress);
        	ThisViewTag.downloadTextView.setText(Integer.toString(currentBook.DownloadProgress) + "%");
        }

        // intValue truncates toward zero, so a size of 0.7 falls into the binb case and -1.5 into
        // the hidden case.
        Double fileSize = currentBook.FileSize;

        // The value -1 hides both icons. The value 0 shows only binb, and any other size shows
        // only the cloud.
        switch(fileSize.intValue()){
        case -1:
        	binb.setVisibility(View.INVISIBLE);
			cloud.setVisibility(View.INVISIBLE);
        	break;
        case 0:// binb
        	binb.setVisibility(View.VISIBLE);
			cloud.setVisibility(View.INVISIBLE);
        	break;
        default:
			cloud.setVisibility(View.VISIBLE);
			binb.setVisibility(View.INVISIBLE);
			break;
        }

        // A new listener is attached on every bind, so it always cancels the book and position
        // currently shown in this cell.
        pause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelDownloadingEpubByTouch(currentBook, position);
			}
		});

        pause.setVisibility(View.GONE);
        // A downloading book shows the mask, the pause button and the progress views; otherwise
        // all four are hidden.
        if(currentBook.isDownloading){

			mask.setVisibility(View.VISIBLE);

			pause.setVisibility(View.VISIBLE);

            ThisViewTag.downloadBar.setVisibility(View.VISIBLE);

            ThisViewTag.downloadTextView.setVisibility(View.VISIBLE);

        }else{
        	mask.setVisibility(View.GONE);

			pause.setVisibility(View.GONE);

            ThisViewTag.downloadBar.setVisibility(View.INVISIBLE);

            ThisViewTag.downloadTextView.setVisibility(View.INVISIBLE);
		}

        /***************************** epub 已存在則隱藏雲端圖示  ******************************/

        String epubPath = context.getFilesDir() +"/" + currentBook.EpubFile;

        File f = new File(epubPath);

        String bookPath = context.getFilesDir() +"/" + currentBook.BookFile;
        File book = new File(bookPath);

        // A downloaded epub hides the cloud even when the size switch above showed it.
        if(f.exists()){
        	cloud.setVisibility(View.INVISIBLE);
        }

        /******************************* 閱讀進度  *********************************/
        // book reading log
        String reading = "閱讀進度";
        Float percent = currentBook.PROGRESS;
        // PROGRESS is a fraction; for example, 0.456 becomes Math.round(45.6) = 46 and shows
        // "46%".
        int intpercent = Math.round((percent * 100));
        String readingLog = Integer.toString(intpercent)+"%";

        ThisViewTag.readinglogText.setText(reading + " " + readingLog);
        ThisViewTag.readinglog.setProgress(intpercent);

        String state = currentBook.STATE;

        // A "finished" state overrides the stored fraction and shows 100 percent.
        if(state != null){
        	if(state.equals("finished")){
        		ThisViewTag.readinglogText.setText(reading + " 100%");
        		ThisViewTag.readinglog.setProgress(100);
        	}
        }

        /******************************* tags  ********************************/

        if(currentBook.isForeverBook){
			 // When both flags are set, a blue new tag and a red popular tag are shown; when only
			 // one is set, it goes into tag1 and tag2 is hidden.
			 if (currentBook.NEW_ARRIVE == true && currentBook.POPULAR == true)
			{
				 ThisViewTag.tag1.setVisibility(View.VISIBLE);
				 ThisViewTag.tag2.setVisibility(View.VISIBLE);
				 ThisViewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
				 ThisViewTag.tag1.setText("新上架");
				 ThisViewTag.tag2.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
				 ThisViewTag.tag2.setText("熱門書");
			}else if (currentBook.NEW_ARRIVE == true && currentBook.POPULAR != true){
				 ThisViewTag.tag1.setVisibility(View.VISIBLE);
				 ThisViewTag.tag2.setVisibility(View.INVISIBLE);
				 ThisViewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
			     ThisViewTag.tag1.setText("新上架");
			}else if (currentBook.NEW_ARRIVE != true && currentBook.POPULAR == true){
				 ThisViewTag.tag1.setVisibility(View.VISIBLE);
				 ThisViewTag.tag2.setVisibility(View.INVISIBLE);
				 ThisViewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
			     ThisViewTag.tag1.setText("熱門書");
             }else{
            	 ThisViewTag.tag1.setVisibility(View.INVISIBLE);
				 ThisViewTag.tag2.setVisibility(View.INVISIBLE);
             }

            //0:沒事 1.即將到期 2.已經到期
        	if (currentBook.FOREVER_BOOK_STATUS == 0){
        		ThisViewTag.endTime.setVisibility(View.GONE);
        		cloud.setVisibility(View.INVISIBLE);
				binb.setVisibility(View.INVISIBLE);
        	}else if(currentBook.FOREVER_BOOK_STATUS == 1){
        		// END_TIME is compared with the literal text "null", not with a null reference.
        		if(currentBook.END_TIME.equals("null") == true) {
        			ThisViewTag.endTime.setVisibility(View.GONE);
        		}
        		else{
        			if (currentBook.isGoingToExpire == true){
		        		ThisViewTag.endTime.setVisibility(View.VISIBLE);
                		String endTime = systemManager.timeZoneTransform(currentBook.END_TIME);
                		// Keeps the first ten characters of the converted time; a shorter string
                		// makes substring throw StringIndexOutOfBoundsException.
                		String subEndTime = endTime.substring(0, 10);

                		ThisViewTag.endTime.setText("到期日期：" + subEndTime);
                		ThisViewTag.endTime.setTextColor(context.getResources().getColor(R.color.red_private));
        			}else{
			    		ThisViewTag.endTime.setVisibility(View.GONE);
			    		ThisViewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));
        			}
        		}
        	}else if(currentBook.FOREVER_BOOK_STATUS == 2){
        		// An expired book gets the mask, loses both icons, and has its tags replaced by a
        		// single dark tag, overriding everything set above.
        		ThisViewTag.endTime.setVisibility(View.VISIBLE);
        		ThisViewTag.endTime.setText("可至Readmoo網站購買此書");
        		ThisViewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));
        		mask.setVisibility(View.VISIBLE);
            	cloud.setVisibility(View.INVISIBLE);
				binb.setVisibility(View.INVISIBLE);
				ThisViewTag.tag1.setVisibility(View.VISIBLE);
				ThisViewTag.tag2.setVisibility(View.INVISIBLE);
				ThisViewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_dark));
				ThisViewTag.tag1.setText("已到期");
        	}
        }else{
        	// GONE rather than INVISIBLE, so these views take no space in cells of books that are
        	// not forever books.
        	ThisViewTag.tag1.setVisibility(View.GONE);
        	ThisViewTag.tag2.setVisibility(View.GONE);
        	ThisViewTag.endTime.setVisibility(View.GONE);
        }
    	return convertView;
    }

	public boolean isTablet(Context context) {
        // Masks out the screen-size bits of screenLayout; large and xlarge both count as a tablet.
        return ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

	/**
	 * Holds the child views looked up once per inflated cell; the pause, mask, cloud and binb
	 * views are not kept here.
	 */
	public class ViewTag {
		ImageView image;
    	TextView downloadTextView;
    	TextView readinglogText;
    	ProgressBar readinglog;
    	TextView tag1;
    	TextView tag2;
    	TextView endTime;
        ProgressBar downloadBar;

        public ViewTag(ImageView image, TextView downloadTextView, TextView read,
        		TextView tag1, TextView tag2, TextView endTime, ProgressBar progressBar , ProgressBar downloadBar){
        	this.image = image;
            this.downloadTextView = downloadTextView;
            this.readinglogText = read;
            this.readinglog = progressBar;
            this.tag1 = tag1;
            this.tag2 = tag2;
            this.endTime = endTime;
            this.downloadBar = downloadBar;
        }
    }
	//圖片取回時，只有該項目仍在目前畫面上才更新，否則捨棄
	public void getGridViewVisibleItem(int Index){
		// Both bounds are shifted back by one row's worth of columns; with 3 columns, first
		// visible 6 and last visible 17, indices 3 to 14 are redrawn, and index 5 maps to child 2.
		int firstPos = mGridViewBook.getFirstVisiblePosition() - mGridViewBook.getNumColumns();
		int lastPos = mGridViewBook.getLastVisiblePosition() - mGridViewBook.getNumColumns();

		if (Index < firstPos || Index > lastPos )
			return;
		ImageView image = (ImageView) mGridViewBook.getChildAt(Index - firstPos).findViewById(R.id.imageView_gridview_book);
		File imgFile = new File( context.getFilesDir() + "/"+ list.get(Index).CoverFile);
		if(imgFile.exists()){
        	Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        	image.setImageBitmap(myBitmap);
        }else{
        	// The fallback here is a white background, not the default cover that getView uses.
        	image.setImageResource(R.drawable.background_white_no_corner);
        }
	}

    /**
     * Clears the download flag and progress on the item, writes it back to its position, and
     * notifyDataSetChanged rebinds the cells so the mask and pause button disappear and the bar
     * shows 10 percent.
     */
    public void cancelDownloadingEpubByTouch(MooBookItem thisBook, int position) {

        thisBook.isDownloading = false;
        thisBook.DownloadProgress = 0;
        list.set(position, thisBook);
        notifyDataSetChanged();

        // The fragment is notified only when the context is an AppCompatActivity whose
        // frameLayout_fragment container currently holds a BookIntroFragment.
        if (context instanceof AppCompatActivity) {
            AppCompatActivity appComCompatAtivity = (AppCompatActivity) context;
            Fragment fragment = appComCompatAtivity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragment);

            if (fragment != null && fragment instanceof BookIntroFragment) {
                BookIntroFragment BookIntroFragment = (BookIntroFragment) fragment;
                BookIntroFragment.cancelDownloadingBook();
            }
        }
    }
}
