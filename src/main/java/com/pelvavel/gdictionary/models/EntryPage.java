/*
 * Wraps entry items in a DataTable list that starts empty rather than null.
 */
package com.pelvavel.gdictionary.models;

import java.util.ArrayList;
import java.util.List;

public class EntryPage {

	private List<EntryItem> DataTable = new ArrayList<EntryItem>();

	public List<EntryItem> getDataTable() {
		return DataTable;
	}

	public void setDataTable(List<EntryItem> dataTable) {
		DataTable = dataTable;
	}

}
