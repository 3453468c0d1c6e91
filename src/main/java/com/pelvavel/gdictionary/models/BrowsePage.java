/*
 * Wraps browse items in a DataTable list that starts empty rather than null.
 */
package com.pelvavel.gdictionary.models;

import java.util.ArrayList;
import java.util.List;

public class BrowsePage {

	private List<BrowseItem> DataTable = new ArrayList<BrowseItem>();

	public List<BrowseItem> getDataTable() {
		return DataTable;
	}

	public void setDataTable(List<BrowseItem> dataTable) {
		DataTable = dataTable;
	}

}
