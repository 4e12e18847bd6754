/*
 * Binds each cell of the library grid from a MooBookItem and recycles cells through a ViewTag
 * holder kept as the view's tag. A cover is decoded from the app's files directory when the file
 * exists. Otherwise the default cover is shown and an AsyncTask on the thread pool fetches the
 * cover, writes it as JPEG under the user's cover path, and passes the cell position back to
 * LibraryActivity. The same pass sets the download overlay and its pause button, which cancels
 * through the activity, then the reading-progress bar and, for forever books, the tags and expiry
 * line chosen by FOREVER_BOOK_STATUS.
 */
package com.bratatro.mooreader.Adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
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

/**
 * The list is held by reference and not copied, so changes the caller makes to it appear after the
 * adapter is notified.
 */
public class GridViewBookAdapter extends BaseAdapter {

    ArrayList<MooBookItem> list = null;
    private LayoutInflater myInflater;
    private int lastItem;
    Context context;
    ProgressBar downloadBar;
    private static final String TAG = "GridViewBookAdapter";
    private MooStringManager mooString = MooStringManager.getInstance();
    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooDefine define = MooDefine.getInstance();

    /**
     * This is the same object as context, kept with its concrete type so the cover callback and
     * the pause tap can call back into the activity.
     */
    private LibraryActivity libraryActivity;

