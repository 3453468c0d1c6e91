/*
 * Checks start-up against the stub server: the main screen's title, tab labels and first page, the
 * session id the app stores in OperationAddApi, and the update button. That button becomes visible
 * when the server reports a newer version than the app's 1.0. The second test starts the screen
 * with the server stopped, then again with a server built on a copy of the stub data whose version
 * is rewritten to 1.0. It restores the usual server in finally.
 */
package com.pelvavel.gdictionary;

import android.view.View;
import android.widget.TextView;

import com.pelvavel.gdictionary.activities.MainActivity;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.stat.OperationAddApi;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import webapi.StubApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The launcher shows the main screen, registers a session and checks the version. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsTabsFirstPageSessionAndNewerVersion() {
        // The static session id is cleared first, so that the wait below proves this start set it
        // again.
        OperationAddApi.SESSION_ID = "";
        MainActivity main = startApp();
        assertEquals("简明俄汉地质词典", ((TextView) main.findViewById(R.id.act_title)).getText().toString());
        assertEquals("查询", ((TextView) main.findViewById(R.id.tab_search)).getText().toString());
        assertEquals("我的", ((TextView) main.findViewById(R.id.tab_user)).getText().toString());
        assertEquals(10, rows(list(main)));
        // The session id arrives asynchronously after start, so it is polled rather than read at
        // once.
        waitUntil(() -> !OperationAddApi.SESSION_ID.isEmpty());
        // the server's 1.1 is newer than the app's 1.0
        waitUntil(() -> main.findViewById(R.id.btnRight).getVisibility() == View.VISIBLE);
        assertFalse(OperationAddApi.SESSION_ID.isEmpty());
    }

    @Test
    public void versionCheckHidesTheButtonWhenTheServerIsUnreachableOrNotNewer() throws Exception {
        server.stop();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle();
            assertEquals("简明俄汉地质词典", ((TextView) main.findViewById(R.id.act_title)).getText().toString());
            // With the server down, the screen still builds and shows its title, and the update
            // button stays invisible.
            assertEquals(View.INVISIBLE, main.findViewById(R.id.btnRight).getVisibility());

            // a server whose newest version is the app's own 1.0
            File dir = Files.createTempDirectory("stubdata").toFile();
            // The copy differs only in its version. The public key file is copied next to it
            // because the server loads pubsystem.pub from the data file's folder.
            Files.writeString(dir.toPath().resolve("rc-entries.json"), Files.readString(Path.of("stubs/webapi/rc-entries.json"))
                    .replace("\"Version\": \"1.1\"", "\"Version\": \"1.0\""));
            Files.copy(Path.of("stubs/webapi/pubsystem.pub"), dir.toPath().resolve("pubsystem.pub"));
            // The property is cleared in finally so that it does not carry over into servers
            // started later.
            System.setProperty("stubapi.data", new File(dir, "rc-entries.json").getPath());
            server = StubApiServer.start(8335);
            MainActivity same = startApp();
            settle();
            // When the server's version equals the app's, the button stays invisible as well.
            assertEquals(View.INVISIBLE, same.findViewById(R.id.btnRight).getVisibility());
        } finally {
            System.clearProperty("stubapi.data");
            server.stop();
            // The server is stopped and restarted so that later tests get one on the default data.
            server = StubApiServer.start(8335);
        }
    }
}
