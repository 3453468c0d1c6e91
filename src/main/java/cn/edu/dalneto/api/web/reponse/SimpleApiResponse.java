/*
 * Adds an integer Code to ApiResponse's description; the two-argument constructor sets both.
 */
package cn.edu.dalneto.api.web.reponse;

public class SimpleApiResponse extends ApiResponse
{
	public int Code;

	public int getCode()
	{
		return Code;
	}

	public void setCode(int code)
	{
		Code = code;
	}

	public SimpleApiResponse()
	{

	}

	public SimpleApiResponse(int code, String desc)
	{
		super(desc);
		this.Code = code;
	}

}
