/*
 * Fills a grid of book cells from a list of book items, one cell per list entry, looked up by
 * position. For each cell it reuses or inflates the layout and enlarges text and sizes on large
 * screens. It shows the cover from local storage or fetches it in the background, saves it and
 * asks the library activity to refresh that cell. It then sets the download overlay, reading
 * progress, labels and expiry text from the item's flags. The same activity is used as the
 * context, for cover refreshes and for cancelling a download when the pause button is tapped.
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
 * Adapter over a caller-owned list; every count, item and view lookup reads that list at the
 * moment of the call.
 */
public class GridViewDocumentAdapter extends BaseAdapter {
    private LayoutInflater myInflater;
    private int lastItem;
    private MooStringManager mooString = MooStringManager.getInstance();
    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooDefine define = MooDefine.getInstance();
    private final static String TAG = "GridViewDocumentAdapter";
    ArrayList<MooBookItem> documentlist = null;
    ProgressBar downloadBar;
    Context context;
    /**
     * The same object as context, kept with its concrete type so its refresh and cancel methods
     * can be called from cell callbacks.
     */
    private LibraryActivity libraryActivity;
    /**
     * Keeps the caller's list reference rather than building its own, so the grid reflects
     * whatever that list holds when the grid next asks for views.
     */
    public GridViewDocumentAdapter(LibraryActivity context, ArrayList<MooBookItem> documentlist)
    {
        this.myInflater = LayoutInflater.from(context);
        this.documentlist = documentlist;
        this.context = context;
        this.libraryActivity = context;
    }

    public int getCount() {
        return documentlist.size();
    }

    public Object getItem(int position) {
        return documentlist.get(position);
    }

