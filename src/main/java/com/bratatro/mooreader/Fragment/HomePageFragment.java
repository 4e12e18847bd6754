package com.bratatro.mooreader.Fragment;

import android.support.v4.app.Fragment;

/**
 * The store home of earlier versions; only its book-click callback type is still named, by
 * GridViewBookStoreAdapter.
 */
public class HomePageFragment extends Fragment {

    public interface OnFragmentBookClickListener {
    }
}
