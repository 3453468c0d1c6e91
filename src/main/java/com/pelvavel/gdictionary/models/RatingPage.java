/*
 * Wraps rating items in a DataTable list that starts empty rather than null.
 */
package com.pelvavel.gdictionary.models;

import java.util.ArrayList;
import java.util.List;

public class RatingPage {

	private List<RatingItem> DataTable = new ArrayList<RatingItem>();

	public List<RatingItem> getDataTable() {
		return DataTable;
	}

	public void setDataTable(List<RatingItem> dataTable) {
		DataTable = dataTable;
	}

}
