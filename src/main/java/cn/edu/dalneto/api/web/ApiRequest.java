/*
 * Carries one API call as data: an HTTP action string, a model name that is appended to the root
 * URL, and parallel key and value arrays where keys[i] pairs with values[i]. WebApiServer and
 * AppManager read the public fields directly.
 */
package cn.edu.dalneto.api.web;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class ApiRequest {
    /**
     * These are the same strings as the HttpRequestFactory constants, and create compares the
     * action against those.
     */
    public static final String GET = "get";
    public static final String POST = "post";
    public static final String PUT = "put";
    public static final String DELETE = "delete";

    public String action;
    public String model;
    public String[] keys;
    public String[] values;

    public ApiRequest() {
    }

    public ApiRequest(String action, String model, String[] keys, String[] values) {
        this.action = action;
        this.model = model;
        this.keys = keys;
        this.values = values;
    }

    /**
     * Each value is the current text of the view whose id sits at the same index. If a view is
     * missing or is not a TextView, that slot stays null. Because it reads views, build it on the
     * UI thread.
     */
    public ApiRequest(String action, String model, String[] keys,int[] values, Activity context) {
        this.action = action;
        this.model = model;
        this.keys = keys;
        // 取相应的view值为value
        String[] vs = new String[values.length];
        for (int i=0;i<values.length;i++){
            View view = context.findViewById(values[i]);
            if (view instanceof EditText){
                vs[i] = ((EditText) view).getText().toString();

            }
            if (view instanceof TextView){
                vs[i] = ((TextView) view).getText().toString();
            }
        }
        this.values = vs;
    }

    public ApiRequest(String action, String model) {
        this.action = action;
        this.model = model;
    }
}
