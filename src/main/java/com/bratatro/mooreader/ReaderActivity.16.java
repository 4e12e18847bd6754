package com.bratatro.mooreader;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.bratatro.mooreader.AsyncDelegate.mooAsyncResponsePostFeedback;
import com.bratatro.mooreader.AsyncTasks.mooAsyncTaskPostFeedback;
import com.bratatro.mooreader.Classes.MooBookItem;
import com.bratatro.mooreader.Classes.MooHighLights;
import com.bratatro.mooreader.Classes.MooSharedPreferences;
import com.bratatro.mooreader.Classes.BratatroApi;
import com.bratatro.mooreader.Fragment.AppTipsFragment;
import com.bratatro.mooreader.Fragment.TipsContentFragment;
import com.bratatro.mooreader.Managers.MooReaderManager;
import com.bratatro.mooreader.Managers.MooStringManager;
import com.bratatro.mooreader.Managers.MooUserManager;
import com.bratatro.mooreader.Utils.ToastUtils;
import com.bratatro.mooreader.widget.CircleImageView;
import java.net.HttpURLConnection;
import org.json.JSONObject;

/**
 * Reader screen that draws pages in WebViews and holds the scribble pen settings (color,
 * transparency, thickness). It also implements the listeners for the two tips fragments.
 */
