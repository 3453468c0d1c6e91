/*
 * Hosts an alphabet side bar for one dictionary: each touched letter updates the activity title
 * and puts a new SearchAZFragment for that DictId and letter into content_frame2. A default letter
 * is loaded as soon as the view is built, before any touch.
 */
package com.pelvavel.gdictionary.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvavel.gdictionary.activities.quicksearch.view.SideLetterBar;
import com.pelvavel.gdictionary.models.GDictInfo;
import com.pelvavel.gdictionary.rc.R;

public class SearchAZFragment2 extends Fragment {

    private View rootView;
    private SideLetterBar sideLetterBar;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_az, null);

        sideLetterBar = rootView.findViewById(R.id.sideLetterBar);
        sideLetterBar.setOnTouchLetterListener(new SideLetterBar.OnTouchLetterListener() {
            @Override
            public void onTouchLetter(String letter) {
                Log.d("letter", letter);
                beginSearch(letter);
            }
        });

        beginSearch("\u0410");
        return rootView;
    }

    /**
     * The title shows the dictionary name, " - " and the uppercased letter, but the child receives
     * the letter unchanged; e.g. touching "b" shows "<name> - B" and passes "b". For "A-Z", the
     * title becomes the name alone and the child gets an empty Letter.
     */
    void beginSearch(String letter){
        TextView tv = getActivity().findViewById(R.id.act_title);
        tv.setText(GDictInfo.getDictName(getActivity(),getArguments().getString("DictId"))+" - "+letter.toUpperCase());

        if(letter.equals("A-Z")){
            tv = getActivity().findViewById(R.id.act_title);
            tv.setText(GDictInfo.getDictName(getActivity(),getArguments().getString("DictId")));
            letter = "";
        }

        Fragment fragment = new SearchAZFragment();
        Bundle args = new Bundle();
        args.putString("DictId", getArguments().getString("DictId"));
        args.putString("Letter",letter);
        fragment.setArguments(args);

        // The activity's fragment manager does the replace, so each touch swaps out the previous
        // letter's list in content_frame2 instead of adding another.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction().replace(R.id.content_frame2, fragment);
        ft.commit();
    }
}
