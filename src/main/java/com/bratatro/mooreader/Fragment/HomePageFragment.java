package com.bratatro.mooreader.Fragment;

import android.support.v4.app.Fragment;

/**
 * GridViewBookStoreAdapter names its book-click callback type.
 */
public class HomePageFragment extends Fragment {

    public interface OnFragmentBookClickListener {
    }
}
