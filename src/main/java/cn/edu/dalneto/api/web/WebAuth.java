/*
 * Holds an app id, a user id and a token together as a plain value object with public fields.
 */
package cn.edu.dalneto.api.web;

public class WebAuth {
    public String AppId;
    public String UserId;
    public String Token;

    public WebAuth() {
    }

    public WebAuth(String appId, String userId, String token) {
        this.AppId = appId;
        this.UserId = userId;
        this.Token = token;
    }

    public String getUserId() {
        return UserId;
    }
}
