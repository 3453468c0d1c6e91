// Stand-in for the app's web API server (not the real server): builds the offline dictionary file
// Dictionary/Offline/RC.db that DictionarySearchHelper reads.
package webapi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes the given entries into a fresh temporary SQLite file, with an android_metadata table and
 * one Dict_RC row per entry. Three of the row's columns are encrypted by encrypt, and all rows are
 * inserted in a single transaction.
 */
class OfflineDb {
	/** Column cipher read by CyptoUtils.decode: DES/ECB/PKCS5Padding, key "GeoDict8", stored as Base64. */
	static String encrypt(String text) throws Exception {
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("GeoDict8".getBytes(StandardCharsets.US_ASCII), "DES"));
		return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	static File build(List<StubData.Entry> entries) throws Exception {
		File f = File.createTempFile("stub-RC", ".db");
		f.deleteOnExit();
		f.delete();
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath())) {
			try (Statement st = conn.createStatement()) {
				st.executeUpdate("CREATE TABLE android_metadata (locale TEXT)");
				st.executeUpdate("INSERT INTO android_metadata VALUES ('en_US')");
				st.executeUpdate("CREATE TABLE Dict_RC (entryid TEXT, title TEXT, etitle TEXT, TitleAllogeneic TEXT,"
						+ " classification TEXT, pinyin TEXT, py TEXT, special TEXT, html TEXT, html_title TEXT)");
			}
			conn.setAutoCommit(false);
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO Dict_RC VALUES (?,?,?,?,?,?,?,?,?,?)")) {
				for (StubData.Entry e : entries) {
					ps.setString(1, e.entryid);
					ps.setString(2, e.title);
					ps.setString(3, e.etitle);
					ps.setString(4, encrypt(e.english));
					ps.setString(5, encrypt(e.classification));
					ps.setString(6, "");
					ps.setString(7, e.title.substring(0, 1));
					ps.setString(8, e.title);
					ps.setString(9, encrypt(e.body));
					ps.setString(10, e.title);
					ps.executeUpdate();
				}
			}
			conn.commit();
		}
		return f;
	}
}
