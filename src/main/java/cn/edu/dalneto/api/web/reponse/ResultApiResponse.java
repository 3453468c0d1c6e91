/*
 * Adds a Result string to ApiResponse; the one-argument constructor stores the same value as both
 * Result and Desc.
 */
package cn.edu.dalneto.api.web.reponse;

/**
 * 专门为返回Api操作结果的
 * 
 *
 */
public class ResultApiResponse extends ApiResponse
{
	private String Result;

	public String getResult()
	{
		return Result;
	}

	public void setResult(String result)
	{
		Result = result;
	}

	public ResultApiResponse()
	{

	}

	public ResultApiResponse(String Result)
	{
		super(Result);
		this.Result=Result;
		
	}
}
