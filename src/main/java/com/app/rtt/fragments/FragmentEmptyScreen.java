package com.app.rtt.fragments;

import androidx.fragment.app.Fragment;

/** A page left blank on purpose: the screen the user chose to show nothing on. */
public class FragmentEmptyScreen extends Fragment {
}
