/*
 * Pages a looping banner carousel in a ViewPager and supplies tab-strip icons through
 * PagerSlidingTabStrip.IconTitleProvider. There is one more page than banners: position 0 shows
 * the last banner and positions past the end wrap back to banner 1. Each page is an ImageView
 * decoded at a reduced sample size from a file in the app's files directory. Tapping a page asks
 * for confirmation before opening the banner's LINK in a browser, and destroyItem recycles the
 * page's bitmap when the pager drops it.
 */
package com.bratatro.mooreader.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.astuetz.PagerSlidingTabStrip;
import com.bratatro.mooreader.Classes.MooBanner;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

import java.io.File;
import java.util.ArrayList;

public class PagerBannerAdapter extends PagerAdapter implements PagerSlidingTabStrip.IconTitleProvider {
	protected static final String TAG = "MainActivity";
    private MooStringManager mooString = MooStringManager.getInstance();
	/**
	 * Reassigned by every instantiateItem, so it only refers to the most recent page built;
	 * destroyItem works on the page object passed in instead.
	 */
	private ImageView imageView;
	private MooSystemManager syatemManager = MooSystemManager.getInstance();
	private final int[] ICONS = {
        R.drawable.icon_selector_transparent,
        R.drawable.icon_selector_banner,
        R.drawable.icon_selector_banner,
        R.drawable.icon_selector_banner,
        R.drawable.icon_selector_banner,
        R.drawable.icon_selector_banner,
        R.drawable.icon_selector_banner,
        R.drawable.icon_selector_banner,
        R.drawable.icon_selector_banner,
    };

    private ArrayList<Integer> iconList = new ArrayList<Integer>();
    private ArrayList<MooBanner> bannerList;
	private Activity context;

    public PagerBannerAdapter(Activity context, ArrayList<MooBanner> bannerList) {
		this.context = context;
        this.bannerList = bannerList;
        int listSize = bannerList.size();
        // Index 0 gets the transparent icon and every later index the banner icon, e.g. three
        // banners give transparent, banner, banner.
        for (int index = 0 ; index < listSize ; index++ ) {
          //無限輪播 第一個圖示為透明
          switch (index) {
              case 0:
                  iconList.add(R.drawable.icon_selector_transparent);
                  break;
              default:
                  iconList.add(R.drawable.icon_selector_banner);
                  break;
          }

        }
	}
	
	@Override
    public Object instantiateItem(ViewGroup container, final int position) {
        float scale = context.getResources().getDisplayMetrics().density;
        int maxImageWidth = syatemManager.getScreenWidth();
        int imageWidth = 0;
        if(syatemManager.isTablet()) {
            imageWidth = 585;
        } else {
            imageWidth = 360;
        }
        if(imageWidth > 585) {
            imageWidth = 585;
        }
        // Target height is 70% of the width plus 30, capped at 400: a phone width of 360 gives 252
        // + 30 = 282, while a tablet width of 585 gives 409 + 30 = 439, cut to 400.
        int imageHeight = (int) (imageWidth * 0.7) + 30;
        if(imageHeight > 400) {
            imageHeight = 400;
        }

        int clickPosition = 0;
        //無限輪播 用來作其他動作
        if (position == 0) {
            clickPosition = iconList.size() - 1;
        } else {
            clickPosition = position % iconList.size();
            if(clickPosition == 0) {
                clickPosition = 1;
            }
        }
        final int bannerPosition = clickPosition;
        //實體化banner物件
        MooBanner currentBanner = bannerList.get(clickPosition);

        imageView = new ImageView(context);

        File userImage = new File(context.getFilesDir(), currentBanner.IMAGE_PATH);
        if(userImage.exists()) {
            //NOTE 避免 Out of memory error
            //option是圖片的option物件
            BitmapFactory.Options options = new BitmapFactory.Options();

            //第一次先把圖的外在數值讀取進去, 讓bitmap是null 但是參數有填進去
            options.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, this decode returns no bitmap but fills outWidth and
            // outHeight, which calculateInSampleSize reads.
            Bitmap bitmap = BitmapFactory.decodeFile(userImage.getAbsolutePath(), options);

            //在進行壓縮圖
            options.inSampleSize = calculateInSampleSize(options, imageWidth, imageHeight);

            //第二次在來decode圖片
            options.inJustDecodeBounds = false;
            Bitmap resampleBitmap = BitmapFactory.decodeFile(userImage.getAbsolutePath(), options);

            imageView.setImageBitmap(resampleBitmap);

            //clickPositon 點擊banner要動的
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MooBanner banner = bannerList.get(bannerPosition);
                    browserAlert(banner.LINK);
                }
            });
        } else {
            // A missing image file gets the gray background and no click listener, so that page
            // does nothing when tapped.
            imageView.setImageResource(R.drawable.background_gray);
        }

        // The ImageView itself is returned as the page key, which isViewFromObject compares by
        // identity.
        container.addView(imageView, 0);
        return imageView;
    }
    //NOTE 避免 Out of memory error
    //計算圖片壓縮的取樣倍率
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 取得圖片長寬
        final int height = options.outHeight;
        final int width = options.outWidth;
        // Example: a 2000×1400 image with a 360×282 target gives halves 1000 and 700; the loop
        // doubles 1→2→4 and stops when 700/4 = 175 is no longer above 282, returning 4 for a
        // 500×350 decode. An image already within the target returns 1.
        int inSampleSize = 1;
        //壓縮到要的大小
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Shows a dialog that can't be dismissed by back press, warning that an external link is about
     * to open; only the OK button starts an ACTION_VIEW intent for the link, and Cancel just
     * closes the dialog.
     */
    private void browserAlert(final String link) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage("您即將連到外部連結，繼續前往？");
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);
        dialog.setPositiveButton(mooString.str(R.string.DIALOG_OK_BUTTON), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                context.startActivity(browserIntent);
            }
        });
        dialog.setNegativeButton(mooString.str(R.string.DIALOG_CANCEL_BUTTON), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog.show();
    }


	@Override
	public int getPageIconResId(int position) {
        // The extra last page has no iconList entry of its own, so it gets the transparent icon
        // instead of indexing past the list.
        if(position == iconList.size()) {
            return R.drawable.icon_selector_transparent;
        } else {
            return iconList.get(position);
        }
	}


	@Override
	public int getCount() {
		// One page beyond the banner count, for the wrap-around page.
		return iconList.size() + 1;
	}


	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		//釋放圖片記憶體
		ImageView imageView = (ImageView) view;
		Drawable drawable = imageView.getDrawable();
		// Only bitmap-backed drawables are recycled before the view is removed; System.gc() is
		// only a hint to collect.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			Bitmap bitmap = bitmapDrawable.getBitmap();
			bitmap.recycle();
			System.gc();
		}
		
		container.removeView((View) view);
	}


	@Override
	public boolean isViewFromObject(View v, Object o) {
		return v == o;
	}

}
