/*
 * Holds one dictionary entry as eleven string fields: identifiers, title forms, classification,
 * body, a special field and HTML variants. Each is exposed through a getter and setter that keep
 * the value as given.
 */
package com.pelvavel.gdictionary.models;

public class EntryItem {

	private String entryid;// 该词条的数据库id
	private String title;
	private String classification; 
	private String body; 
	private String special; 
	/**
	 * html_title and html are independent of title and body; setting either pair never derives or
	 * refreshes the other.
	 */
	private String html_title;
	private String html;
	private String etitle;
	/**
	 * Id is a separate field from entryid, and neither setter touches the other, so callers must
	 * fill whichever one they later read.
	 */
	private String Id;
	private String DictId;
	private String TitleAllogeneic;
 

	public String getSpecial() {
		return special;
	}
	 
	public String getHtml_title() {
		return html_title;
	}
	public void setHtml_title(String html_title) {
		this.html_title = html_title;
	}
	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
	public void setSpecial(String special) {
		this.special = special;
	}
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
	  
	public String getId() {
		return Id;
	}
	public void setId(String id) {
		Id = id;
	}
	public String getDictId() {
		return DictId;
	}
	public void setDictId(String dictId) {
		DictId = dictId;
	}
	public String getTitleAllogeneic() {
		return TitleAllogeneic;
	}
	public void setTitleAllogeneic(String titleAllogeneic) {
		TitleAllogeneic = titleAllogeneic;
	}
	public String getClassification() {
		return classification;
	}

	public void setClassification(String classification) {
		this.classification = classification;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	 

}