    /**
     * The position doubles as the id, so ids are stable only while the list order does not change.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * A recycled convertView still carries whatever visibility, text and colour the previous item
     * left, so every branch below must set each view it cares about. The mask is hidden first for
     * that reason, and later branches turn it back on.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewTag viewTag;
        // General ListView optimization code.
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
        // These four views are not in ViewTag, so they are looked up again on every call.
        final Button pause = (Button) convertView.findViewById(R.id.button_gridview_pause);
        final ImageView mask = (ImageView) convertView.findViewById(R.id.imageView_gridview_book_mask);
        mask.setVisibility(View.GONE);
        final MooBookItem documentAllData = documentlist.get(position);
        // dp-to-pixel conversion rounds by adding 0.5 before truncating; at density 2.0, 15 dp
        // gives 30.5, stored as 30 pixels.
        float scale = context.getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (15 * scale + 0.5f);
        int speed = (int)(100*scale + 0.5f);

        // Large and extra-large screens get bigger text, a bigger cover, progress ring, pause
        // button and tags; smaller screens keep the sizes from the layout file.
        if (isTablet(context)){
            viewTag.downloadTextView.setTextSize(22);
            viewTag.endTime.setTextSize(16);
            viewTag.readinglogText.setTextSize(16);
            viewTag.tag1.setTextSize(16);
            viewTag.tag2.setTextSize(16);
            // The params object is the view's own, so the width and height written to it below
            // land on the image; at density 2.0 the cover becomes 392 by 550 pixels.
            ViewGroup.LayoutParams layoutParams = viewTag.image.getLayoutParams();
            viewTag.image.setLayoutParams(layoutParams);
            viewTag.image.setPadding(dpAsPixels,dpAsPixels,dpAsPixels,dpAsPixels);
            mask.setLayoutParams(layoutParams);
            layoutParams.width = (int) (196 * scale + 0.5f);
            layoutParams.height = (int) (275 * scale + 0.5f);

            ViewGroup.LayoutParams progressParams = viewTag.downloadBar.getLayoutParams();
            viewTag.downloadBar.setLayoutParams(progressParams);
            progressParams.width =  (int) (180 * scale + 0.5f);
            progressParams.height = (int) (180 * scale + 0.5f);

            ViewGroup.LayoutParams pauseParams = pause.getLayoutParams();
            pause.setLayoutParams(pauseParams);
            pauseParams.width =  (int) (45 * scale + 0.5f);
            pauseParams.height = (int) (45 * scale + 0.5f);

            // Rebuilds the pause button's params as RelativeLayout params, pushed down by the
            // scaled offset and centred horizontally, replacing the size set just above with a
            // copy of it.
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(pause.getLayoutParams());
            params.setMargins(0, speed, 0, 0); //substitute parameters for left, top, right, bottom
            RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(params);
            layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
            pause.setLayoutParams(layoutParams1);

            ViewGroup.LayoutParams tag1Params = viewTag.tag1.getLayoutParams();
            viewTag.tag1.setLayoutParams(tag1Params);
            tag1Params.width =  (int) (70 * scale + 0.5f);
            tag1Params.height = (int) (35 * scale + 0.5f);

            ViewGroup.LayoutParams tag2Params = viewTag.tag2.getLayoutParams();
            viewTag.tag2.setLayoutParams(tag2Params);
            tag2Params.width =  (int) (70 * scale + 0.5f);
            tag2Params.height = (int) (35 * scale + 0.5f);

        }

        // Load CoverImage
        File imgFile = new  File(context.getFilesDir()+"/"+documentAllData.CoverFile);
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            viewTag.image.setImageBitmap(myBitmap);
        } else {
            viewTag.image.setImageResource(R.drawable.default_cover);

            // The callback gets the decoded bitmap and the book id, writes it as a JPEG at full
            // quality under the user's cover folder named by that id, then asks the activity to
            // refresh this position so the saved file is picked up on the next bind.
            mooAsyncTaskBookCover getBookCover = new mooAsyncTaskBookCover(new mooAsyncResponseBookCover() {
                @Override
                public void onTaskComplete(Bitmap result, String bookID) {
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        result.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] bitmapdata = bos.toByteArray();
                        ByteArrayInputStream bs = new ByteArrayInputStream(bitmapdata);

                        String BookCoverPath = String.format("%s/%s.jpg",currentUser.BookCoverPath,bookID);
                        File coverFile = new  File(context.getFilesDir()+"/"+BookCoverPath);
                        BookCoverPath = coverFile.getAbsolutePath();
                        OutputStream fos = new FileOutputStream(BookCoverPath);
                        try {
                            byte[] buf = new byte[1024];
                            int len;
                            // Copies the in-memory JPEG to the file in 1024-byte chunks until read
                            // returns -1 at the end of the data.
                            while ((len = bs.read(buf)) > 0)
                            {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        bs.close();
                        // The position is the one captured when this cell was bound.
                        libraryActivity.getDocumentGridViewVisibleItem(position);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
            try
            {
                // Runs on the shared thread pool so several covers can load at once; the arguments
                // are the cover URL and the book id the callback receives back.
                getBookCover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,documentAllData.BookCoverURL,documentAllData.BookID);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                // A rejected task is only logged, and only when debugging is enabled; the default
                // cover stays in place.
                if(define.DEBUG)Log.e(TAG, "AsyncTask Pool Full");
            }
        }
        final ImageView cloud = (ImageView) convertView.findViewById(R.id.imageView_gridview_cloud);
        final ImageView binb = (ImageView) convertView.findViewById(R.id.imageView_gridview_binb);

        Math.round(documentAllData.PROGRESS);
        // A download progress of 0 is shown as 10% so the ring is never empty once visible; any
        // other value is shown as it is.
        if (documentAllData.DownloadProgress == 0){
            viewTag.downloadBar.setProgress(10);
            viewTag.downloadTextView.setText(Integer.toString(10) + "%");
        }else{
            viewTag.downloadBar.setProgress(documentAllData.DownloadProgress);
            viewTag.downloadTextView.setText(Integer.toString(documentAllData.DownloadProgress) + "%");
        }

        cloud.setVisibility(View.VISIBLE);
        binb.setVisibility(View.INVISIBLE);

        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                libraryActivity.cancelDownloadingEpubByTouch(documentAllData, position);
            }
        });

        pause.setVisibility(View.INVISIBLE);
        // The overlay, pause button and download ring appear only while the item is downloading,
        // and all are hidden again otherwise so a recycled cell does not keep them.
        if (documentAllData.isDownloading){
            mask.setVisibility(View.VISIBLE);
            pause.setVisibility(View.VISIBLE);
            viewTag.downloadBar.setVisibility(View.VISIBLE);
            viewTag.downloadTextView.setVisibility(View.VISIBLE);
        }else{
            mask.setVisibility(View.GONE);
            pause.setVisibility(View.INVISIBLE);
            viewTag.downloadBar.setVisibility(View.INVISIBLE);
            viewTag.downloadTextView.setVisibility(View.INVISIBLE);
        }

        String epubPath = context.getFilesDir()+"/"+documentAllData.EpubFile;
        File epubFile = new File(epubPath);
        String iBookPath = context.getFilesDir()+"/"+documentAllData.BookFile;
        new File(iBookPath);
        // A local EPUB file hides the cloud icon and removes the pause button, overriding the
        // download state above.
        if(epubFile.exists())
        {
            cloud.setVisibility(View.INVISIBLE);
            pause.setVisibility(View.GONE);
        }
        String text = "閱讀進度";
        float test = (float)(documentAllData.READING_PROGRESS);
        // READING_PROGRESS is a fraction; 0.456 becomes 45.6, rounds to 46 and displays as "46%"
        // with the bar at 46.
        int readingLog = Math.round(test*100);
        String report = Integer.toString(readingLog) + "%";
        viewTag.readinglogText.setText(text + " "+report);
        viewTag.readinglog.setProgress(readingLog);

        // With an empty title the end-time text is not set here and keeps whatever the view held
        // before.
        if(!documentAllData.BookTitle.equals(""))
             viewTag.endTime.setText(documentAllData.BookTitle);

        if(documentAllData.STATE != null)
        {
            // A finished state forces the label and bar to 100 whatever the stored fraction says.
            if(documentAllData.STATE.equals("finished"))
            {
                viewTag.readinglogText.setText(text+" 100%");
                viewTag.readinglog.setProgress(100);
            }
        }

        // Only items with this flag get the tag badges and the status-dependent expiry handling;
        // the two boolean flags pick one of four badge layouts, with the second badge used only
        // when both apply.
        if (documentAllData.isForeverBook){
            if (documentAllData.NEW_ARRIVE && documentAllData.POPULAR){
                viewTag.tag1.setVisibility(View.VISIBLE);
                viewTag.tag2.setVisibility(View.VISIBLE);
                viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
                viewTag.tag1.setText("新上架");
                viewTag.tag2.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
                viewTag.tag2.setText("熱門書");
            }else if (documentAllData.NEW_ARRIVE && !documentAllData.POPULAR){
                viewTag.tag1.setVisibility(View.VISIBLE);
                viewTag.tag2.setVisibility(View.INVISIBLE);
                viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
                viewTag.tag1.setText("新上架");
            }else if (!documentAllData.NEW_ARRIVE && documentAllData.POPULAR){
                viewTag.tag1.setVisibility(View.VISIBLE);
                viewTag.tag2.setVisibility(View.INVISIBLE);
                viewTag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
                viewTag.tag1.setText("熱門書");
            }else{
                viewTag.tag1.setVisibility(View.INVISIBLE);
                viewTag.tag2.setVisibility(View.INVISIBLE);
            }

            // Status 0 hides the end-time line and both icons; values other than 0, 1 and 2 change
            // nothing here.
            if (documentAllData.FOREVER_BOOK_STATUS == 0){
                viewTag.endTime.setVisibility(View.GONE);
                cloud.setVisibility(View.INVISIBLE);
                binb.setVisibility(View.INVISIBLE);
            }else if (documentAllData.FOREVER_BOOK_STATUS == 1){
                // END_TIME is compared with the literal text "null", not with a null reference.
                if (documentAllData.END_TIME.equals("null")){
                    viewTag.endTime.setVisibility(View.INVISIBLE);
                }else{
                    if (documentAllData.isGoingToExpire){
                        viewTag.endTime.setVisibility(View.VISIBLE);
                        // Takes the first ten characters of END_TIME, so the value must have at
                        // least ten characters or this throws.
                        String time = documentAllData.END_TIME.substring(0, 10);
                        viewTag.endTime.setText("到期日期：" + time);
                        viewTag.endTime.setTextColor(context.getResources().getColor(R.color.red_private));
                    }else{
                        viewTag.endTime.setVisibility(View.INVISIBLE);
                        viewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));
                    }
                }
            }else if (documentAllData.FOREVER_BOOK_STATUS == 2){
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
        }else{
            // Items without the flag hide both badges and always show the end-time line in grey,
            // holding the title set above.
            viewTag.tag1.setVisibility(View.GONE);
            viewTag.tag2.setVisibility(View.GONE);
            viewTag.endTime.setVisibility(View.VISIBLE);
            viewTag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));

        }
        return convertView;

    }

    /**
     * The masked screen-size value is compared as a number, so both large and extra-large layouts
     * count as tablets.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Holds the child views found once per inflated cell and is stored as that view's tag for
     * reuse.
     */
    public class ViewTag {
        ImageView image;
        TextView downloadTextView;
        TextView readinglogText;
        ProgressBar readinglog;
        TextView tag1,tag2;
        TextView endTime;
        ProgressBar downloadBar;

        /**
         * The argument order differs from the field order: the two progress bars come last.
         */
        public ViewTag(ImageView image, TextView downloadTextView, TextView readinglogText, TextView tag1, TextView tag2, TextView endTime, ProgressBar readinglog, ProgressBar downloadBar) {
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

}
