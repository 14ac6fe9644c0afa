package com.quavetra.xf_app.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base of the main screen's pages: each page takes the main menu's items in onOptionsItemSelected.
 */
public class MyFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
}
