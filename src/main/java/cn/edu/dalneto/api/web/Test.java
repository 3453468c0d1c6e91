/*
 * Sends one POST to the User model with no parameters and fixed credentials, then prints and
 * returns the raw body.
 */
package cn.edu.dalneto.api.web;

import android.content.Context;

public class Test {
    public static String test(Context context){
        WebAuth webAuth = new WebAuth("android","demo_user","YOUR_TOKEN");
        WebApiServer was = new WebApiServer(context,"http://192.168.1.222:8335/api/",webAuth);
        Md5Utils.getMd5Str("111111");
        String ret = was.Post("User",null,null);
        System.out.println(ret);
        return ret;
    }
}
