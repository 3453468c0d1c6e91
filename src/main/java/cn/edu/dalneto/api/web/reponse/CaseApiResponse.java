/*
 * Reply made of a Result status and a list of Cases. FindCase returns the first case whose code
 * equals the argument, and getResultCase returns the first case whose code equals Result. Both
 * scan in list order and return null when no case matches. Cases starts as an empty list, so both
 * lookups give null when nothing was set.
 */
package cn.edu.dalneto.api.web.reponse;

import java.util.ArrayList;
import java.util.List;

public class CaseApiResponse
{
	//状态值
	/*
	 * 0:成功
	 * 1:失败
	 * 2:异常Exception
	 */
	//-----------------------------------------------------------------------
	private int Result;
	
	//获取所有的Case
	private List<Case> Cases = new ArrayList<Case>(); 
	
	public List<Case> getCases()
	{
		return Cases;
	}

	public void setCases(List<Case> cases)
	{
		Cases = cases;
	}

	public int getResult()
	{
		return Result;
	}

	public void setResult(int result)
	{
		Result = result;
	}
	
	//根据Code寻找某一个Case
	public Case FindCase(int code)
	{
		Case c=null;
		for(int i=0;i<Cases.size();i++)
		{
			if(Cases.get(i).getCode()==code)
			{
				c=Cases.get(i);
				break;
			}
		}
		
		return c;
	}
	
	public Case getResultCase()
	{
		Case c=null;
		for(int i=0;i<Cases.size();i++)
		{
			if(Cases.get(i).getCode()==Result)
			{
				c=Cases.get(i);
				break;
			}
		}
		
		return c;
	}
	
	
}
