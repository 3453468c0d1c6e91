/*
 * Empty success, error and failure hooks that subclasses can override.
 */
package cn.edu.dalneto.api.web.apihandler;

public class ApiCallback
{
    public void onSuccess()
    {

    }

    public void onError()
    {

    }

    public void onFail()
    {

    }
}
