/*
 * Binds a shared list of MooBookItem entries to the cells of a HeaderGridView for a shelf screen,
 * and fills each cell with a cover, title, author, reading progress, download state, file size and
 * shelf status tags. getView reuses recycled cells through the ViewTag holder. When a cover file
 * is missing, getView shows a default image and starts a background download; the callback saves
 * the bitmap as a JPEG in the app files directory and then calls getListViewVisibleItem to redraw
 * that cell if it is on screen. The list reference comes from the caller and is kept as is. The
 * pause button resets a book's download fields in that list and tells the fragment shown in the
 * host activity, when it is a BookIntroFragment, to cancel the download.
 */
package com.bratatro.mooreader.Adapter.Forever;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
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

/**
 * Forever Shelf book list view adapter class.
 * @see BaseAdapter
 */
public class ForeverListViewBookAdapter extends BaseAdapter {

    // Init system manager box
    private MooSystemManager systemManager = MooSystemManager.getInstance();

    /**
     * Tag for debugging.
     *
     *
     */
    private static final String TAG = ForeverListViewBookAdapter.class.getSimpleName();

    /**
     * The layout inflater.
     *
     *
     */
    private LayoutInflater myInflater;

    /**
     * The grid view object.
     *
     *
     */
    private HeaderGridView mGridListBook;

    /**
     * The BookItem object array.
     *
     *
     */
    ArrayList<MooBookItem> list = null;

    /**
     * The current user manager.
     */
    private MooUserManager currentUser = MooUserManager.getInstance();

    /**
     * The define values.
     */
    private MooDefine define = MooDefine.getInstance();

    /**
     * The Activity context.
     *
     *
     */
    private Context context;

    /**
     * String manager.
     *
     *
     */
    private MooStringManager mooString;

    /**
     * Constructor of the class.
     *
     * @param context   Activity context
     * @param groupView HeaderGridView object which exists in the Activity
     * @param objects   BookItem object array list
     */
    public ForeverListViewBookAdapter(Context context, HeaderGridView groupView, ArrayList<MooBookItem> objects) {
        super();
        // The inflater is only created for a non-null context; getView inflates cells with it and
        // reads resources through the context, so a null context leaves the adapter unable to
        // build cells.
        if (context != null) myInflater = LayoutInflater.from(context);
        this.list = objects;
        this.context = context;
        mooString = MooStringManager.getInstance();
        mGridListBook = groupView;

    }

    @Override
    public int getCount() {
        // The count is read straight from the shared list, so additions or removals made by the
        // caller show up once notifyDataSetChanged is called.
        return list.size();
    }

    @Override
    public Object getItem(int index) {
        return list.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is simply the position, so ids follow positions and do not stay with a book if
        // the list is reordered.
        return index;
    }

    /**
     * Create a new view for a bookItem and return it.
     *
     * @param position     Position in the adapter
     * @param convertView  An existing view
     * @param parent       The parent view of the created view
     * @return convertView View of the position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A final copy lets the cover callback and the pause listener capture the position; both
        // run later and act on whatever book is at that index at that time.
        final int position_final = position;

        // ViewTag object holding the views of this row
        ViewTag viewTag;

        // If create a new view then set to new view for this position, else cache this view.
        if (convertView == null) {
            // Create a new view for a book, instantiates a layout XML file into its corresponding View objects, then return it.
            convertView = myInflater.inflate(R.layout.listview_book, null);

            // Create holder for views
            viewTag = new ViewTag((ImageView) convertView.findViewById(R.id.imageView_listview_book), (TextView) convertView.findViewById(R.id.textView_listView_title),
                    (TextView) convertView.findViewById(R.id.textView_listView_author), (TextView) convertView.findViewById(R.id.textView_listView_reading),
                    (TextView) convertView.findViewById(R.id.textView_listview_progress), (TextView) convertView.findViewById(R.id.textView_listView_filesize), (TextView) convertView.findViewById(R.id.textView_listView_tag1), (TextView) convertView.findViewById(R.id.textView_listView_tag2), (TextView) convertView.findViewById(R.id.textView_listView_end_time), (ProgressBar) convertView.findViewById(R.id.progressBar_listview_readinglog), (ProgressBar) convertView.findViewById(R.id.progressBar_listview_downloadbook));

            // Storing the holder on the cell lets a recycled cell skip the eleven findViewById
            // lookups on the next bind.
            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag) convertView.getTag();
        }

        // These two icons, the download mask, the pause button and the book mask are not held in
        // ViewTag, so they are looked up again on every bind.
        ImageView cloud = (ImageView) convertView.findViewById(R.id.imageView_listview_cloud);
        ImageView binb = (ImageView) convertView.findViewById(R.id.imageView_listview_binb);

        // Define a variable to save the density scale for this position
        float density = context.getResources().getDisplayMetrics().density;

        // Get current book to show on view
        final MooBookItem currentBook = (list.get(position));

        // Init font
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/bratatro-rs3.ttf");

        /**
         * Step 1. Book cover image
         */
        File imgFile = new File(context.getFilesDir() + "/" + currentBook.CoverFile);

