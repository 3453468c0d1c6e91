/*
 * One result entry: a numeric flag and code, a message in Info and a string payload in Data. The
 * SUCCESS, FAILURE and ERROR constants name the values 0, 1 and 2. CaseApiHandler toasts Info when
 * a case's code equals its response's Result.
 */
package cn.edu.dalneto.api.web.reponse;

/**
 * Web Api通用实体
 * 
 * 以json返回，
 * 
 * 在Json中表示为Cases
 * 
 */

public class Case
{
	public static final int SUCCESS=0;
	
	public static final int FAILURE=1;
	
	public static final int ERROR=2;

	private int Flag;
	
	private int Code;
	
	private String Info;
	
	private String Data;
	
	public int getFlag()
	{
		return Flag;
	}

	public void setFlag(int flag)
	{
		Flag = flag;
	}

	public int getCode()
	{
		return Code;
	}

	public void setCode(int code)
	{
		Code = code;
	}

	public String getInfo()
	{
		return Info;
	}

	public void setInfo(String info)
	{
		Info = info;
	}

	public String getData()
	{
		return Data;
	}

	public void setData(String data)
	{
		Data = data;
	}

	public Case(int code, String info)
	{
		super();
		Code = code;
		Info = info;
	}

	public Case(int code, String info,String data)
	{
		super();
		Code = code;
		Info = info;
		Data= data;
	}
	
	
}
