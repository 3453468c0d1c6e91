/*
 * Builds a learning screen whose header segmented control swaps the child fragment in
 * content_frame: one segment label shows a RatingFragment, the other a BrowseFragment, each with
 * an empty argument bundle. The listener is attached before the first segment is set as the
 * default.
 */
package com.pelvavel.gdictionary.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvavel.gdictionary.fragments.subfragments.BrowseFragment;
import com.pelvavel.gdictionary.fragments.subfragments.RatingFragment;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.views.AndroidSegmentedControlView;

public class LearnFragment extends Fragment {

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_learn, null);

        AndroidSegmentedControlView asc = rootView.findViewById(R.id.header_segment);

        // The selected value is compared with the two exact label strings, so any other value
        // changes nothing, and because the labels differ at most one branch runs.
        asc.setOnSelectionChangedListener(new AndroidSegmentedControlView.OnSelectionChangedListener() {
            @Override
            public void newSelection(String identifier, String value) {
                Log.d("learn", value);
                if (value.equals("收藏标注")) {
                    Fragment fragment = new RatingFragment();
                    Bundle args = new Bundle();
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = getFragmentManager();
                    // replace removes whatever fragment is already in content_frame, so switching
                    // segments swaps the child rather than stacking a second one on top.
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                }
                if (value.equals("浏览记录")) {
                    Fragment fragment = new BrowseFragment();
                    Bundle args = new Bundle();
                    fragment.setArguments(args);
                    FragmentManager fragmentManager = getFragmentManager();
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
                }
            }
        });
        // An exception from setting the default segment is swallowed, so the inflated view is
        // still returned.
        try{
            asc.setDefaultSelection(0);
        }catch(Exception ex){
        }

        return rootView;
    }

}
