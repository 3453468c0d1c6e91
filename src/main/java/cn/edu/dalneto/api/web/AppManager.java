/*
 * Keeps the app-wide login session. A static instance owns one WebApiServer, and its WebAuth (app
 * id, user id, token) is loaded from the "session" file and written back after a successful login,
 * a logout or a reset. Login and logout each come in two forms: a blocking one that returns the
 * outcome, and one built on CaseApiHandler that reports through an ApiCallback. The API and login
 * methods first call loadCacheIfServerIsNull. newInstance must run before anything reads Instance.
 */
package cn.edu.dalneto.api.web;

import android.content.Context;
import android.util.Log;

import cn.edu.dalneto.api.web.apihandler.ApiCallback;
import cn.edu.dalneto.api.web.apihandler.CaseApiHandler;
import cn.edu.dalneto.api.web.reponse.Case;
import cn.edu.dalneto.api.web.reponse.ResultApiResponse;
import cn.edu.dalneto.api.web.reponse.SimpleApiResponse;

import com.google.gson.Gson;
import com.pelvavel.gdictionary.utils.FileUtil;
import com.pelvavel.gdictionary.utils.UniqueIdUtils;

public class AppManager {
    private Context context;
    private WebApiServer was;
    public static AppManager Instance;

    public static void newInstance(Context context) {
        Instance = new AppManager(context);
    }

    public Context getContext() {
        return context;
    }

    public static AppManager getInstance() {
        return Instance;
    }

    public AppManager(Context context) {
        this.context = context;
        // Takes the root URL from the WebApiRoot meta-data entry. Takes the credentials from the
        // cached session, or generates them when none is cached.
        was = new WebApiServer(context, MetaUtils.getValue(context, "WebApiRoot"),
                getWebAuthFromCache());
        // Writing the credentials back means a generated identity is read again unchanged on the
        // next start.
        SaveUserSnapshot(); // 再保存一次
    }

    public WebApiServer getWebApiServer() {
        return was;
    }

