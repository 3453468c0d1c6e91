package com.pelvavel.gdictionary.panels;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvavel.gdictionary.rc.R;

/**
 * Wires the search box (searchText and btnSearch of layout_search_panel) found under root. Users
 * override beginSearch and onMyTextChanged.
 */
public class SearchBoxPanel {

	private EditText searchText;

	public SearchBoxPanel(Context context, View root) {
		searchText = root.findViewById(R.id.searchText);
		Button btnSearch = root.findViewById(R.id.btnSearch);

		searchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				onMyTextChanged(s.toString());
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				beginSearch(searchText.getText().toString());
			}
		});

		// The keyboard's search key acts as the search button.
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					beginSearch(searchText.getText().toString());
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Called by the search button and the keyboard's search action with the current text.
	 */
	public void beginSearch(String keyword) {
	}

	/**
	 * Called after each change of the text.
	 */
	public void onMyTextChanged(String keyword) {
	}
}
