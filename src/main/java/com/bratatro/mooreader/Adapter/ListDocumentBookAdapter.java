/*
 * Binds a list of MooBookItem records to book rows in a ListView owned by a LibraryActivity.
 * getView reuses the row's cached ViewTag holder and shows a locally stored cover, or a default
 * image while an AsyncTask fetches the cover. It then fills in the title, author, reading
 * progress, download state, file size and the tag and expiry badges from the item's fields. When a
 * fetched cover has been written to app storage, the adapter asks the activity to refresh the row
 * at the captured position. The pause button likewise hands the item and its position back to the
 * activity.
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

/**
 * Reads the list passed to its constructor by reference, so changes the activity makes to that
 * list show once the ListView is told to redraw.
 */
public class ListDocumentBookAdapter extends BaseAdapter {
    private static final String TAG = "ListDocumentBookAdapter";
    private Context context;
    private LayoutInflater myInflater;
    private MooStringManager mooString;
    private LibraryActivity libraryActivity;

    private MooUserManager currentUser = MooUserManager.getInstance();
    private MooDefine define = MooDefine.getInstance();

    /**
     * getCount, getItem and getView all index straight into this list, so positions here are the
     * ListView's positions.
     */
    private ArrayList<MooBookItem> documentAllData = null;

    /**
     * The activity serves two roles: it is the Context for inflation and resources, and it is the
     * target of the cover-refresh and download-cancel callbacks. mooString is initialised here
     * with that context before getView uses it for the author label.
     */
    public ListDocumentBookAdapter(LibraryActivity context, ArrayList<MooBookItem> documentAllData) {
        myInflater = LayoutInflater.from(context);
        this.documentAllData = documentAllData;
        this.context = context;

        mooString = MooStringManager.getInstance();
        mooString.initMoo(context);
        this.libraryActivity = context;

    }


    /**
     * Holds the views found once when a row is inflated, so a recycled row skips those
     * findViewById calls. The constructor's parameter order differs from the field order, so
     * getView must pass the views in the constructor's order.
     */
    public class ViewTag {
        ImageView image;
        TextView title;
        TextView author;
        TextView reading;
        TextView tag1;
        TextView tag2;
        TextView endTime;
        TextView fileSize;
        TextView downloadTextView;
        ProgressBar readinglog;
        ProgressBar downloadBar;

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

    public int getCount() {
        return documentAllData.size();
    }

    public Object getItem(int position) {
        return documentAllData.get(position);
    }

    /**
     * Ids are plain positions, so an item's id changes whenever items are inserted or removed
     * before it.
     */
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View inflatedView, ViewGroup parent) {

        ViewTag viewtag;
        // A null inflatedView means there is no recycled row. A fresh row is inflated and its
        // holder is attached as the tag. Otherwise the tag stored on that earlier pass is reused.
        if (inflatedView == null) {
            inflatedView = myInflater.inflate(R.layout.listview_book, null);
            viewtag = new ViewTag((ImageView) inflatedView.findViewById(R.id.imageView_listview_book), (TextView) inflatedView.findViewById(R.id.textView_listView_title), (TextView) inflatedView.findViewById(R.id.textView_listView_author), (TextView) inflatedView.findViewById(R.id.textView_listView_reading), (TextView) inflatedView.findViewById(R.id.textView_listview_progress), (TextView) inflatedView.findViewById(R.id.textView_listView_filesize), (TextView) inflatedView.findViewById(R.id.textView_listView_tag1), (TextView) inflatedView.findViewById(R.id.textView_listView_tag2), (TextView) inflatedView.findViewById(R.id.textView_listView_end_time), (ProgressBar) inflatedView.findViewById(R.id.progressBar_listview_readinglog), (ProgressBar) inflatedView.findViewById(R.id.progressBar_listview_downloadbook));
            inflatedView.setTag(viewtag);
        } else {
            viewtag = (ViewTag) inflatedView.getTag();
        }

        // These two icons are not held in ViewTag, so they are looked up on every bind.
        ImageView imageViewCloud = (ImageView) inflatedView.findViewById(R.id.imageView_listview_cloud);
        ImageView imageviewBinb = (ImageView) inflatedView.findViewById(R.id.imageView_listview_binb);

        float density = context.getResources().getDisplayMetrics().density;

        final MooBookItem documemtAll = documentAllData.get(position);

        Typeface fontIcon = Typeface.createFromAsset(context.getAssets(), "fonts/bratatro-rs3.ttf");

        // CoverFile is a path relative to the app's private files directory.
        File imgFile = new File(context.getFilesDir() + "/" + documemtAll.CoverFile);
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            viewtag.image.setImageBitmap(myBitmap);
        } else {
            // The default image is set first so a recycled row does not keep the previous book's
            // cover while the download runs.
            viewtag.image.setImageResource(R.drawable.default_cover);

            final mooAsyncTaskBookCover getBookCover = new mooAsyncTaskBookCover(new mooAsyncResponseBookCover() {

                // Re-encodes the fetched bitmap as JPEG at quality 100 and copies it in 1 KB
                // chunks to filesDir/BookCoverPath/bookID.jpg. It then asks the activity to redraw
                // the row at the position captured when this bind ran.
                @Override
                public void onTaskComplete(Bitmap result, String bookID) {

                    // Save the downloaded cover as JPEG, then refresh the visible row
                    try {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        result.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] bitmapdata = bos.toByteArray();
                        ByteArrayInputStream bis_cover = new ByteArrayInputStream(bitmapdata);
                        String BookCoverPath = String.format("%s/%s.jpg", currentUser.BookCoverPath, bookID);
                        String cache_path = context.getFilesDir() + "/" + BookCoverPath;
                        OutputStream outputStream_cover = null;
                        outputStream_cover = new FileOutputStream(cache_path);
                        try {
                            byte[] fileReader_cover = new byte[1024];
                            int read_cover = 0;
                            while ((read_cover = bis_cover.read(fileReader_cover)) > 0) {
                                outputStream_cover.write(fileReader_cover, 0, read_cover);
                            }
                            outputStream_cover.flush();
                        } finally {
                            outputStream_cover.close();
                        }
                        bis_cover.close();
                        libraryActivity.getDocumentListVisibleItem(position);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });

            // THREAD_POOL_EXECUTOR lets several covers load in parallel. If the executor rejects
            // the task, the exception is caught and logged only in debug builds, and the row keeps
            // the default cover until a later bind finds the file still missing and tries again.
            try {
                getBookCover.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, documemtAll.BookCoverURL, documemtAll.BookID);
            } catch (Exception e) {
                if (define.DEBUG) Log.e(TAG, "AsyncTask Pool Full");
            }
        }