    /**
     * Blocks on the network. It posts the password as an MD5 hash. A Code of 0 makes the reply's
     * Desc the new token, saved with the user id. Any other code, including the negative ones
     * callSimpleApi builds for empty or failed replies, returns false and keeps the old
     * credentials.
     */
    public boolean login(String user, String pwd) {
        boolean success = false;
        loadCacheIfServerIsNull();
        ApiRequest ar = new ApiRequest(HttpRequestFactory.POST, "App", new String[]{"UserId",
                "Password"}, new String[]{user, Md5Utils.getMd5Str(pwd)});
        SimpleApiResponse sar = was.callSimpleApi(ar);
        if (sar.Code == 0) {
            //登陆成功
            success = true;
            was.setWebAuth(new WebAuth(getAppId(), user, sar.getDesc()));
            SaveUserSnapshot();
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Works like login, but asynchronously. super.onReturnCase runs first, and then a Code of 0
     * stores the case's data as the token and calls onSuccess. Any other code calls onFail.
     */
    public void loginForCase(final String user, String pwd, final ApiCallback apiCallback) {
        loadCacheIfServerIsNull();
        CaseApiHandler loginHandler = new CaseApiHandler(getInstance().context,
                new ApiRequest(HttpRequestFactory.POST, "App",
                        new String[]{"UserId", "Password"}, new String[]{user,
                        Md5Utils.getMd5Str(pwd)})) {
            @Override
            public void onReturnCase(Case aCase) {
                Log.d("login", "success");
                super.onReturnCase(aCase);
                if (aCase.getCode() == 0) {
                    was.setWebAuth(new WebAuth(getAppId(), user, aCase.getData()));
                    SaveUserSnapshot();
                    apiCallback.onSuccess();
                } else {
                    apiCallback.onFail();
                }

            }
        };
        loginHandler.call();
    }

    /**
     * Rebuilds the server only when it is missing, so an existing server keeps its in-memory
     * credentials.
     */
    public void loadCacheIfServerIsNull() {
        if (was == null) {
            was = new WebApiServer(context, MetaUtils.getValue(context, "WebApiRoot"),
                    getWebAuthFromCache());
        }
    }

    /**
     * Blanks the user id and token locally and saves that, without calling the server.
     */
    public void cleanLoginSession() {
        was.setWebAuth(new WebAuth(getAppId(), "", ""));
        SaveUserSnapshot();
    }

    /**
     * Once onReturnCase runs, the credentials are cleared and onSuccess is called whatever code
     * the case carries. onAnyInfo replaces the server's message with a fixed one.
     */
    public void logoutForCase(final ApiCallback apiCallback) {
        loadCacheIfServerIsNull();
        new CaseApiHandler(AppManager.getInstance().context,
                new ApiRequest(HttpRequestFactory.DELETE, "App", null, null)) {

            @Override
            public String onAnyInfo(String data) {
                return "退出成功";
            }

            @Override
            public void onReturnCase(Case aCase) {
                Log.d("login", "success");
                super.onReturnCase(aCase);

                was.setWebAuth(new WebAuth(getAppId(), "", ""));
                SaveUserSnapshot();
                apiCallback.onSuccess();

            }
        }.call();
    }

    /**
     * Clears the local session even when the server call fails. It returns the server's Code, or
     * callSimpleApi's negative code when there was no usable reply.
     */
    public int logout() {
        loadCacheIfServerIsNull();
        ApiRequest ar = new ApiRequest(HttpRequestFactory.DELETE, "App", null, null);
        SimpleApiResponse sar = was.callSimpleApi(ar);
        was.setWebAuth(new WebAuth(getAppId(), "", ""));
        SaveUserSnapshot();
        return sar.Code;
    }

    public SimpleApiResponse callSimpleApi(ApiRequest ar) {
        loadCacheIfServerIsNull();
        return was.callSimpleApi(ar);
    }

    public ResultApiResponse callResultApi(ApiRequest ar) {
        loadCacheIfServerIsNull();
        return was.callResultApi(ar);
    }

    /**
     * This is a local check only. It is true only when app id, user id and token are all non-null
     * and non-empty, and it never asks the server whether the token is still valid.
     */
    public boolean hasLogin() {
        boolean hasLogin = false;
        loadCacheIfServerIsNull();
        if (was != null && was.getWebAuth() != null) {
            String AppId = was.getWebAuth().AppId;
            String UserId = was.getWebAuth().UserId;
            String Token = was.getWebAuth().Token;

            if (AppId != null && UserId != null && Token != null && !AppId.equals("") && !UserId.equals("") && !Token.equals("")) {
                hasLogin = true;
            }
        }

        return hasLogin;
    }

    /**
     * Asks the server with GET on App, where Code 1 counts as logged in. beforeRunInBackend
     * repeats hasLogin's local test, and runCallBackAfterSkip also reports onFail.
     */
    public void hasLoginForCase(final ApiCallback apiCallback) {
        loadCacheIfServerIsNull();
        new CaseApiHandler(context, HttpRequestFactory.GET, "App", null, null) {

            @Override
            public String onAnyInfo(String data) {
                return data;
            }

            @Override
            public void onReturnCase(Case aCase) {
                if (aCase.getCode() == 1) {
                    apiCallback.onSuccess();
                } else {
                    apiCallback.onFail();
                }
            }

            @Override
            public boolean beforeRunInBackend() {
                boolean hasLogin;
                if (was == null || was.getWebAuth() == null) {
                    hasLogin = false;
                } else {
                    String AppId = was.getWebAuth().AppId;
                    String UserId = was.getWebAuth().UserId;
                    String Token = was.getWebAuth().Token;

                    if (AppId != null && UserId != null && Token != null && !AppId.equals("") && !UserId.equals("") && !Token.equals("")) {
                        hasLogin = true;
                    } else {
                        hasLogin = false;
                    }
                }
                return hasLogin;
            }

            @Override
            public void runCallBackAfterSkip() {
                apiCallback.onFail();
            }
        }.call();
    }

    private String getAppId(){
        return MetaUtils.getValue(context,"AppId");
    }

    /**
     * Stores the current credentials as JSON in the file that getWebAuthFromCache reads. A null
     * auth is stored as an empty WebAuth.
     */
    public void SaveUserSnapshot() {
        WebAuth webAuth = was.getWebAuth();
        //判断当前webAuth是否合法
        if (webAuth == null) {
            webAuth = new WebAuth();
        }

        //保存数据
        Gson gson = new Gson();
        FileUtil.writeFile(context, "session", gson.toJson(webAuth));
    }

    public WebAuth getWebAuthFromCache() {
        String str = FileUtil.readFile(context, "session");
        Gson gson = new Gson();

        // Gson yields null for a null or empty string, so such a session falls through to
        // generation.
        WebAuth webAuth = gson.fromJson(str, WebAuth.class);
        if(webAuth == null){
            //读取不到，重新生成
            String uid = Md5Utils.getMd5Str(UniqueIdUtils.getUniquePseudoID());
            String token = UniqueIdUtils.getUID();
            webAuth = new WebAuth(getAppId(),uid,token);

        }

        Log.d("session", webAuth.getUserId());

        return webAuth;
    }
}
