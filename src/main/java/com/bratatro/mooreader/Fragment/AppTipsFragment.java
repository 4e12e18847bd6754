package com.bratatro.mooreader.Fragment;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.astuetz.PagerSlidingTabStrip;
import com.bratatro.mooreader.Managers.MooSystemManager;
import com.bratatro.mooreader.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AppTipsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * This is use the fragment to show the spec from APP.
 * parameter type 0 is show Library tips content
 * parameter type 1 is show Reflowable tips content
 * parameter type 2 is show Fixed layout tips content
 */
public class AppTipsFragment extends Fragment {
    /**
     * Argument keys for the tip type and the auto-run flag, read back in onCreate.
     */
    private static final String ARG_PARAM1 = "type";
    private static final String ARG_PARAM2 = "auto";

    private static final int TIPS_LIBRARY = 0;
    private static final int TIPS_REFLOWABLE = 1;
    private static final int TIPS_FIXEDLAYOUT = 2;

    //save content type, tips page numbers and current show page number
    private int tipType;
    private boolean automaticShown;
    /**
     * Only onPageSelected updates this. The Next and Previous buttons step from it, so it must
     * track the pager's selected page.
     */
    private int currentPage;
    /**
     * Stays 0 for a tip type outside 0..2, which leaves the pager with no pages.
     */
    private int contentSize;

    //all view use on the view finder
    private ViewPager mViewPager;
    private PagerSlidingTabStrip mTipsTabs;
    private Button mButtonNext;
    private Button mButtonSkip;
    private Button mButtonPrevious;
    public CheckBox mCheckBox;

    //systemManager use to transform DPI to PX
    private MooSystemManager systemManager = MooSystemManager.getInstance();

    //Callback to the host activity
    private OnFragmentInteractionListener mListener;

