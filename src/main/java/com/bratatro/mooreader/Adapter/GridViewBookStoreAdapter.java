/*
 * Binds the cells of a store grid from a list of MooBookItem. Each cell shows the book's in-memory
 * cover bitmap, or a default image, plus a download bar while isDownloading is set. Cells are
 * recycled through a ViewTag holder stored as the view's tag, so every bind sets the cover and the
 * overlay visibility again. Button A puts the adapter's list into the MooTempBook singleton. The
 * fragment click callback given to the constructor is kept in mActivityCallback.
 */
package com.bratatro.mooreader.Adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Classes.MooTempBook;
import com.bratatro.mooreader.Fragment.HomePageFragment;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.R;

import java.util.ArrayList;

public class GridViewBookStoreAdapter extends BaseAdapter {

    /**
     * Held by reference, so the caller's later changes to the list show up on the next redraw.
     */
    ArrayList<MooBookItem> list = null;
    private LayoutInflater myInflater;
    private int lastItem;
    Context context;
    ProgressBar downloadBar;
    private static final String TAG = "MainActivity";
    private MooUserManager currentUser = MooUserManager.getInstance();

    HomePageFragment.OnFragmentBookClickListener mActivityCallback;


    public GridViewBookStoreAdapter(Context context,
                                    ArrayList<MooBookItem> list,
                                    final HomePageFragment.OnFragmentBookClickListener mActivityCallBack) {
        myInflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
        this.mActivityCallback = mActivityCallBack;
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
        // The five child views are looked up only when a cell is inflated. Recycled cells reuse
        // the holder from their tag.
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.gridview_book_store, null);
            viewTag = new ViewTag(
                    (ImageView) convertView.findViewById(R.id.imageView_store_gridview_book),
                    (TextView) convertView.findViewById(R.id.textView_store_gridview_progress),
                    (ProgressBar) convertView.findViewById(R.id.progressBar_store_gridview_downloadbook),
                    (Button)convertView.findViewById(R.id.button_store_a),
                    (Button)convertView.findViewById(R.id.button_store_b)
            );

            convertView.setTag(viewTag);
        } else {
            viewTag = (ViewTag) convertView.getTag();
        }

        final float scale = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding. At density 2.0, 155dp gives (int)(310 + 0.5) = 310
        // px.
        int dpValue_155 = (int) (155 * scale + 0.5f);
        int dpValue_195 = (int) (195 * scale + 0.5f);

        if (isTablet(context)){
        }

        final MooBookItem currentBook = list.get(position);
        // Covers come only from the bitmap already held on the item. Nothing is read from disk or
        // downloaded here, so a null bitmap shows the default cover.
        if(currentBook.BookCoverBitmap != null){
            viewTag.image.setImageBitmap(currentBook.BookCoverBitmap);
        }else{
            viewTag.image.setImageResource(R.drawable.default_cover);
        }



        // Visibility is set in both branches because a recycled cell keeps the previous book's
        // overlay state.
        if(list.get(position).isDownloading){
            viewTag.downloadBar.setVisibility(View.VISIBLE);
            viewTag.downloadTextView.setVisibility(View.VISIBLE);
        }else{
            viewTag.downloadBar.setVisibility(View.INVISIBLE);
            viewTag.downloadTextView.setVisibility(View.INVISIBLE);
        }

        MooDefine define = MooDefine.getInstance();

        // Stores a reference to the whole adapter list in the shared MooTempBook instance, not
        // just this position's book.
        viewTag.mButtonA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MooTempBook tempBook = MooTempBook.getInstance();
                tempBook.tempBookItemList = list;
            }
        });

        viewTag.mButtonB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        return convertView;
    }

    /**
     * Holds the cover, percentage text, download bar and the two buttons found once per inflated
     * cell.
     */
    public class ViewTag {
        ImageView image;
        TextView downloadTextView;
        ProgressBar downloadBar;
        Button mButtonA;
        Button mButtonB;
        public ViewTag(
                ImageView image,
                TextView downloadTextView,
                ProgressBar downloadBar,
                Button mButtonA,
                Button mButtonB
        ) {
            this.image = image;
            this.downloadTextView = downloadTextView;
            this.downloadBar = downloadBar;
            this.mButtonA = mButtonA;
            this.mButtonB = mButtonB;
        }
    }

    /**
     * Large and xlarge screens both count as tablets, because the masked size class is compared
     * with >= LARGE.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
