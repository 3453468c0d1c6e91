/*
 * Sends one request off the UI thread. doInBackground uses only the first ApiRequest and passes it
 * to the shared AppManager server's call, which skips the local routing in callApi. onPostExecute
 * prints the raw body, which is null when no request was given.
 */
package cn.edu.dalneto.api.web;

import android.content.Context;
import android.os.AsyncTask;

public class ApiRequestTask extends  AsyncTask<ApiRequest, Integer, String>{

    private Context context;

    public ApiRequestTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(ApiRequest... requests) {
        if (requests != null && requests.length >0 ){
            ApiRequest ar = requests[0];
            WebApiServer was = AppManager.Instance.getWebApiServer();
            return was.call(ar.action,ar.model,ar.keys,ar.values);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String s) {
        System.out.println("re = " + s);
    }
}
