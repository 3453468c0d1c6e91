/*
 * Turns the string reply of a StringApiHandler request into hook calls on the thread that handles
 * the reply. runInFrontend parses the reply as a CaseApiResponse, keeps it in car and passes each
 * listed case to onEachCase. An empty or missing list goes to onEmptyCase, a null reply goes to
 * onReturnNull, and any exception from parsing or from the hooks goes to onCastError. By default
 * only onReturnCase acts, showing the case's Info as a short toast in the stored context.
 */
package cn.edu.dalneto.api.web.apihandler;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.edu.dalneto.api.web.ApiRequest;
import cn.edu.dalneto.api.web.reponse.Case;
import cn.edu.dalneto.api.web.reponse.CaseApiResponse;

import com.google.gson.Gson;

public class CaseApiHandler extends StringApiHandler
{
	private CaseApiResponse car;
	
	private Context context;
	
	Handler myHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
		
	};

	public CaseApiHandler(Context context, String action, String model,
			String[] names, String[] values) {
		super(action, model, names, values);
		this.context=context;
	}
	
	public CaseApiHandler(Context context, ApiRequest request)
	{
		super(request.action, request.model, request.keys, request.values);
		this.context=context;
	}
	
	//公共处理
	public String onAnyInfo(String info)
	{
		return info;
	}

	@Override
	protected void runInFrontend(String ret) {
		if(ret!=null)
		{
			try
			{
				car=new Gson().fromJson(ret, CaseApiResponse.class);
				
				if(car.getCases()!=null && car.getCases().size()>0)
				{
					for(int i=0;i<car.getCases().size();i++)
					{
						onEachCase(car.getCases().get(i));
					}
				}
				else
				{
					onEmptyCase(car);
				}
				
			}
			catch(Exception e)
			{
				onCastError(ret);
			}
		}
		else
		{
			onReturnNull();
		}
	}
	
	//数据为空时
	
	public void onEmptyCase(CaseApiResponse car)
	{
		
	}
	
	//一次返回多个Case的处理
	public void onEachCase(Case c)
	{
		// Compares against the Result of the reply just parsed into car; for example, Result 1
		// sends the case with code 1 to onReturnCase and cases with codes 0 and 2 to onOtherCase.
		if(c.getCode()==car.getResult())
		{
			onReturnCase(c);
		}
		else
		{
			onOtherCase(c);
		}
	}
	
	//一次返回多个Case，其余非Result的Case处理
	
	public void onOtherCase(Case c)
	{
		
	}
	
	//一次返回一个Case且这个Case是Result的处理
	public void onReturnCase(Case c)
	{
		Toast.makeText(context, c.getInfo(), Toast.LENGTH_SHORT).show();
	}
	
	public void onReturnNull()
	{
		
	}
	
	public void onCastError(String ret)
	{
		
	}
	
}
