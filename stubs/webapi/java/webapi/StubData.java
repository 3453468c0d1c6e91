// Stand-in for the app's web API server (not the real server): the made-up RC dictionary data it
// serves, read from stubs/webapi/rc-entries.json.
package webapi;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class StubData {
	static class Entry {
		String entryid;
		String title;
		String etitle;
		String english;
		String classification;
		String body;
	}

	static class Collect {
		String CollectId;
		String DataId;
		String AddTime;
	}

	String Version;
	List<Entry> Entries;
	List<Collect> Collects;

	/** Entries ordered by title, and the same entries by entryid. */
	transient List<Entry> sorted;
	transient Map<String, Entry> byId;

	/** The data file: system property stubapi.data if set, else stubs/webapi/rc-entries.json under user.dir. */
	static File locate() {
		String prop = System.getProperty("stubapi.data");
		if (prop != null && !prop.isEmpty()) {
			return new File(prop).getAbsoluteFile();
		}
		return new File(System.getProperty("user.dir"), "stubs/webapi/rc-entries.json");
	}

	static StubData load(File f) throws IOException {
		StubData d;
		try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
			d = new Gson().fromJson(r, StubData.class);
		}
		if (d.Collects == null) {
			d.Collects = new ArrayList<>();
		}
		d.sorted = new ArrayList<>(d.Entries);
		d.sorted.sort(Comparator.comparing(e -> e.title));
		d.byId = new LinkedHashMap<>();
		for (Entry e : d.sorted) {
			d.byId.put(e.entryid, e);
		}
		return d;
	}
}
