package com.pelvavel.gdictionary.models;

/**
 * A saved entry (local app_download row). The field names match EntryItem, since its JSON is
 * also read back as an EntryItem.
 */
public class DownloadEntryItem {

	private String entryid;
	private String title;
	private String etitle;
	private String DictId;
	private String addtime;

	public String getEntryid() {
		return entryid;
	}
	public void setEntryid(String entryid) {
		this.entryid = entryid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getEtitle() {
		return etitle;
	}
	public void setEtitle(String etitle) {
		this.etitle = etitle;
	}
	public String getDictId() {
		return DictId;
	}
	public void setDictId(String dictId) {
		DictId = dictId;
	}
	public String getAddtime() {
		return addtime;
	}
	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

}
