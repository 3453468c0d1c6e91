/*
 * Wraps saved entries in a DataTable list that starts empty, so getDataTable gives an empty list
 * rather than null until it is set.
 */
package com.pelvavel.gdictionary.models;

import java.util.ArrayList;
import java.util.List;

public class DownloadEntryPage {

	private List<DownloadEntryItem> DataTable = new ArrayList<DownloadEntryItem>();

	public List<DownloadEntryItem> getDataTable() {
		return DataTable;
	}

	public void setDataTable(List<DownloadEntryItem> dataTable) {
		DataTable = dataTable;
	}

}