        // 其他文字資訊
        viewtag.title.setText(documemtAll.BookTitle);

        // A null author is replaced with an empty string on the item itself, so the label shows
        // only the localized prefix.
        if (documemtAll.BookAuthor == null) {
            documemtAll.BookAuthor = "";
        }

        viewtag.author.setText(mooString.str(R.string.LIBRARY_LIST_AUTHOR_NAME) + documemtAll.BookAuthor);
        String strFormat = "閱讀進度";
        double readingPercentage = documemtAll.READING_PROGRESS;
        // READING_PROGRESS is treated as a fraction. For example, 0.456 gives round(45.6) = 46, so
        // the text reads 46% and the bar is set to 46.
        long rat = Math.round(readingPercentage * 100);
        String pogtricken = Long.toString(rat);
        pogtricken = pogtricken + "%";
        viewtag.reading.setText(strFormat + " " + pogtricken);
        viewtag.readinglog.setProgress((int) rat);

        // A finished state overrides the computed value with 100%, whatever READING_PROGRESS
        // holds.
        if (documemtAll.STATE != null) {
            if (documemtAll.STATE.equals("finished")) {
                viewtag.reading.setText(strFormat + " 100%");
                viewtag.readinglog.setProgress(100);
            }
        }

        // Download Part
        ImageView imageViewDownloadMask = (ImageView) inflatedView.findViewById(R.id.imageView_listview_download_mask);
        // The mask is hidden first and then set again in the isDownloading branch below, so a
        // recycled row starts from a known state.
        imageViewDownloadMask.setVisibility(View.GONE);
        Button mButtonPause = (Button) inflatedView.findViewById(R.id.button_listview_pause);
        // The listener is reattached on every bind so that a recycled row's button cancels the
        // current item at the current position.
        mButtonPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                libraryActivity.cancelDownloadingDocumentEpubByTouch(documemtAll, position);
            }
        });
        // The else branch leaves downloadTextView's visibility alone. That text is hidden further
        // down only when the epub file exists.
        if (documemtAll.isDownloading) {
            imageViewDownloadMask.setVisibility(View.VISIBLE);
            mButtonPause.setVisibility(View.VISIBLE);
            viewtag.downloadBar.setVisibility(View.VISIBLE);
            viewtag.downloadTextView.setVisibility(View.VISIBLE);
        } else {
            imageViewDownloadMask.setVisibility(View.GONE);
            mButtonPause.setVisibility(View.INVISIBLE);
            viewtag.downloadBar.setVisibility(View.INVISIBLE);
        }

        // The percentage text is set on every bind. For example, a DownloadProgress of 37 shows as
        // 37%.
        viewtag.downloadTextView.setText("" + Integer.toString(documemtAll.DownloadProgress) + "%");

        // File size process
        Double rawSize = documemtAll.FileSize;
        imageViewCloud.setVisibility(View.VISIBLE);
        imageviewBinb.setVisibility(View.GONE);

        // Units step by 1000 and show one decimal. For example, 2,500,000 becomes 2500 KB and then
        // 2.5 MB, shown as 2.5 MB. A size of 999 stays at 999.0 B.
        Double showSize = 0.0;
        String dataUnit = " B";
        if (rawSize >= 1000) {
            showSize = rawSize / 1000;
            dataUnit = " KB";

            if (showSize >= 1000) {
                showSize = showSize / 1000;
                dataUnit = " MB";
            }
        } else {
            showSize = rawSize;
        }
        String strFormatFileSize = "%.1f";

        viewtag.fileSize.setText("書籍大小：" + String.format(strFormatFileSize, showSize) + dataUnit);
        // Hide the cloud icon once the epub is stored locally
        String documentEpubPath = context.getFilesDir() + "/" + documemtAll.EpubFile;
        File epubFile = new File(documentEpubPath);
        String documentBookPath = context.getFilesDir() + "/" + documemtAll.BookFile;
        File bookFile = new File(documentBookPath);
        // A locally stored epub hides the cloud icon and the download percentage. The status
        // branches below may change the cloud icon again.
        if (epubFile.exists()) {
            imageViewCloud.setVisibility(View.GONE);
            viewtag.downloadTextView.setVisibility(View.INVISIBLE);
        }

        ImageView imageMask;
        imageMask = (ImageView) inflatedView.findViewById(R.id.imageView_listview_book_mask);
        // The cover mask starts hidden and is shown only for an expired forever-book, which is
        // status 2.
        imageMask.setVisibility(View.GONE);

        // Tag Process
        if (documemtAll.isForeverBook) {
            if (documemtAll.NEW_ARRIVE && documemtAll.POPULAR) {
                viewtag.tag1.setVisibility(View.VISIBLE);
                viewtag.tag2.setVisibility(View.VISIBLE);

                viewtag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
                viewtag.tag1.setText("新上架");
                viewtag.tag2.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
                viewtag.tag2.setText("熱門書");
            } else if (documemtAll.NEW_ARRIVE && !documemtAll.POPULAR) {
                viewtag.tag1.setVisibility(View.VISIBLE);
                viewtag.tag2.setVisibility(View.INVISIBLE);

                viewtag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_blue));
                viewtag.tag1.setText("新上架");
            } else if (!documemtAll.NEW_ARRIVE && documemtAll.POPULAR) {
                viewtag.tag1.setVisibility(View.VISIBLE);
                viewtag.tag2.setVisibility(View.INVISIBLE);
                viewtag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_red));
                viewtag.tag1.setText("熱門書");
            } else {
                viewtag.tag1.setVisibility(View.INVISIBLE);
                viewtag.tag2.setVisibility(View.INVISIBLE);
            }

            //Tag Endtime Time Process
            if (documemtAll.FOREVER_BOOK_STATUS == 0) {
                viewtag.endTime.setVisibility(View.INVISIBLE);
                imageViewCloud.setVisibility(View.INVISIBLE);
                imageviewBinb.setVisibility(View.INVISIBLE);
            } else if (documemtAll.FOREVER_BOOK_STATUS == 1) {
                // END_TIME holding the literal text "null" means the book has no due date, so
                // nothing is shown.
                if (documemtAll.END_TIME.equals("null")) {    //書如果沒有到期日

                    viewtag.endTime.setVisibility(View.INVISIBLE);
                } else {
                    if (documemtAll.isGoingToExpire) {    //快到期日則highlight

                        viewtag.endTime.setVisibility(View.VISIBLE);
                        // Only the first ten characters of END_TIME are shown, and only when the
                        // item is flagged as about to expire, in red text.
                        String textEndTime = documemtAll.END_TIME.substring(0, 10);
                        viewtag.endTime.setText("到期日期：" + textEndTime);
                        viewtag.endTime.setTextColor(context.getResources().getColor(R.color.red_private));
                    } else {

                        viewtag.endTime.setVisibility(View.INVISIBLE);
                        viewtag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));
                    }
                }
            } else if (documemtAll.FOREVER_BOOK_STATUS == 2) {    //已到期搭配特別顯示

                // Status 2 replaces whatever tags were set above with a single dark tag, shows the
                // cover mask and a purchase message, and hides both icons.
                viewtag.endTime.setVisibility(View.VISIBLE);
                viewtag.endTime.setText("可至Readmoo網站購買此書");
                viewtag.endTime.setTextColor(context.getResources().getColor(R.color.gray_7E7E7E));
                imageMask.setVisibility(View.VISIBLE);
                imageViewCloud.setVisibility(View.INVISIBLE);
                imageviewBinb.setVisibility(View.INVISIBLE);

                viewtag.tag1.setVisibility(View.VISIBLE);
                viewtag.tag2.setVisibility(View.INVISIBLE);
                viewtag.tag1.setBackground(context.getResources().getDrawable(R.drawable.tag_dark));
                viewtag.tag1.setText("已到期");
            }
            //Tag Process End
        }
        else {
            // Books that are not forever-books use GONE instead of INVISIBLE, so the tag and
            // end-time views take up no space in the row.
            viewtag.tag1.setVisibility(View.GONE);
            viewtag.tag2.setVisibility(View.GONE);
            viewtag.endTime.setVisibility(View.GONE);
        }

        return inflatedView;
    }

    public static boolean isTablet(Context context) {
        // Masks out the screen-size bits and compares them with the LARGE size class, so both
        // large and xlarge screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
