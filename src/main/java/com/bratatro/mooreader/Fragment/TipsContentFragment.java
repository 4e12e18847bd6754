/*
 * Shows one page of the in-app tips as a full-size image, chosen by tip type, page index and
 * whether it is the last page. AppTipsFragment's pager adapter creates one instance per page
 * through newInstance, which stores those three values in the arguments for onCreate to read back.
 * onCreateView builds a drawable name from them and the screen size, loads that image, and shows
 * the start button only on the last page. The start button reports to the host activity, which
 * must implement the listener interface declared here.
 */
package com.bratatro.mooreader.Fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.bratatro.mooreader.Classes.MooDefine;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TipsContentFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TipsContentFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TipsContentFragment extends Fragment {
    /**
     * Argument keys are written by newInstance and read in onCreate, so both sides must use the
     * same keys.
     */
    private static final String ARG_PARAM0 = "type";
    private static final String ARG_PARAM1 = "page";
    private static final String ARG_PARAM2 = "last";

    //save create parameter
    private int tipType;
    private int pageIndex;
    private Boolean isLastPage;
    private ImageView mImageView;
    private Button mButtonStart;
    private OnFragmentInteractionListener mListener;

    //systemManager use to DPI to PX
    private MooSystemManager systemManager = MooSystemManager.getInstance();
    //shared app definitions
    private MooDefine define = MooDefine.getInstance();

    public TipsContentFragment() {
        // Required empty public constructor
    }

    /**
     * pageIndex is zero-based. AppTipsFragment passes isLastPage as true when the index equals its
     * page count minus one, for example page 2 of 3 for fixed layout.
     */
    public static TipsContentFragment newInstance(int tipType, int pageIndex, Boolean isLastPage) {
        TipsContentFragment fragment = new TipsContentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM0, tipType);
        args.putInt(ARG_PARAM1, pageIndex);
        args.putBoolean(ARG_PARAM2, isLastPage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (getArguments() != null) {
            tipType = getArguments().getInt(ARG_PARAM0);
            pageIndex = getArguments().getInt(ARG_PARAM1);
            isLastPage = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    /**
     * TargetApi lets the Lollipop-only getDrawable(int, Theme) call pass lint, while the runtime
     * check below keeps older devices on the one-argument call.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflate.inflate(R.layout.fragment_app_tips_content, container, false);
        mImageView = (ImageView) rootView.findViewById(R.id.imageView_app_tips_content);
        mButtonStart = (Button) rootView.findViewById(R.id.button_tips_content_start);

        mButtonStart.setOnClickListener(onClickListener);

        //show the start button only on the last page
        if (isLastPage) {
            mButtonStart.setVisibility(View.VISIBLE);
        } else {
            mButtonStart.setVisibility(View.GONE);
        }
        // Only screens classed as extra large use the pad images; every other size class,
        // including large, uses the phone images.
        String layout = "phone";
        if ((this.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            layout = "pad";
        }

        //tip type 0 is Library, 1 is Reflowable
        String contentFileName = "";
        // Type 0 maps page index n to library_<layout>_<n+1>, so page 0 on a phone gives
        // library_phone_1. Other types use reader_<layout>_2_1 for type 1 or reader_<layout>_2_2
        // for other types on page 1, reader_<layout>_4 on the last page, and <n+1> elsewhere. For
        // fixed layout with three pages, this gives reader_phone_1, reader_phone_2_2 and
        // reader_phone_4.
        if (tipType != 0) {
            if (pageIndex == 1) {
                if (tipType == 1) {
                    contentFileName = String.format("reader_%s_2_1", layout);
                } else {
                    contentFileName = String.format("reader_%s_2_2", layout);
                }
            } else if (isLastPage) {
                contentFileName = String.format("reader_%s_4", layout);
            } else {
                contentFileName = String.format("reader_%s_%s", layout, pageIndex + 1);
            }
        } else {
            contentFileName = String.format("library_%s_%s", layout, pageIndex + 1);
        }

        Resources res = getActivity().getResources();
        // getIdentifier looks the name up at runtime and returns 0 when no drawable has it, so
        // every name the branches above can build must exist as a drawable resource.
        int imgID = res.getIdentifier(contentFileName, "drawable", getActivity().getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mImageView.setImageDrawable(getActivity().getResources().getDrawable(imgID, null));
        } else {
            mImageView.setImageDrawable(getActivity().getResources().getDrawable(imgID));
        }

        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the page image when the view is torn down, so the drawable is no longer referenced
        // through the old ImageView.
        mImageView.setImageDrawable(null);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);

    }

    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Sends a null Uri to the host activity, the same signal the skip button in
            // AppTipsFragment sends.
            mListener.onFragmentInteraction(null);
        }
    };
}
