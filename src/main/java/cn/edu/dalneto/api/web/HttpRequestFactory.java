/*
 * Builds signed Apache HttpClient requests. create appends the model to the root URL, puts keys
 * and values in the query string, picks the request class from the action string and adds auth
 * headers. The Sign header comes from Enc.rsaSign over app id, user id, token and the plain query
 * string, using key text read from an asset. otherkeys and othervalues become a UTF-8 form body,
 * and only for POST and PUT.
 */
package cn.edu.dalneto.api.web;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

public class HttpRequestFactory {
    public static final String GET = "get";
    public static final String POST = "post";
    public static final String PUT = "put";
    public static final String DELETE = "delete";


    /**
     * Whenever keys is non-null, values must be non-null and at least as long as keys. An action
     * matching none of the four constants returns null without headers. For example, root "R",
     * model "User", keys {"a","b"} and values {"1","x y"} give "RUser?a=1&b=x+y".
     */
    public static HttpRequestBase create(Context context, String httpAction, String rootUrl,
                                         String model, WebAuth webAuth,
                                         String[] keys, String[] values, String[] otherkeys, String[] othervalues) throws UnsupportedEncodingException {
        String url = rootUrl + model;
        if (keys != null) {
            // Each value is URL-encoded in the URL, so a space, "&", "=" or "%" stays inside its value;
            // the Sign covers the plain values.
            String[] encoded = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                encoded[i] = values[i] == null ? null : URLEncoder.encode(values[i], "UTF-8");
            }
            url += "?" + getQueryString(keys, encoded);
        }
        // 查询参数可能包含密码，不输出
        System.out.println(rootUrl + model);

        HttpRequestBase request = null;

        if (httpAction.equals(GET)) {
            request = new HttpGet(url);
        }
        if (httpAction.equals(POST)) {
            request = new HttpPost(url);
            if (otherkeys != null && othervalues != null) {
                ((HttpPost) request).setEntity(new UrlEncodedFormEntity(getParam(otherkeys, othervalues),
                        "UTF-8"));
            }
        }
        if (httpAction.equals(PUT)) {
            request = new HttpPut(url);
            if (otherkeys != null && othervalues != null) {
                ((HttpPut) request).setEntity(new UrlEncodedFormEntity(getParam(otherkeys, othervalues),
                        "UTF-8"));
            }

        }
        if (httpAction.equals(DELETE)) {
            request = new HttpDelete(url);
        }

        if (request != null) {
            setHeaders(context, request, webAuth, keys, values);
        }
        return request;
    }

    /**
     * Pairs keys[i] with values[i] in order, and every duplicate key is sent. Null or empty keys
     * give an empty list.
     */
    private static List<NameValuePair> getParam(String[] keys, String[] values) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (keys != null && keys.length > 0) {
            for (int i = 0; i < keys.length; i++) {
                params.add(new BasicNameValuePair(keys[i], values[i]));
            }
        }
        return params;
    }

    /**
     * Prints any failure and returns an empty Sign instead of throwing. A null webAuth is replaced
     * by a default one. Its fields are concatenated as they are, so a null field becomes "null".
     */
    public static String getSign(Context context,WebAuth webAuth, String[] keys, String[] values) {
        String sign = "";
        try {
            if (webAuth == null) {
                webAuth = new WebAuth();
            }
            // 处理默认值
            String rawstr = webAuth.AppId + webAuth.UserId + webAuth.Token + getQueryString(keys, values);

            sign = Enc.rsaSign(rawstr, FileUtils.readAssetsFileString(context, "pubsystem.key"), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sign;
    }

    /**
     * The same, possibly defaulted, webAuth feeds both the plain headers and the signature, so the
     * two always agree.
     */
    private static void setHeaders(Context context, HttpRequestBase httpRequest, WebAuth webAuth, String[] keys, String[] values) {
        // 处理默认值
        if (webAuth == null) {
            webAuth = new WebAuth();
        }

        httpRequest.addHeader("AppId", webAuth.AppId);
        httpRequest.addHeader("Token", webAuth.Token);
        httpRequest.addHeader("Sign", getSign(context, webAuth, keys, values));
        httpRequest.addHeader("UserId", webAuth.UserId);
    }

    /**
     * Joins the pairs as key=value with "&" between them, with no leading "?" and no encoding, so
     * keys {"a","b"} and values {"1","2"} give "a=1&b=2". Null or empty keys give "". An
     * exception, such as values shorter than keys, is printed and the part built so far is
     * returned.
     */
    private static String getQueryString(String[] keys, String[] values) {
        String query = "";
        try {
            if (keys != null && keys.length > 0) {
                for (int i = 0; i < keys.length; i++) {
                    if (keys.length - 1 != i) {
                        query += keys[i] + "=" + values[i] + "&";
                    } else {
                        query += keys[i] + "=" + values[i];
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return query;
    }
}