    public AppTipsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param tipType   (0 is Library, 1 is Reflowable, 2 is Fixed Layout). param tipType.
     * @param isAutoRun whether the tips are shown automatically; the checkbox is only visible then.
     * @return A new instance of fragment AppTipsFragment.
     */
    public static AppTipsFragment newInstance(int tipType, Boolean isAutoRun) {
        AppTipsFragment fragment = new AppTipsFragment();
        Bundle args = new Bundle();

        //set bundle to save current param
        args.putInt(ARG_PARAM1, tipType);
        // putBoolean takes a primitive, so a null isAutoRun throws NullPointerException when
        // unboxed.
        args.putBoolean(ARG_PARAM2, isAutoRun);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching throws.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Forces the host activity into portrait as soon as the fragment is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Without arguments, tipType stays 0 (Library) and automaticShown stays false.
        if (getArguments() != null) {
            tipType = getArguments().getInt(ARG_PARAM1);
            automaticShown = getArguments().getBoolean(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_app_tips, container, false);

        //Find the view form XML resource
        mViewPager = ((ViewPager) rootView.findViewById(R.id.viewPager_app_tips));
        mTipsTabs = ((PagerSlidingTabStrip) rootView.findViewById(R.id.tabs_app_tips));
        mButtonNext = ((Button) rootView.findViewById(R.id.button_app_tips_next));
        mButtonPrevious = ((Button) rootView.findViewById(R.id.button_app_tips_previous));
        mButtonSkip = ((Button) rootView.findViewById(R.id.button_app_tips_skip));
        mCheckBox = ((CheckBox) rootView.findViewById(R.id.checkBox_app_tips));

        //connect listener to view
        mViewPager.addOnPageChangeListener(pageChangeListener);
        // Keeps one page on each side of the current page alive.
        mViewPager.setOffscreenPageLimit(1);
        // The pager opens on page 0, so Previous starts hidden here rather than waiting for a page
        // change.
        mButtonPrevious.setVisibility(View.GONE);
        mButtonNext.setOnClickListener(onClickListener);
        mButtonPrevious.setOnClickListener(onClickListener);
        mButtonSkip.setOnClickListener(onClickListener);

        //if is automatic by run APP, show CheckBox
        if (automaticShown) {
            mCheckBox.setVisibility(View.VISIBLE);
        } else {
            mCheckBox.setVisibility(View.GONE);
        }

        //confirm the tips Content size base on tips Type(Library is 4, Reflowable is 4, Fixed Layout is 3)
        setContentSize();

        //init tips Content PagerViewer and TabsView
        initViewPager();

        return rootView;
    }

    /**
     * init ViewPager, connect Pager to adapter, set tabs layout detail, and the connect tabs with pager.
     */
    public void initViewPager() {
        // Pages go into this fragment's child fragment manager. Each TipsContentFragment still
        // attaches with the host activity as its context, which must also implement
        // TipsContentFragment.OnFragmentInteractionListener.
        PagerTipsContentAdapter pagerAppTipsAdapter = new PagerTipsContentAdapter(getChildFragmentManager());
        mViewPager.setAdapter(pagerAppTipsAdapter);
        mTipsTabs.setIndicatorHeight(0);
        mTipsTabs.setUnderlineHeight(0);
        mTipsTabs.setDividerColor(Color.TRANSPARENT);
        mTipsTabs.setShouldExpand(true); //make tab num average
        mTipsTabs.setTextColor(0x555555);
        // The same pixel value is used for icon width and height, e.g. 8dp becomes 16px at 2x
        // density.
        int radius = systemManager.dpToPx(8); //8dp to px
        mTipsTabs.setIconSize(radius, radius);
        mTipsTabs.setTabPaddingLeftRight(5);
        mTipsTabs.setViewPager(mViewPager);
    }

    /**
     * confirm the tips Content size base on tips Type(Library is 4, Reflowable is 4, Fixed Layout is 3)
     */
    public void setContentSize() {
        // An unknown type leaves contentSize unchanged.
        switch (tipType) {
            case TIPS_LIBRARY:
                contentSize = 4;
                break;
            case TIPS_REFLOWABLE:
                contentSize = 4;
                break;
            case TIPS_FIXEDLAYOUT:
                contentSize = 3;
                break;
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    //when user interact with this fragment, callback to introduce activity
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }


    //listener for control button
    public View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.button_app_tips_previous:
                    // Previous is hidden on page 0 and Next on the last page, so these steps stay
                    // within 0..contentSize-1.
                    mViewPager.setCurrentItem(currentPage - 1, true);
                    break;
                case R.id.button_app_tips_next:
                    mViewPager.setCurrentItem(currentPage + 1, true);
                    break;
                case R.id.button_app_tips_skip:
                    //callback to the host activity, means user skip the content
                    mListener.onFragmentInteraction(null);
                    break;
            }
        }
    };

    //listener for when viewpager is slide, means user slide tips content manual.
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        //when user new page into window, update listener state
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            // Page 0 is checked first, so with a single page Next stays visible and the label
            // never switches to the end text.
            if (currentPage == 0) {
                mButtonPrevious.setVisibility(View.GONE);
                mButtonNext.setVisibility(View.VISIBLE);
                mButtonSkip.setText("略過");
            } else if (currentPage == (contentSize - 1)) {
                mButtonPrevious.setVisibility(View.VISIBLE);
                mButtonNext.setVisibility(View.GONE);
                mButtonSkip.setText("結束");
            } else {
                mButtonPrevious.setVisibility(View.VISIBLE);
                mButtonNext.setVisibility(View.VISIBLE);
                mButtonSkip.setText("略過");
            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    /**
     * Adapter that creates one tips content fragment per page,
     * with the page number and whether it is the last page.
     *
     * @param fm  The Fragments manager
     */
    public class PagerTipsContentAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.IconTitleProvider {

        //keeps all tips page Fragment register in list
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public PagerTipsContentAdapter(FragmentManager fm) {
            super(fm);
        }

        //use to confirm the tab indicator icon not show number
        @Override
        public CharSequence getPageTitle(int position) {
            // An empty title makes the tab strip show only the icon for each page.
            return "";
        }

        @Override
        public Fragment getItem(int position) {
            //if position is last page, is the finish page
            Boolean isLastPage = (position == (contentSize - 1)) ? true : false;
            return TipsContentFragment.newInstance(tipType, position, isLastPage);
        }

        @Override
        public int getCount() {
            return contentSize;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            //remove the position index from registered list
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        //if the fragment with position index is showing then return, or null
        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }

        //get tips icon resource from drawable
        @Override
        public int getPageIconResId(int position) {
            return R.drawable.icon_selector_banner;
        }
    }


}