        // Get the book's cover and set it to the view if downloaded
        if (imgFile.exists()) {

            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            viewTag.image.setImageBitmap(myBitmap);

        } else {

            // The default cover stays until the download finishes; because the file is still
            // missing, every bind of this cell before then starts another download task.
            viewTag.image.setImageResource(R.drawable.default_cover);

            // Download cover image by async task

            mooAsyncTaskBookCover getBookCover = new mooAsyncTaskBookCover(new mooAsyncResponseBookCover() {
                // The callback re-encodes the bitmap as a quality-100 JPEG in memory and copies it
                // to the files directory in 1024-byte chunks. Any exception, including one from a
                // null result, is caught and printed, which leaves the default cover in place.
                @Override
                public void onTaskComplete(Bitmap result, String bookID) {

                    // Store Bitmap Object to image file
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        result.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] bitmapdata = bos.toByteArray();
                        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

                        // For example, bookID "B1" gives "<BookCoverPath>/B1.jpg", which is then
                        // placed under the app files directory.
                        String BookCoverPath = String.format("%s/%s.jpg", MooUserManager.BookCoverPath, bookID);

                        String rootPath = context.getFilesDir() + "/" + BookCoverPath;
                        OutputStream outputStream = new FileOutputStream(rootPath);
                        try {
                            byte[] buffer = new byte[1024];
                            int length;
                            // read returns -1 at the end of the in-memory stream, which ends the
                            // loop; each pass writes only the bytes actually read.
                            while ((length = bs.read(buffer)) > 0) {
                                outputStream.write(buffer, 0, length);
                            }
                            outputStream.flush();
                        } finally {
                            // Closing in finally releases the file handle even when a write or
                            // flush throws.
                            outputStream.close();
                        }
                        bs.close();

                        // Update the just downloaded cover image
                        getListViewVisibleItem(position_final);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

            try {
                // THREAD_POOL_EXECUTOR lets several cover downloads run in parallel instead of one
                // after another; any exception raised while starting the task is swallowed.
                getBookCover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentBook.BookCoverURL, currentBook.BookID);
            } catch (Exception ignored) {

            }
        }

        /**
         * Step 2. Book title
         */
        viewTag.title.setText(currentBook.BookTitle);

        /**
         * Step 3. Book author
         */
        viewTag.author.setText(mooString.str(R.string.LIBRARY_LIST_AUTHOR_NAME) + currentBook.BookAuthor);

        /**
         * Step 4. Book reading log
         */
        String reading = "閱讀進度";
        // PROGRESS is scaled from a fraction to a whole percent, e.g. 0.456 becomes 45.6, which
        // rounds to 46 and shows as "46%" with the bar at 46.
        int progressInt = Math.round(currentBook.PROGRESS * 100);
        String readingLog = Integer.toString(progressInt) + "%";
        viewTag.reading.setText(reading + " " + readingLog);
        viewTag.readinglog.setProgress(progressInt);

        // Check the book state if finished then set it to 100%
        if (currentBook.STATE != null && currentBook.STATE.equals("finished")) {
            // A finished book always shows 100% and a full bar, e.g. PROGRESS 0.97 still displays
            // "100%".
            viewTag.reading.setText(reading + " 100%");
            viewTag.readinglog.setProgress(100);
        }

        // Show the download mask if has book downloading
        ImageView downloadMask = (ImageView) convertView.findViewById(R.id.imageView_listview_download_mask);
        downloadMask.setVisibility(View.GONE);

        Button mButtonPause = (Button) convertView.findViewById(R.id.button_listview_pause);
        // The listener is set again on every bind, so a recycled cell's button acts on the book
        // now shown rather than on the one it showed before.
        mButtonPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDownloadingEpubByTouch(currentBook, position_final);
            }
        });

        if (currentBook.isDownloading) {
            downloadMask.setVisibility(View.VISIBLE);
            mButtonPause.setVisibility(View.VISIBLE);
            viewTag.downloadBar.setVisibility(View.VISIBLE);
            viewTag.downloadTextView.setVisibility(View.VISIBLE);
        } else {
            downloadMask.setVisibility(View.GONE);
            mButtonPause.setVisibility(View.GONE);
            viewTag.downloadBar.setVisibility(View.INVISIBLE);
            viewTag.downloadTextView.setVisibility(View.INVISIBLE);
        }

        // A progress of zero is shown as 10% so a download that has just started shows a partly
        // filled bar; any other value is shown as is, e.g. 37 gives "37%".
        if (currentBook.DownloadProgress == 0) {
            viewTag.downloadBar.setProgress(10);
            viewTag.downloadTextView.setText(Integer.toString(10) + "%");
        } else {
            viewTag.downloadBar.setProgress(currentBook.DownloadProgress);
            viewTag.downloadTextView.setText(Integer.toString(currentBook.DownloadProgress) + "%");
        }

        /*
         * Step 5. Book file size binb icon
         */
        switch (currentBook.FileSize.intValue()) {
            // A FileSize of -1 hides both icons, 0 shows only the binb icon, and any other value
            // shows only the cloud icon; later steps may hide the cloud again.
            case -1:
                binb.setVisibility(View.GONE);
                cloud.setVisibility(View.GONE);
                break;

            case 0:
                binb.setVisibility(View.VISIBLE);
                cloud.setVisibility(View.GONE);
                break;

            default:
                cloud.setVisibility(View.VISIBLE);
                binb.setVisibility(View.GONE);
                break;
        }

        // Sizes are scaled by 1000 per step, e.g. 2,500,000 becomes 2500.0 (KB), which is still at
        // least 1000, so it becomes 2.5 and shows as "2.5 MB"; 5000 shows as "5.0 KB".
        Double showSize = 0.0;
        String dataUnit = " B";
        if (currentBook.FileSize >= 1000) {
            showSize = currentBook.FileSize / 1000;
            dataUnit = " KB";
            if (showSize >= 1000) {
                showSize = showSize / 1000;
                dataUnit = " MB";
            }
        }

        // Show the book file size
        viewTag.fileSize.setText("書籍大小：" + String.format("%.1f", showSize) + dataUnit);

        /**
         * Step 6. Show the book download status
         */
        // If the book has been already downloaded before set "cloud" icon to gone.

        String epubPath = context.getFilesDir() + "/" + currentBook.EpubFile;
        // Only whether the EPUB file exists is checked here; its path is the files directory plus
        // the book's EpubFile value.
        File epub = new File(epubPath);

        String bookPath = context.getFilesDir() + "/" + currentBook.BookFile;
        File book = new File(bookPath);

        // The EPUB file has been downloaded
        if (epub.exists()) {
            // A downloaded EPUB hides the cloud icon whatever the file size says.
            cloud.setVisibility(View.GONE);
        }

        /**
         * Step 7. Hide book mask
         */
        ImageView mask = (ImageView) convertView.findViewById(R.id.imageView_listview_book_mask);
        // The book mask starts hidden on every bind; only forever status 2 shows it again.
        mask.setVisibility(View.GONE);

        /**
         * Step 8. Show the book forever shelf required status tags
         */
        if (currentBook.isForeverBook) {

            // With both flags set, tag1 shows the blue "new arrival" label and tag2 the red
            // "popular" label; with one flag, tag1 alone carries that label's colour and text;
            // with neither, both tags are hidden.
            if (currentBook.NEW_ARRIVE && currentBook.POPULAR) {
                viewTag.tag1.setVisibility(View.VISIBLE);
                viewTag.tag2.setVisibility(View.VISIBLE);
                viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
                viewTag.tag1.setText("新上架");
                viewTag.tag2.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
                viewTag.tag2.setText("熱門書");
            } else if (currentBook.NEW_ARRIVE && !currentBook.POPULAR) {
                viewTag.tag1.setVisibility(View.VISIBLE);
                viewTag.tag2.setVisibility(View.INVISIBLE);
                viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
                viewTag.tag1.setText("新上架");
            } else if (!currentBook.NEW_ARRIVE && currentBook.POPULAR) {
                viewTag.tag1.setVisibility(View.VISIBLE);
                viewTag.tag2.setVisibility(View.INVISIBLE);
                viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
                viewTag.tag1.setText("熱門書");
            } else {
                viewTag.tag1.setVisibility(View.INVISIBLE);
                viewTag.tag2.setVisibility(View.INVISIBLE);

            }

            // Forever book status 0
            if (currentBook.FOREVER_BOOK_STATUS == 0) {
                // Status 0 hides the end time and both download icons, overriding the choices made
                // in the file size and EPUB steps.
                viewTag.endTime.setVisibility(View.INVISIBLE);
                cloud.setVisibility(View.INVISIBLE);
                binb.setVisibility(View.INVISIBLE);

            } else if (currentBook.FOREVER_BOOK_STATUS == 1) {

                // Set time visibility to view if going to expire
                if (currentBook.END_TIME.equals("null")) {

                    // END_TIME is compared with the literal text "null", so the end time is hidden
                    // when the stored value holds that text.
                    viewTag.endTime.setVisibility(View.INVISIBLE);

                } else {

                    if (currentBook.isGoingToExpire) {
                        viewTag.endTime.setVisibility(View.VISIBLE);

                        // Convert time to representable data
                        String time = systemManager.timeZoneTransform(currentBook.END_TIME);
                        // The first 10 characters of the converted time are kept as the displayed
                        // date; a converted string shorter than 10 characters makes substring
                        // throw.
                        String date = time.substring(0, 10);
                        viewTag.endTime.setText("到期日期：" + date);
                        viewTag.endTime.setTextColor(context.getResources().getColor(R.color.red_private));
                    } else {

                        viewTag.endTime.setVisibility(View.INVISIBLE);
                        // When the book is not about to expire, the end time is hidden and reset
                        // to gray, so a recycled cell does not keep the red colour.
                        viewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));


                    }
                }
            } else if (currentBook.FOREVER_BOOK_STATUS == 2) {

                // Status 2 shows a gray purchase hint and the book mask, hides both icons, and
                // replaces any tags set above with a single dark "expired" tag in tag1.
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
            // Books outside the forever shelf get no tags and no end time; GONE also removes the
            // space these views would take up.
            viewTag.tag1.setVisibility(View.GONE);
            viewTag.tag2.setVisibility(View.GONE);
            viewTag.endTime.setVisibility(View.GONE);
        }

        return convertView; // Return created view
    }

    public boolean isTablet(Context context) {
        // Returns true when the screen size class is large or bigger, found by masking the size
        // bits of screenLayout and comparing them with SCREENLAYOUT_SIZE_LARGE.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Update the image view while the position is displayed.
     *
     * @param position Position of the item to be updated
     */
    public void getListViewVisibleItem(int position) {
        // Both visible positions are shifted back by one row of columns, treating the grid's
        // header row as taking numColumns positions, so the range lines up with list indices. For
        // example, with 3 columns, a first visible position of 3 and a last of 11, the range is 0
        // to 8, and position 4 maps to child index 4.
        int listFirstVisiblePosition = mGridListBook.getFirstVisiblePosition() - mGridListBook.getNumColumns();
        int listLastVisiblePosition = mGridListBook.getLastVisiblePosition() - mGridListBook.getNumColumns();

        if (position >= listFirstVisiblePosition && position <= listLastVisiblePosition) {
            View view = mGridListBook.getChildAt(position - listFirstVisiblePosition);
            ImageView image = (ImageView) view.findViewById(R.id.imageView_listview_book);

            // The cover is looked up again through the item's CoverFile; if that file still does
            // not exist, a plain white background is shown instead of the default cover.
            File imgFile = new File(context.getFilesDir() + "/" + list.get(position).CoverFile);

            if (imgFile.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                image.setImageBitmap(myBitmap);
            } else {
                image.setImageResource(R.drawable.background_white_no_corner);
            }

        }

    }

    public void cancelDownloadingEpubByTouch(MooBookItem thisBook, int position) {

        // Reset the download state of the book
        thisBook.isDownloading = false;
        // Clearing both fields makes the next bind hide the mask, pause button and download bar.
        // list.set writes the same object back at the position, and notifyDataSetChanged triggers
        // that rebind.
        thisBook.DownloadProgress = 0;

        list.set(position, thisBook);
        notifyDataSetChanged();

        // The fragment is told to cancel only when the context is an AppCompatActivity and the
        // fragment in frameLayout_fragment is a BookIntroFragment; otherwise only the item's
        // fields change.
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout_fragment);
            if (fragment != null && fragment instanceof BookIntroFragment) {
                ((BookIntroFragment) fragment).cancelDownloadingBook();
            }
        }

    }

    // Hold views of the ListView to improve its scrolling performance
    public class ViewTag {

        ImageView image;
        TextView title;
        TextView author;
        TextView reading;
        TextView downloadTextView;
        TextView fileSize;
        TextView tag1;
        TextView tag2;
        TextView endTime;
        ProgressBar readinglog;
        ProgressBar downloadBar;

        /**
         * The argument order must match the findViewById calls in getView; there the fifth
         * argument is the textView_listview_progress view, which the adapter uses as the download
         * percentage text.
         */
        public ViewTag(ImageView image, TextView title, TextView author, TextView reading, TextView downloadTextView, TextView fileSize, TextView tag1, TextView tag2, TextView endTime, ProgressBar readinglog, ProgressBar downloadBar) {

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

}
