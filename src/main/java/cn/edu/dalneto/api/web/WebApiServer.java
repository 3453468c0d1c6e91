/*
 * Sends API calls over HTTP and turns the replies into response objects, but serves two models on
 * the device. callApi sends "AppDownload" to AppDownloadApiUtils, and "SearchDict" to a local
 * dictionary database when one exists for the DictId. Everything else goes through call, which
 * builds a signed request with HttpRequestFactory and returns the body as text. callCaseApi,
 * callSimpleApi and callResultApi parse that text with Gson. The held WebAuth signs each request,
 * so setWebAuth changes the next call. Network calls block the calling thread.
 */
package cn.edu.dalneto.api.web;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import cn.edu.dalneto.api.web.reponse.CaseApiResponse;
import cn.edu.dalneto.api.web.reponse.ResultApiResponse;
import cn.edu.dalneto.api.web.reponse.SimpleApiResponse;

import com.google.gson.Gson;
import com.pelvavel.gdictionary.db.AppDownloadApiUtils;
import com.pelvavel.gdictionary.db.DictionarySearchHelper;
import com.pelvavel.gdictionary.models.EntryPage;
import com.pelvavel.gdictionary.models.GDictInfo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class WebApiServer {
    private WebAuth webAuth;
    private String rootUrl;
    private Context context;

    public WebAuth getWebAuth() {
        // Creates an empty WebAuth on first access, so this never returns null. call reads the
        // field directly and may pass null, which HttpRequestFactory replaces with a default.
        if (this.webAuth == null) {
            this.webAuth = new WebAuth();
        }
        return this.webAuth;
    }


    public void setWebAuth(WebAuth webAuth) {
        this.webAuth = webAuth;
    }

    public WebApiServer(Context context, String rootUrl) {
        this.rootUrl = rootUrl;
        this.context = context;
    }

    public WebApiServer(Context context, String rootUrl, WebAuth webAuth) {
        this.rootUrl = rootUrl;
        this.webAuth = webAuth;
        this.context = context;
    }

    public String Post(String model, String[] keys, String[] values) {
        return call(HttpRequestFactory.POST, model, keys, values);
    }

    public String Get(String model, String[] keys, String[] values) {
        return call(HttpRequestFactory.GET, model, keys, values);
    }

    public String Put(String model, String[] keys, String[] values) {
        return call(HttpRequestFactory.PUT, model, keys, values);
    }

    public String Delete(String model, String[] keys, String[] values) {
        return call(HttpRequestFactory.DELETE, model, keys, values);
    }

    /*
    * 处理本地的api
    * */
    public String callApi(ApiRequest ar) {
        // A null model throws here, and callSimpleApi and callResultApi turn that into an error
        // response. The AppDownload branch casts the context to Activity, so for that model the
        // server must have been built with an Activity.
        if (ar.model.equals("AppDownload")) {
            // 这里应该是处理下载的内容
            AppDownloadApiUtils apiUtils = new AppDownloadApiUtils((Activity) context);
            return apiUtils.processRequestLocal(ar);
        } else if (ar.model.equals("SearchDict")) {
            String dictId = findValue(ar.keys, ar.values, "DictId");
            // Falls back to the HTTP call when no DictId is given or its database file is absent.
            // A PageIndex or PageSize that is not numeric makes parseInt throw out of this method.
            if (dictId != null && !dictId.equals("") && GDictInfo.hasDBFile(context, dictId)) {
                Log.d("dict", "offline");
                String pageIndex = findValue(ar.keys, ar.values, "PageIndex");
                String pageSize = findValue(ar.keys, ar.values, "PageSize");
                if (pageIndex == null || pageIndex.equals("")) {
                    pageIndex = "1";
                }
                if (pageSize == null || pageSize.equals("")) {
                    pageSize = "20";
                }
                String keyword = findValue(ar.keys, ar.values, "Keyword");
                if (keyword == null) {
                    keyword = "";
                }
                String PY = findValue(ar.keys, ar.values, "PY");
                if (PY == null) {
                    PY = "";
                }
                int pi = Integer.parseInt(pageIndex);
                int ps = Integer.parseInt(pageSize);
                // 先处理各种情况
                //从本地文件获取EntryPage数据，转换成json返回
                DictionarySearchHelper ds = new DictionarySearchHelper(context, GDictInfo.getDBFile(dictId));
                EntryPage page = ds.getPage(dictId, keyword, pi, ps, PY);
                return new Gson().toJson(page);
            }
        }
        return call(ar.action, ar.model, ar.keys, ar.values);
    }

    /**
     * Does a case-insensitive search for the first "pageindex" key. Returns -1 when the key is
     * absent or list is null, and a null entry throws.
     */
    public int findPageIndex(String[] list) {
        int index = -1;
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].toLowerCase().equals("pageindex")) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Does the same search for "pagesize".
     */
    public int findPageSize(String[] list) {
        int index = -1;
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].toLowerCase().equals("pagesize")) {
                    index = i;
                    break;
                }
            }
        }
        return index;
    }

    /**
     * Matches case-insensitively and the first match wins, so keys {"DictId","dictid"} return the
     * first value. Returns null when keys is null or the key is absent.
     */
    public String findValue(String[] keys, String[] values, String key) {
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].toLowerCase().equals(key.toLowerCase())) {
                    return values[i];
                }
            }
        }
        return null;
    }


    /**
     * Unlike the other two parsers, this returns null on any failure, including an empty body, so
     * callers must check for it.
     */
    public CaseApiResponse callCaseApi(ApiRequest ar) {
        String ret = null;
        CaseApiResponse re = null;

        try {
            ret = callApi(ar);
            //从Json转换
            Gson gson = new Gson();
            re = gson.fromJson(ret, CaseApiResponse.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return re;
    }

    /**
     * Never returns null. A null or empty body gives Code -10000, a body Gson maps to null gives
     * -10002, and any exception gives -10003 with its message. A non-200 reply whose body parses
     * still returns the server's own Code.
     */
    public SimpleApiResponse callSimpleApi(ApiRequest ar) {
        String ret = null;
        SimpleApiResponse re = null;

        try {
            ret = callApi(ar);
            if (ret != null && !ret.equals("")) {
                Gson gson = new Gson();
                re = gson.fromJson(ret, SimpleApiResponse.class);
                if (re == null) {
                    re = new SimpleApiResponse(-10002, "Error in Converting Object!");
                }
            } else {
                re = new SimpleApiResponse(-10000, "Empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
            re = new SimpleApiResponse(-10003, e.getMessage());
        }
        return re;
    }

    /**
     * Follows the same rules as callSimpleApi, except that only the error text is passed to
     * ResultApiResponse.
     */
    public ResultApiResponse callResultApi(ApiRequest ar) {
        String ret = null;
        ResultApiResponse re = null;

        try {
            ret = callApi(ar);
            if (ret != null && !ret.equals("")) {
                Gson gson = new Gson();
                re = gson.fromJson(ret, ResultApiResponse.class);
                if (re == null) {
                    re = new ResultApiResponse("Error in Converting Object!");
                }
            } else {
                re = new ResultApiResponse("Empty");
            }
        } catch (Exception e) {
            e.printStackTrace();
            re = new ResultApiResponse(e.getMessage());
        }
        return re;
    }

    /**
     * Returns the body for any status, so a non-200 reply looks like a normal result. Only an
     * exception yields null. Each call makes a new DefaultHttpClient.
     */
    public String call(String action, String model, String[] keys, String[] values) {
        String result = null;
        try {
            HttpRequestBase httpRequest = HttpRequestFactory.create(context, action, rootUrl, model, this.webAuth, keys, values, null, null);
            HttpClient hc = new DefaultHttpClient();
            HttpResponse httpResponse = hc.execute(httpRequest);
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                HttpEntity httpEntity = httpResponse.getEntity();
                result = EntityUtils.toString(httpEntity);
            } else {
                System.out.println("action = " + action);
                System.out.println("code = " + httpResponse.getStatusLine().getStatusCode());
                System.out.println("reason = " + httpResponse.getStatusLine().getReasonPhrase());
                HttpEntity httpEntity = httpResponse.getEntity();
                result = EntityUtils.toString(httpEntity);
                System.out.println("err result = " + result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
