/*
 * Exercises the client library's AppManager, WebApiServer, request and handler classes, plus the
 * statistics calls and PinYinUtil, against the stub server that AppTestBase starts for the class.
 * setUp gives each test a fresh blank activity and a new AppManager. Asynchronous calls report
 * through record(), which appends "name:outcome" strings to a shared list. await runs the main
 * looper through waitUntil until the expected string appears, and fails after 15 seconds.
 */
package com.pelvavel.gdictionary;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import cn.edu.dalneto.api.web.ApiRequest;
import cn.edu.dalneto.api.web.ApiRequestTask;
import cn.edu.dalneto.api.web.AppManager;
import cn.edu.dalneto.api.web.HttpRequestFactory;
import cn.edu.dalneto.api.web.WebApiServer;
import cn.edu.dalneto.api.web.apihandler.ApiCallback;
import cn.edu.dalneto.api.web.apihandler.CaseApiHandler;
import cn.edu.dalneto.api.web.reponse.Case;
import cn.edu.dalneto.api.web.reponse.CaseApiResponse;
import cn.edu.dalneto.api.web.reponse.ResultApiResponse;

import com.pelvavel.gdictionary.activities.MainActivity;
import com.pelvavel.gdictionary.activities.quicksearch.utils.PinYinUtil;
import com.pelvavel.gdictionary.rc.R;
import com.pelvavel.gdictionary.stat.AppOperation;
import com.pelvavel.gdictionary.stat.OperationAddApi;
import com.pelvavel.gdictionary.stat.SessionAddApi;
import com.pelvavel.gdictionary.utils.FileUtil;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The client library as its callers call it, the statistics calls and pinyin. */
public class ClientLibraryTest extends AppTestBase {
    private Activity activity;
    /**
     * Synchronized because a callback may run on a thread other than the test's.
     */
    private final List<String> outcomes = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The tests reach the manager built here through AppManager.getInstance().
        AppManager.newInstance(activity);
    }

    private ApiCallback record(final String name) {
        return new ApiCallback() {
            @Override
            public void onSuccess() {
                outcomes.add(name + ":success");
            }

            @Override
            public void onFail() {
                // A failure delivered off the main thread is recorded under a different string, so
                // await("x:fail") passes only when the failure arrives on the main thread.
                outcomes.add(name + (Looper.myLooper() == Looper.getMainLooper() ? ":fail" : ":fail off the main thread"));
            }
        };
    }

    private void await(String outcome) {
        waitUntil(() -> outcomes.contains(outcome));
    }

    @Test
    public void loginForCaseStoresTokenAndSessionThenLogsOut() {
        AppManager am = AppManager.getInstance();
        // The result arrives only through the callback, so the test waits for it before asserting
        // anything.
        am.loginForCase("geologist", "secret", record("login"));
        await("login:success");
        String token = am.getWebApiServer().getWebAuth().Token;
        assertEquals("geologist", am.getWebApiServer().getWebAuth().UserId);
        assertTrue(am.hasLogin());
        // The new token has to appear in the app's "session" file.
        assertTrue(FileUtil.readFile(activity, "session").contains(token));
        // a new manager reads the saved session back
        assertEquals(token, new AppManager(activity).getWebApiServer().getWebAuth().Token);

        // With a live token, the check succeeds against the server.
        am.hasLoginForCase(record("check"));
        await("check:success");

        am.logoutForCase(record("logout"));
        await("logout:success");
        assertFalse(am.hasLogin());
        // After logout, a fresh manager reads back an empty token.
        assertEquals("", new AppManager(activity).getWebApiServer().getWebAuth().Token);
        // with no token the check is skipped and fails, once and on the main thread
        am.hasLoginForCase(record("skipped"));
        await("skipped:fail");
        // Keeps running the looper so that a duplicate fail callback would land in the list before
        // the count of "skipped:" entries is checked.
        settle();
        assertEquals(Collections.singletonList("skipped:fail"),
                outcomes.stream().filter(o -> o.startsWith("skipped:")).collect(Collectors.toList()));

        // Empty credentials fail through the callback.
        am.loginForCase("", "", record("empty"));
        await("empty:fail");
    }

    @Test
    public void syncLoginLogoutAndResultApi() {
        AppManager am = AppManager.getInstance();
        // The synchronous variants block the test thread and return the outcome directly; logout
        // answers 0 here.
        assertTrue(am.login("geologist", "secret"));
        assertEquals("geologist", am.getWebApiServer().getWebAuth().UserId);
        assertFalse(am.login("", ""));
        assertEquals(0, am.logout());
        assertFalse(am.hasLogin());

        // Result is compared as the string "1".
        ResultApiResponse rar = am.callResultApi(new ApiRequest("delete", "AppClean", new String[]{"BrowseId"}, new String[]{""}));
        assertEquals("1", rar.getResult());
    }

    @Test
    public void webApiServerVerbsAreSignedAndATamperedQueryIsRefused() throws Exception {
        WebApiServer was = AppManager.getInstance().getWebApiServer();
        // The answer is a JSON string literal, quotes included.
        assertEquals("\"1.1\"", was.Get("AppUser", new String[]{"AppId"}, new String[]{"GeoRCDict"}));
        assertTrue(was.Post("SearchDict", new String[]{"DictId", "Keyword", "PageIndex", "PageSize"},
                new String[]{"RC", "Гранит", "1", "10"}).contains("花岗岩"));
        assertTrue(was.Put("SearchDict", new String[]{"DictId", "Keyword", "PY", "PageIndex", "PageSize"},
                new String[]{"RC", "", "Г", "2", "10"}).contains("Гранит"));
        CaseApiResponse deleted = was.callCaseApi(new ApiRequest("delete", "AppBrowse", new String[]{"BrowseId"}, new String[]{"none"}));
        assertEquals(0, deleted.getResult());
        // Delete accepts null names and values.
        assertTrue(was.Delete("App", null, null).contains("\"Result\":0"));
        // a value keeps its "&" and "%": "Гранит&Co" is not cut to "Гранит", and "50%" is sent at all
        assertTrue(was.Post("SearchDict", new String[]{"DictId", "Keyword", "PageIndex", "PageSize"},
                new String[]{"RC", "Гранит&Co", "1", "10"}).contains("\"DataTable\":[]"));
        assertTrue(was.Post("SearchDict", new String[]{"DictId", "Keyword", "PageIndex", "PageSize"},
                new String[]{"RC", "50%", "1", "10"}).contains("\"DataTable\":[]"));

        // the Sign covers the query: the same headers with another keyword are refused
        HttpRequestBase request = HttpRequestFactory.create(activity, "post", "http://127.0.0.1:8335/api/", "SearchDict",
                was.getWebAuth(), new String[]{"DictId", "Keyword"}, new String[]{"RC", "Гранит"}, null, null);
        // The query is swapped after signing, so the auth headers were computed for "Гранит" while
        // the URI carries a different keyword.
        request.setURI(new URI("http://127.0.0.1:8335/api/SearchDict?DictId=RC&Keyword=%D0%93%D0%BD%D0%B5%D0%B9%D1%81"));
        String answer = EntityUtils.toString(new DefaultHttpClient().execute(request).getEntity(), "UTF-8");
        // Result 2 is how the server reports the refused signature.
        assertTrue(answer, answer.contains("\"Result\":2"));
    }

    @Test
    public void caseHandlerActsOnTheCaseWhoseCodeIsTheResult() {
        final List<Case> returned = new ArrayList<>();
        final List<Case> others = new ArrayList<>();
        // a local delete of an entry that was never saved answers Result 0 beside a Code 1 case
        new CaseApiHandler(activity, "delete", "AppDownload", new String[]{"EntryId"}, new String[]{"0"}) {
            @Override
            public void onReturnCase(Case c) {
                returned.add(c);
            }

            @Override
            public void onOtherCase(Case c) {
                others.add(c);
            }
        }.call();
        // Both callbacks must arrive before either list is inspected.
        waitUntil(() -> returned.size() + others.size() == 2);
        assertEquals(1, returned.size());
        assertEquals("删除失败", returned.get(0).getInfo());
        assertEquals(1, others.get(0).getCode());
    }

    @Test
    public void requestBuiltFromViewsRunsInTheBackground() throws Exception {
        MainActivity main = startApp();
        ((EditText) main.findViewById(R.id.searchText)).setText("Гранит");
        // This constructor takes view ids and fills in values from main's views, so the text is
        // set before the request is built.
        ApiRequest ar = new ApiRequest("post", "SearchDict", new String[]{"Keyword"}, new int[]{R.id.searchText}, main);
        assertEquals("Гранит", ar.values[0]);
        ApiRequestTask task = new ApiRequestTask(main);
        task.execute(ar);
        // Polling while the looper runs lets the task finish, so task.get() afterwards returns
        // without waiting.
        waitUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
        assertTrue(task.get().contains("花岗岩"));
    }

    @Test
    public void statisticsSessionThenOperation() {
        // The static ids are cleared so that each wait sees only values set by this test.
        OperationAddApi.SESSION_ID = "";
        OperationAddApi.LAST_OPERATION_ID = "";
        new SessionAddApi(activity).call();
        waitUntil(() -> !OperationAddApi.SESSION_ID.isEmpty());
        new OperationAddApi(activity, AppOperation.VisitBook, "1012", "Гранит granite").call();
        waitUntil(() -> !OperationAddApi.LAST_OPERATION_ID.isEmpty());
        // The operation id must differ from the session id.
        assertNotEquals(OperationAddApi.SESSION_ID, OperationAddApi.LAST_OPERATION_ID);
    }

    @Test
    public void pinyinOfChineseText() {
        // Syllables are joined without tones or separators, while the space and the Latin text are
        // kept as they are.
        assertEquals("dizhi", PinYinUtil.getPinyin("地质"));
        assertEquals("huagangyan granite", PinYinUtil.getPinyin("花岗岩 granite"));
    }
}
