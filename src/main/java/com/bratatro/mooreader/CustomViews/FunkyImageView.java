/*
 * An ImageView that fills itself from the shared FunkyCache, keyed by local file path. A cache hit
 * is set at once; a miss either decodes the file on a new thread or downloads through
 * ImageDownloadTask, stores the bitmap under the local path and then sets it. Every setImageBitmap
 * call, from any of these paths, schedules a half-second fade-in. onDraw swallows drawing
 * exceptions so a bad bitmap skips a frame instead of crashing.
 */
package com.bratatro.mooreader.CustomViews;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.bratatro.mooreader.AsyncDelegate.ImageTaskResponse;
import com.bratatro.mooreader.AsyncTasks.ImageDownloadTask;
import com.bratatro.mooreader.Managers.FunkyCache;
import com.bratatro.mooreader.R;

public class FunkyImageView extends ImageView {

    /**
     * Kept so loadImage can cast it to Activity for runOnUiThread; the view therefore has to be
     * created with an Activity context, or that cast throws.
     */
    private Context context;
    /**
     * One cache instance shared by all views, so a bitmap loaded by one view is reused by others
     * with the same path.
     */
    FunkyCache cache = FunkyCache.getInstance();

    public FunkyImageView(Context context) {
        super(context);
        this.context = context;
    }

    public FunkyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public FunkyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // An exception thrown while drawing, such as one from a recycled bitmap, is printed and
        // that frame is left undrawn.
        try
        {
            super.onDraw(canvas);
        }catch (Exception e)
        {
            System.out.println("MyImageView  -> onDraw() Canvas: trying to use a recycled bitmap");
        };
    }

    public void loadImage(final String path) {

        // A null lookup, whether the path is absent or cached as null, sends the load down the
        // decode path.
        if(cache.get(path) != null)
        {
            setImageBitmap(cache.get(path));
        }
        else
        {
            // Nothing links the thread to the path this view currently wants, so when loads
            // overlap, whichever finishes last sets the image.
            new Thread()
            {
                @Override
                public void run()
                {
                    super.run();
                    // decodeFile returns null for a missing or undecodable file, and that null is
                    // then passed to the cache and to setImageBitmap.
                    final Bitmap bitmap = BitmapFactory.decodeFile(path);

                    cache.put(path,bitmap);

                    ((Activity)context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setImageBitmap(bitmap);
                        }
                    });
                }
            }.start();
        }
    }

    public void loadImageFromUrl(final String Url,final String localPath)
    {
        // A null Url does nothing, leaving the current image in place.
        if(Url != null) {
            ImageDownloadTask imageDownloadTask = new ImageDownloadTask(new ImageTaskResponse() {
                @Override
                public void onTaskComplete(int position, Bitmap bitmap) {

                    if(bitmap != null)
                    {
                        // Cached under localPath rather than Url, so a later loadImage(localPath)
                        // hits the cache.
                        cache.put(localPath,bitmap);
                        setImageBitmap(bitmap);
                    } else {
                        // A failed download shows the default cover.
                        setImageResource(R.drawable.default_cover2);
                    }
                }
            });

            try
            {
                // THREAD_POOL_EXECUTOR lets downloads run in parallel instead of in AsyncTask's
                // serial queue; a rejected start is swallowed and the image stays unchanged.
                imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Url, localPath);
            }catch (Exception e){}
        }
    }

    /**
     * Same flow as the two-argument version, but a failed download shows the caller's placeholder
     * resource.
     */
    public void loadImageFromUrl(final String Url, final String localPath, final int placeHolder)
    {
        if(Url != null) {
            ImageDownloadTask imageDownloadTask = new ImageDownloadTask(new ImageTaskResponse() {
                @Override
                public void onTaskComplete(int position, Bitmap bitmap) {

                    if(bitmap != null)
                    {
                        cache.put(localPath,bitmap);
                        setImageBitmap(bitmap);
                    }else{
                        setImageResource(placeHolder);
                    }
                }
            });

            try
            {
                imageDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Url, localPath);
            }catch (Exception e){}
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        // Runs on every bitmap set, cache hits included, so each image fades in.
        startAnimation();
    }

    private void startAnimation() {

        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        // Fades from transparent to opaque over 500 ms.
        anim.setDuration(500);

        // setAnimation schedules the animation for the next time the view is drawn rather than
        // starting it immediately.
        this.setAnimation(anim);
    }
}