    public GridViewBookAdapter(LibraryActivity context,
                               ArrayList<MooBookItem> list
    ) {
        myInflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
        this.libraryActivity = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewTag viewTag;
        // The holder is built only when a cell is inflated. Later binds reuse it from the tag, so
        // these eight lookups run once per cell.
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.gridview_book, null);
            viewTag = new ViewTag(
                    (ImageView) convertView.findViewById(R.id.imageView_gridview_book),
                    (TextView) convertView.findViewById(R.id.textView_gridview_progress),
                    (TextView) convertView.findViewById(R.id.textView_gridview_readinglog),
                    (TextView) convertView.findViewById(R.id.textView_gridview_tag1),
                    (TextView) convertView.findViewById(R.id.textView_gridview_tag2),
                    (TextView) convertView.findViewById(R.id.textView_gridview_end_time),
                    (ProgressBar) convertView.findViewById(R.id.progressBar_gridview_readinglog),
                    (ProgressBar) convertView.findViewById(R.id.progressBar_gridview_downloadbook)
            );
            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag) convertView.getTag();
        }

        // The pause button and the mask are not in the holder and are looked up on every bind. The
        // mask starts hidden and is shown again below only for downloading or expired books.
        Button pause = (Button) convertView.findViewById(R.id.button_gridview_pause);
        ImageView mask = (ImageView) convertView.findViewById(R.id.imageView_gridview_book_mask);
        mask.setVisibility(View.GONE);

        final MooBookItem currentBook = list.get(position);
        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding. At density 2.0, 15dp gives (int)(30 + 0.5) = 30 px
        // and 100dp gives 200 px.
        int dpValue_15 = (int) (15 * scale + 0.5f);
        int dpValue_100 = (int) (100 * scale + 0.5f);


        // On large screens the text sizes go up, and the cover, mask, download bar, pause button
        // and tags get fixed pixel sizes converted from dp.
        if (isTablet(context)){
            viewTag.downloadTextView.setTextSize(22);
            viewTag.endTime.setTextSize(16);
            viewTag.readinglogText.setTextSize(16);
            viewTag.tag1.setTextSize(16);
            viewTag.tag2.setTextSize(16);
            // getLayoutParams returns the object the view already holds, so setting width and
            // height after setLayoutParams still resizes the view. The cover and the mask share
            // this one object, so both end up 196x275dp.
            ViewGroup.LayoutParams params = viewTag.image.getLayoutParams();
            viewTag.image.setLayoutParams(params);
            viewTag.image.setPadding(dpValue_15, dpValue_15, dpValue_15, dpValue_15);
            mask.setLayoutParams(params);
            params.width = (int) (196 * scale + 0.5f);
            params.height = (int) (275 * scale + 0.5f);
            ViewGroup.LayoutParams downloadBookBarparams = viewTag.downloadBar.getLayoutParams();
            viewTag.downloadBar.setLayoutParams(downloadBookBarparams);
            downloadBookBarparams.width = (int) (180 * scale + 0.5f);
            downloadBookBarparams.height = (int) (180 * scale + 0.5f);
            ViewGroup.LayoutParams pauseParams = pause.getLayoutParams();
            pause.setLayoutParams(pauseParams);
            pauseParams.width = (int) (45 * scale + 0.5f);
            pauseParams.height = (int) (45 * scale + 0.5f);
            // Rebuilds the pause button's params as RelativeLayout params with a 100dp top margin
            // and horizontal centring, keeping the 45dp size copied from the old params.
            ViewGroup.MarginLayoutParams mp = new ViewGroup.MarginLayoutParams(pause.getLayoutParams());
            mp.setMargins(0, dpValue_100, 0, 0);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(mp);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            pause.setLayoutParams(lp);
            ViewGroup.LayoutParams tag1Params = viewTag.tag1.getLayoutParams();
            viewTag.tag1.setLayoutParams(tag1Params);
            tag1Params.width = (int) (70 * scale + 0.5f);
            tag1Params.height = (int) (35 * scale + 0.5f);
            ViewGroup.LayoutParams tag2Params = viewTag.tag2.getLayoutParams();
            viewTag.tag2.setLayoutParams(tag2Params);
            tag2Params.width = (int) (70 * scale + 0.5f);
            tag2Params.height = (int) (35 * scale + 0.5f);
        }


        Log.d(TAG, "getView: " + context.getFilesDir() + "/" + currentBook.CoverFile);
        // Cover files live in the app's private files directory at the relative path stored in
        // CoverFile.
        File imgFile = new File(context.getFilesDir() + "/" + currentBook.CoverFile);

        if (imgFile.exists()) {

            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

            viewTag.image.setImageBitmap(myBitmap);

        } else {
            // The default cover is shown at once while the real one downloads. Every bind that
            // finds no file starts a new download task.
            viewTag.image.setImageResource(R.drawable.default_cover);

            mooAsyncTaskBookCover getBookCover = new mooAsyncTaskBookCover(new mooAsyncResponseBookCover() {
                @Override
                public void onTaskComplete(Bitmap result, String bookID) {
                    // Re-encodes the downloaded bitmap as JPEG at quality 100 and copies it in 1
                    // KB chunks to <files>/<BookCoverPath>/<bookID>.jpg. A null result or a failed
                    // write ends in the catch, which only prints the stack trace.
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        result.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] bitmapdata = bos.toByteArray();

                        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

                        String rootPath = context.getFilesDir() + "/" + String.format("%s/%s.jpg", currentUser.BookCoverPath, bookID);
                        OutputStream os = new FileOutputStream(rootPath);

                        try {
                            byte[] b = new byte[1024];
                            int r;
                            while ((r = bs.read(b)) > 0) {
                                os.write(b, 0, r);
                            }
                            os.flush();
                        } finally {
                            // Closing in finally releases the file even when a write throws.
                            os.close();
                        }
                        bs.close();
                        // Passes the position captured at bind time back to the activity once the
                        // cover file has been written.
                        libraryActivity.getGridViewVisibleItem(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            try {
                if(define.DEBUG){
                    Log.d(TAG, "Start Download Book Cover:" + currentBook.BookCoverURL);
                }
                // The task runs on the shared thread pool rather than the serial default executor,
                // so several covers can download at once. A rejected submission is caught and
                // logged only when define.DEBUG is set.
                getBookCover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentBook.BookCoverURL, currentBook.BookID);
            } catch (Exception poolError) {
                if(define.DEBUG){
                    Log.e(TAG, "AsyncTask Pool Full");
                }
            }
        }

        ImageView cloud = (ImageView) convertView.findViewById(R.id.imageView_gridview_cloud);
        ImageView binb = (ImageView) convertView.findViewById(R.id.imageView_gridview_binb);




        // A progress of 0 is shown as 10%, so a download that has just started does not show an
        // empty bar.
        if (currentBook.DownloadProgress == 0) {
            viewTag.downloadBar.setProgress(10);
            viewTag.downloadTextView.setText(Integer.toString(10) + "%");
        } else {
            viewTag.downloadBar.setProgress(currentBook.DownloadProgress);
            viewTag.downloadTextView.setText(Integer.toString(currentBook.DownloadProgress) + "%");
        }

        // Recycled cells keep the last book's icon state, so it is reset here. The cloud is later
        // hidden when the epub file exists, or for forever-book status 0 or 2.
        cloud.setVisibility(View.VISIBLE);
        binb.setVisibility(View.INVISIBLE);

        // The listener captures this bind's book and position, so a tap cancels the download of
        // the book the cell is showing now.
        pause.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View v) {
                                         libraryActivity.cancelDownloadingEpubByTouch(currentBook,position);
                                     }
                                 }
        );

        pause.setVisibility(View.GONE);

        // The download overlay of mask, pause button, bar and percentage is shown only while
        // isDownloading is set. Both branches set every part because cells are reused.
        if (currentBook.isDownloading) {
            mask.setVisibility(View.VISIBLE);
            pause.setVisibility(View.VISIBLE);
            viewTag.downloadBar.setVisibility(View.VISIBLE);
            viewTag.downloadTextView.setVisibility(View.VISIBLE);
        } else {
            mask.setVisibility(View.GONE);
            pause.setVisibility(View.GONE);
            viewTag.downloadBar.setVisibility(View.INVISIBLE);
            viewTag.downloadTextView.setVisibility(View.INVISIBLE);
        }

        // Both paths are relative to the files directory. Only whether the epub file exists
        // affects this cell.
        String epubPath = context.getFilesDir() + "/" + currentBook.EpubFile;
        Log.d(TAG, "getView: " + epubPath);
        File file = new File(epubPath);
        String bookPath = context.getFilesDir() + "/" + currentBook.BookFile;
        File book = new File(bookPath);

        if (file.exists()) {
            cloud.setVisibility(View.INVISIBLE);
        }

        String readinglogTail = "閱讀進度";

        // PROGRESS is a fraction scaled to a whole percent: 0.456 becomes round(45.6) = 46, shown
        // after the label as "46%" and set on the bar.
        Float tempBookProgress = currentBook.PROGRESS;
        int bookProgress = Math.round(tempBookProgress * 100);
        String readinglogHead = Integer.toString(bookProgress) + "%";
        viewTag.readinglogText.setText(readinglogTail + " " + readinglogHead);
        viewTag.readinglog.setProgress(bookProgress);

        String state = currentBook.STATE;
        // A "finished" state overrides the stored fraction and shows 100%. A null state keeps the
        // computed value.
        if (state != null) {
            if (state.equals("finished")) {
                viewTag.readinglogText.setText(readinglogTail + " " + "100%");
                viewTag.readinglog.setProgress(100);
            }
        }




        // Tags and the expiry line apply only to forever books. For other books, both tags and the
        // end-time line are removed with GONE.
        if (currentBook.isForeverBook == true) {
            // tag1 carries the first label that applies, with new-arrival (blue) ahead of popular
            // (red). tag2 is used only when both flags are set.
            if (currentBook.NEW_ARRIVE == true && currentBook.POPULAR == true) {
                viewTag.tag1.setVisibility(View.VISIBLE);
                viewTag.tag2.setVisibility(View.VISIBLE);
                viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
                viewTag.tag1.setText("新上架");
                viewTag.tag2.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
                viewTag.tag2.setText("熱門書");
            } else if (currentBook.NEW_ARRIVE == true && currentBook.POPULAR == false) {
                viewTag.tag1.setVisibility(View.VISIBLE);
                viewTag.tag2.setVisibility(View.INVISIBLE);
                viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
                viewTag.tag1.setText("新上架");
            } else if (currentBook.NEW_ARRIVE == false && currentBook.POPULAR == true) {
                viewTag.tag1.setVisibility(View.VISIBLE);
                viewTag.tag2.setVisibility(View.INVISIBLE);
                viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
                viewTag.tag1.setText("熱門書");
            } else {
                viewTag.tag1.setVisibility(View.INVISIBLE);
                viewTag.tag2.setVisibility(View.INVISIBLE);
            }



            // Status 0 hides the end time and the cloud. Status 1 shows the end date only when
            // isGoingToExpire is set. Status 2 marks the book expired. Any other value keeps the
            // tag and visibility settings made above.
            if (currentBook.FOREVER_BOOK_STATUS == 0) {
                viewTag.endTime.setVisibility(View.GONE);
                cloud.setVisibility(View.INVISIBLE);
                binb.setVisibility(View.INVISIBLE);
            } else if (currentBook.FOREVER_BOOK_STATUS == 1) {

                // END_TIME holding the literal text "null" means no end date, and in that case the
                // line is hidden.
                if (currentBook.END_TIME.equals("null")) {
                    viewTag.endTime.setVisibility(View.INVISIBLE);
                } else {
                    if (currentBook.isGoingToExpire) {

                        viewTag.endTime.setVisibility(View.VISIBLE);
                        // Only the first ten characters of END_TIME are shown. A value shorter
                        // than ten characters throws StringIndexOutOfBoundsException here.
                        String endDate = currentBook.END_TIME.substring(0, 10);

                        viewTag.endTime.setText("到期日期：" + endDate);
                        viewTag.endTime.setTextColor(context.getResources().getColor(R.color.red_private));
                    } else {

                        viewTag.endTime.setVisibility(View.INVISIBLE);
                        viewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));
                    }
                }

            } else if (currentBook.FOREVER_BOOK_STATUS == 2) {


                viewTag.endTime.setVisibility(View.VISIBLE);
                viewTag.endTime.setText("可至Readmoo網站購買此書");
                viewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));
                mask.setVisibility(View.VISIBLE);
                cloud.setVisibility(View.INVISIBLE);
                binb.setVisibility(View.INVISIBLE);



                // For an expired book, a single dark tag replaces whatever tags the flag checks
                // above chose.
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
     * Holds the eight child views found when a cell is inflated and is stored as that cell's tag.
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

        public ViewTag(ImageView image,
                       TextView downloadTextView,
                       TextView readinglogText,
                       TextView tag1,
                       TextView tag2,
                       TextView endTime,
                       ProgressBar readinglog,
                       ProgressBar downloadBar
        ) {
            this.image = image;
            this.downloadTextView = downloadTextView;
            this.readinglogText = readinglogText;
            this.readinglog = readinglog;
            this.tag1 = tag1;
            this.tag2 = tag2;
            this.endTime = endTime;
            this.downloadBar = downloadBar;
        }
    }

    /**
     * Masks the size class out of screenLayout. Large and xlarge screens both count as tablets
     * because the test is >= LARGE.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