public class ReaderActivity extends AppCompatActivity
        implements AppTipsFragment.OnFragmentInteractionListener, TipsContentFragment.OnFragmentInteractionListener {
    private Context context = this;
    private MooStringManager mooString = MooStringManager.getInstance();
    private MooReaderManager readerManager = MooReaderManager.getInstance();
    private float d = 0.0f;
    private Boolean needPostMisprint = false;

    /**
     * These hold the last persisted cursor color. setSharedPreferences refreshes them after each
     * save. The transparency and thickness dialogs reuse R, G and B when they only change the
     * alpha.
     */
    private int Scribble_R;
    private int Scribble_G;
    private int Scribble_B;
    private Double Scribble_A;

    private View currentViewPage;
    /**
     * Layout params of the state button and the preview circle, cached so changeScribbleSize can
     * resize both views in place.
     */
    ViewGroup.LayoutParams iv_params_b;
    ViewGroup.LayoutParams iv_params_c;
    CircleImageView mCircleImageView;
    ImageView mStateButton;
    ImageView selectGreen;
    ImageView selectPurple;
    ImageView selectRed;
    ImageView selectYellow;

    private EditText mEditTextFeedContent;
    private EditText mEditTextFeedEmail;
    private EditText mEditTextFeedPhoneNum;
    private EditText mEditTextFeedSubject;
    private EditText mEditTextFeedback;

    /**
     * Wires the scribble toolbar. The layout params must be captured before getImageViewState
     * runs, because it calls changeScribbleSize, which writes into them.
     */
    private void setSeribblesLayout() {
        Button mCheckButton = (Button) findViewById(R.id.button_scribbles_check);
        Button mUndoarrowButton = (Button) findViewById(R.id.button_scribbles_undoarrow);

        mStateButton = (ImageView) findViewById(R.id.button_scribbles_state);
        mCircleImageView = (CircleImageView) findViewById(R.id.button_scribbles_transparency);
        Button mClearButton = (Button) findViewById(R.id.button_scribbles_clear);

        mCheckButton.setOnClickListener(scribblesBtoonClick);
        mUndoarrowButton.setOnClickListener(scribblesBtoonClick);

        iv_params_b = mStateButton.getLayoutParams();
        iv_params_c = mCircleImageView.getLayoutParams();

        mClearButton.setOnClickListener(scribblesBtoonClick);

        getImageViewState();

        mStateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setScribblesChangeStateLayout();
            }
        });

    }

    /**
     * Returns an oval drawable with no color set. The caller sets its paint color and alpha.
     */
    private ShapeDrawable dymanticShap() {
        ShapeDrawable footerBackground = new ShapeDrawable();
        new OvalShape();
        footerBackground.setShape(new OvalShape());
        return footerBackground;
    }

    /**
     * Opens the bottom-sheet dialog for pen color, transparency and thickness. currentViewPage
     * must already hold a page containing webView_fixed_layout_pager, or the WebView lookups fail.
     */
    private void setScribblesChangeStateLayout() {
        Dialog dialog = new Dialog(this, R.style.myDialogTheme);

        dialog.setContentView(R.layout.scribbleschangestate_layout);
        Window dialogWindow = dialog.getWindow();

        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        WindowManager m = getWindowManager();
        Display d = m.getDefaultDisplay();

        // The dialog is full width and 32% of the display height. For example, on a 1920 px tall
        // display the height is (int)(1920 * 0.32) = 614 px.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT; //設置寬度
        lp.height = (int) (d.getHeight() * 0.32); //設置高度
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM);
        TextView color = (TextView) dialog.findViewById(R.id.colortextview);
        TextView transprent = (TextView) dialog.findViewById(R.id.transparenttextview);
        TextView thickness = (TextView) dialog.findViewById(R.id.thicknesstextview);
        final TextView transprent_extent = (TextView) dialog.findViewById(R.id.transparent_extent_textview);
        final TextView thickness_extent = (TextView) dialog.findViewById(R.id.thickness_extent_textview);
        SeekBar transparentseekbar = (SeekBar) dialog.findViewById(R.id.transparentseekbar);
        SeekBar thicknessseekbar = (SeekBar) dialog.findViewById(R.id.thicknessseekbar);

        ImageView yellowImageView = (ImageView) dialog.findViewById(R.id.yello_imageView);
        ImageView redImageView = (ImageView) dialog.findViewById(R.id.red_imageView);
        ImageView greenImageView = (ImageView) dialog.findViewById(R.id.green_imageView);
        ImageView purpleImageView = (ImageView) dialog.findViewById(R.id.purple_imageView);
        selectYellow = (ImageView) dialog.findViewById(R.id.select_yellow);
        selectRed = (ImageView) dialog.findViewById(R.id.select_red);
        selectGreen = (ImageView) dialog.findViewById(R.id.select_green);
        selectPurple = (ImageView) dialog.findViewById(R.id.select_purple);

        //init
        selectYellow.setVisibility(View.GONE);
        selectRed.setVisibility(View.GONE);
        selectGreen.setVisibility(View.GONE);
        selectPurple.setVisibility(View.GONE);

        int selectColor = MooSharedPreferences.getScribbleColor(context);
        switch(selectColor){
            case 0:
                selectYellow.setVisibility(View.VISIBLE);
                break;
            case 1:
                selectRed.setVisibility(View.VISIBLE);
                break;
            case 2:
                selectGreen.setVisibility(View.VISIBLE);
                break;
            case 3:
                selectPurple.setVisibility(View.VISIBLE);
                break;
        }

        yellowImageView.setOnClickListener(colorChangeListener);
        redImageView.setOnClickListener(colorChangeListener);
        greenImageView.setOnClickListener(colorChangeListener);
        purpleImageView.setOnClickListener(colorChangeListener);

        //Global Settings
        color.setText("顏色");
        color.setTextColor(Color.BLACK);
        color.setTextSize(16);
        color.setGravity(Gravity.CENTER);
        transprent.setText("透明");
        transprent.setTextColor(Color.BLACK);
        transprent.setTextSize(16);
        transprent.setGravity(Gravity.CENTER);
        transprent_extent.setTextColor(Color.BLACK);
        transprent_extent.setTextSize(16);
        transprent_extent.setGravity(Gravity.CENTER);
        thickness.setText("粗細");
        thickness.setTextColor(Color.BLACK);
        thickness.setTextSize(16);
        thickness.setGravity(Gravity.CENTER);
        thickness_extent.setTextColor(Color.BLACK);
        thickness_extent.setTextSize(16);
        thickness_extent.setGravity(Gravity.CENTER);

        transparentseekbar.setMax(100);


        WebView mWebView = (WebView) currentViewPage.findViewById(R.id.webView_fixed_layout_pager);

        // An empty stored transparency means it was never set, so the dialog shows the 50%
        // default. Otherwise the stored string must be an integer, or Integer.parseInt throws
        // NumberFormatException.
        if (MooSharedPreferences.getScribbleTransparency(context).equals("")) {
            transparentseekbar.setProgress(25);
            transprent_extent.setText("50%");
            mStateButton.getBackground().setAlpha(55);
        } else {
            String transparent = MooSharedPreferences.getScribbleTransparency(context);
            int seekProgress = Integer.parseInt(transparent);
            // The stored value falls into one of four buckets: up to 24 is 25%, 25–49 is 50%,
            // 50–74 is 75%, and 75–100 is 100%. Each bucket sets the button alpha (25, 55, 155,
            // 255 out of 255) and the cursor alpha (0.25, 0.5, 0.75, 1). A value above 100 matches
            // no branch and changes nothing. setCursorColor also persists R, G, B and A, so
            // opening the dialog rewrites the stored color.
            if (seekProgress <= 24) {
                transprent_extent.setText("25%");
                mStateButton.getBackground().setAlpha(25);
                transparentseekbar.setProgress(25);
                setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 0.25);
            } else if (seekProgress >= 25 && seekProgress <= 49) {
                transprent_extent.setText("50%");
                mStateButton.getBackground().setAlpha(55);
                transparentseekbar.setProgress(50);
                setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 0.5);
            } else if (seekProgress >= 50 && seekProgress <= 74) {
                mStateButton.getBackground().setAlpha(155);
                transparentseekbar.setProgress(75);
                setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 0.75);
                transprent_extent.setText("75%");
            } else if (seekProgress >= 75 && seekProgress <= 100) {
                transprent_extent.setText("100%");
                mStateButton.getBackground().setAlpha(255);
                transparentseekbar.setProgress(100);
                setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 1);
            }

        }

        // Each change snaps the bar to its bucket's position. Because SeekBar reports programmatic
        // setProgress calls to this same listener, the snap re-enters onProgressChanged; the loop
        // ends once the progress no longer changes. The saved strings "24", "25", "50" and "100"
        // each land in the matching bucket when read back above. For example, "50" reopens as 75%.
        transparentseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int seekProgress = seekBar.getProgress();
                WebView mWebView = (WebView) currentViewPage.findViewById(R.id.webView_fixed_layout_pager);

                if (seekProgress <= 24) {
                    seekBar.setProgress(0);
                    transprent_extent.setText("25%");
                    mStateButton.getBackground().setAlpha(25);
                    MooSharedPreferences.saveScribbleTransparency(context, "24");
                    setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 0.25);
                } else if (seekProgress > 25 && seekProgress <= 49) {
                    seekBar.setProgress(25);
                    transprent_extent.setText("50%");
                    mStateButton.getBackground().setAlpha(55);
                    MooSharedPreferences.saveScribbleTransparency(context, "25");
                    setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 0.5);
                } else if (seekProgress > 50 && seekProgress <= 74) {
                    seekBar.setProgress(75);
                    transprent_extent.setText("75%");
                    mStateButton.getBackground().setAlpha(155);
                    setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 0.75);
                    MooSharedPreferences.saveScribbleTransparency(context, "50");
                } else if (seekProgress > 75 && seekProgress <= 100) {
                    seekBar.setProgress(100);
                    transprent_extent.setText("100%");
                    mStateButton.getBackground().setAlpha(255);
                    setCursorColor(mWebView, Scribble_R, Scribble_G, Scribble_B, 1);
                    MooSharedPreferences.saveScribbleTransparency(context, "100");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        thicknessseekbar.setMax(100);

        // Thickness uses the same bucket scheme. The labels 8, 12, 16 and 20 pair with stroke
        // widths of 2, 3, 4 and 5 dp. The width is converted to pixels before it is handed to the
        // page script, so strokes look the same across screen densities.
        if (MooSharedPreferences.getScribbleSize(context).equals("")) {
            thicknessseekbar.setProgress(25);
            thickness_extent.setText("12");
            /*轉換dp pixel*/
            Float px = convertDpToPixel(3, this);
            // The float becomes a quoted string in the script call. For example, at density 2.0, 3
            // dp becomes "6.0".
            mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
        } else {
            String size = MooSharedPreferences.getScribbleSize(context);
            int seekProgress = Integer.parseInt(size);
            Log.d("ReaderActivity", "setScribblesChangeStateLayout: " + seekProgress);
            Float px;
            if (seekProgress <= 24) {
                thickness_extent.setText("8");
                thicknessseekbar.setProgress(25);
                px = convertDpToPixel(2, this);
                mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
            } else if (seekProgress >= 25 && seekProgress <= 49) {
                thickness_extent.setText("12");
                px = convertDpToPixel(3, this);
                mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
                thicknessseekbar.setProgress(50);
            } else if (seekProgress >= 50 && seekProgress <= 74) {
                thickness_extent.setText("16");
                px = convertDpToPixel(4, this);
                MooSharedPreferences.saveScribbleSize(context, "50");
                thicknessseekbar.setProgress(75);
            } else if (seekProgress >= 75 && seekProgress <= 100) {
                thickness_extent.setText("20");
                px = convertDpToPixel(5, this);
                thicknessseekbar.setProgress(100);
                mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
            }
        }
        // Besides setting the stroke width, each bucket resizes the toolbar preview to 24, 48, 64
        // or 80 px. It then saves the bucket string that restores the same label on reopen.
        thicknessseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int seekProgress = seekBar.getProgress();
                WebView mWebView = (WebView) currentViewPage.findViewById(R.id.webView_fixed_layout_pager);
                if (seekProgress <= 24) {
                    seekBar.setProgress(0);
                    thickness_extent.setText("8");
                    changeScribbleSize(24);
                    Float px = convertDpToPixel(2, ReaderActivity.this);
                    mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
                    MooSharedPreferences.saveScribbleSize(context, "24");
                } else if (seekProgress > 25 && seekProgress <= 49) {
                    seekBar.setProgress(25);
                    thickness_extent.setText("12");
                    changeScribbleSize(48);
                    Float px = convertDpToPixel(3, ReaderActivity.this);
                    MooSharedPreferences.saveScribbleSize(context, "25");
                    mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
                } else if (seekProgress > 50 && seekProgress <= 74) {
                    seekBar.setProgress(75);
                    thickness_extent.setText("16");
                    changeScribbleSize(64);
                    Float px = convertDpToPixel(4, ReaderActivity.this);
                    MooSharedPreferences.saveScribbleSize(context, "50");
                    mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
                } else if (seekProgress > 75 && seekProgress <= 100) {
                    seekBar.setProgress(100);
                    thickness_extent.setText("20");
                    changeScribbleSize(80);
                    Float px = convertDpToPixel(5, ReaderActivity.this);
                    MooSharedPreferences.saveScribbleSize(context, "100");
                    mWebView.loadUrl("javascript:setStrokeWidth('" + px + "');");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        dialog.show();

    }

    /*轉換dp pixel*/
    public static float convertDpToPixel(float dp, Context context) {
        float px = dp * getDensity(context);
        return px;
    }

    public static float getDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Makes both preview views a square of the given size in pixels. setLayoutParams is called so
     * the new size takes effect in layout.
     */
    private void changeScribbleSize(int size) {
        iv_params_b.height = size;
        iv_params_b.width = size;
        iv_params_c.height = size;
        iv_params_c.width = size;
        mStateButton.setLayoutParams(iv_params_b);
        mCircleImageView.setLayoutParams(iv_params_c);
    }

    /**
     * Restores the toolbar preview from stored settings. An empty size defaults to a 48 px square.
     * Otherwise the stored bucket string is used directly as the pixel size, so "25" gives a 25 px
     * preview.
     */
    private void getImageViewState() {
        if (MooSharedPreferences.getScribbleSize(context).equals("")) {
            changeScribbleSize(48);
        } else {
            changeScribbleSize(Integer.parseInt(MooSharedPreferences.getScribbleSize(context)));
        }

        int state = MooSharedPreferences.getScribbleColor(context);
        ShapeDrawable sw = dymanticShap();
        int pixel;

        // Only indices 0–3 give the button a colored oval. For any other index the background is
        // left as it was, and the alpha step below then applies to that background.
        switch (state) {
            case 0:
                pixel = getResources().getColor(R.color.scribbles_color_yellow);
                sw.getPaint().setColor(pixel);
                mStateButton.setBackground(sw);
                break;

            case 1:
                pixel = getResources().getColor(R.color.scribbles_color_red);
                sw.getPaint().setColor(pixel);
                mStateButton.setBackground(sw);
                break;

            case 2:
                pixel = getResources().getColor(R.color.scribbles_color_green);
                sw.getPaint().setColor(pixel);
                mStateButton.setBackground(sw);
                break;

            case 3:
                pixel = getResources().getColor(R.color.scribbles_color_purple);
                sw.getPaint().setColor(pixel);
                mStateButton.setBackground(sw);
                break;
        }

        // Uses the same alpha buckets as the dialog. An empty value falls back to alpha 55, the
        // 50% default.
        if (MooSharedPreferences.getScribbleTransparency(context).equals("")) {
            mStateButton.getBackground().setAlpha(55);
        } else {
            String transparent = MooSharedPreferences.getScribbleTransparency(context);
            int seekProgress = Integer.parseInt(transparent);
            if (seekProgress <= 24) {
                mStateButton.getBackground().setAlpha(25);
            } else if (seekProgress >= 25 && seekProgress <= 49) {
                mStateButton.getBackground().setAlpha(55);
            } else if (seekProgress >= 50 && seekProgress <= 74) {
                mStateButton.getBackground().setAlpha(155);
            } else if (seekProgress >= 75 && seekProgress <= 100) {
                mStateButton.getBackground().setAlpha(255);
            }
        }

        if (MooSharedPreferences.getScribbleSize(context).equals("")) {
            Float px = convertDpToPixel(3, this);
        } else {
            String size = MooSharedPreferences.getScribbleSize(context);
            int seekProgress = Integer.parseInt(size);
            Log.d("ReaderActivity", "setScribblesChangeStateLayout: " + seekProgress);
            Float px;
            if (seekProgress <= 24) {
                px = convertDpToPixel(2, this);
            } else if (seekProgress >= 25 && seekProgress <= 49) {
                px = convertDpToPixel(3, this);
            } else if (seekProgress >= 50 && seekProgress <= 74) {
                px = convertDpToPixel(4, this);
                MooSharedPreferences.saveScribbleSize(context, "50");
            } else if (seekProgress >= 75 && seekProgress <= 100) {
                px = convertDpToPixel(5, this);
            }
        }
    }

    /**
     * Persists the color before injecting it, so the stored values match what the page receives.
     * The page gets a CSS rgba string. For example, 233, 219, 129, 0.5 becomes
     * "rgba(233,219,129,0.5)". An int alpha of 1 is widened to double and prints as "1.0".
     */
    private void setCursorColor(WebView webView, int R, int G, int B, double A) {
        // Save to SharePreference
        setSharedPreferences(R, G, B, A);

        webView.loadUrl("javascript:setCursorColor('rgba(" + R + "," + G + "," + B + "," + A + ")');");
    }

    /**
     * Writes R, G, B and A, then reads them back into the fields. A is stored as a string via
     * String.valueOf and parsed back with Double.parseDouble.
     */
    private void setSharedPreferences(int R, int G, int B, double A) {
        MooSharedPreferences.saveScribble_R(context, R);
        MooSharedPreferences.saveScribble_G(context, G);
        MooSharedPreferences.saveScribble_B(context, B);
        MooSharedPreferences.saveScribble_A(context, String.valueOf(A));
        Scribble_R = MooSharedPreferences.getScribble_R(context);
        Scribble_G = MooSharedPreferences.getScribble_G(context);
        Scribble_B = MooSharedPreferences.getScribble_B(context);
        Scribble_A = Double.parseDouble(MooSharedPreferences.getScribble_A(context));
    }

    /**
     * A stored red of 0 is taken to mean no color was ever saved. The cursor then gets the default
     * 233, 219, 129 at 0.5. As a result, a saved color whose red component is 0 is replaced by
     * that default.
     */
    private void getSharedPreferences(WebView webView) {
        if (MooSharedPreferences.getScribble_R(context) == 0) {
            setCursorColor(webView, 233, 219, 129, 0.5);
        } else {
            Scribble_R = MooSharedPreferences.getScribble_R(context);
            Scribble_G = MooSharedPreferences.getScribble_G(context);
            Scribble_B = MooSharedPreferences.getScribble_B(context);
            Scribble_A = Double.valueOf(MooSharedPreferences.getScribble_A(context));
            setCursorColor(webView, Scribble_R, Scribble_G, Scribble_B, Scribble_A);
        }
    }

    /**
     * needPostMisprint picks which text field supplies the content. Only that field is cleared
     * after reading; subject, email and phone stay filled.
     */
    private void postFeedback(String feedbackType, MooBookItem thisBook, MooHighLights highlight) {
        String subject = mEditTextFeedSubject.getText().toString();
        String email = mEditTextFeedEmail.getText().toString();
        String phoneNum = mEditTextFeedPhoneNum.getText().toString();
        String content;
        if (needPostMisprint) {
            content = mEditTextFeedback.getText().toString();
            mEditTextFeedback.setText("");
        } else {
            content = mEditTextFeedContent.getText().toString();
            mEditTextFeedContent.setText("");
        }
        String userInfo = readerManager.getAndroidDeviceInfo();

        mooAsyncTaskPostFeedback postFeedback = new mooAsyncTaskPostFeedback(
                new mooAsyncResponsePostFeedback() {
                    @Override
                    public void onTaskComplete(String output) {
                        // A toast appears only when the response JSON has status 201
                        // (HTTP_CREATED). Any other status, non-JSON output or a missing key ends
                        // here with no message to the user.
                        try {
                            JSONObject objResult = new JSONObject(output);
                            if (objResult.getInt("status") == HttpURLConnection.HTTP_CREATED) {
                                ToastUtils.showToast(getApplicationContext(), mooString.str(R.string.HINT_FEEDBACK_SUBMITTED));
                            }
                        } catch (Exception e) {

                        }


                    }
                });

        postFeedback.execute(BratatroApi.API_POST_FEEDBACK,
                MooUserManager.AccessToken, "YOUR_CLIENT_ID",
                feedbackType, email, subject, content, userInfo, phoneNum, thisBook, highlight);

    }

}
