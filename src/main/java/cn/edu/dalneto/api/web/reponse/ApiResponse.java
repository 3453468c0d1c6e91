/*
 * Holds a single description string, reachable through the public field or its accessors.
 */
package cn.edu.dalneto.api.web.reponse;

public class ApiResponse
{
	public String Desc;

	public String getDesc()
	{
		return Desc;
	}

	public void setDesc(String desc)
	{
		Desc = desc;
	}

	public ApiResponse()
	{

	}

	public ApiResponse(String desc)
	{
		this.Desc = desc;
	}

}
