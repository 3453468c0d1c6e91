/*
 * Wraps collect items in a DataTable list that starts empty, so a fresh page never returns null.
 */
package com.pelvavel.gdictionary.models;

import java.util.ArrayList;
import java.util.List;

public class CollectPage {

	private List<CollectItem> DataTable = new ArrayList<CollectItem>();

	public List<CollectItem> getDataTable() {
		return DataTable;
	}

	public void setDataTable(List<CollectItem> dataTable) {
		DataTable = dataTable;
	}

}
