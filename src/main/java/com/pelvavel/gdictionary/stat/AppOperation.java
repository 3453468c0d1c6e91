/*
 * String codes naming app events: login, logout, and browsing of literature, books, journals and
 * journal contents.
 */
package com.pelvavel.gdictionary.stat;

public class AppOperation {

	public static final String Login = "app.login";
	public static final String Logout = "app.logout";
	
	
	public static final String VisitLiterature = "literature.browse";
	public static final String VisitBook = "book.browse";
	public static final String VisitJournal = "journal.browse";
	public static final String VisitJournalContent = "journalcontent.browse";
	
}
