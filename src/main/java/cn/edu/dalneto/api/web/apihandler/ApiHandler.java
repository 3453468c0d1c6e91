/*
 * Runs runInBackend on a new thread and keeps its value in result, then posts an empty message to
 * a Handler tied to the looper of the thread that built this object; its handleMessage passes
 * result to runInFrontend, or calls runCallBackAfterSkip when isSkipBackEnd is set.
 */
package cn.edu.dalneto.api.web.apihandler;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ApiHandler<T>
{
	
	private T result;
	
	public boolean isSkipBackEnd=false;
	

	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (isSkipBackEnd) {
				runCallBackAfterSkip();
			}
			else{
				runInFrontend(result);
			}
		}
		
	};
	
	public void runCallBackAfterSkip(){
		
	}

	public void doInBackground()
	{
		new Thread()
		{
			@Override
			public void run()
			{
				result = doHardWork();
				Message msg = new Message();
				Bundle bd = new Bundle();
				msg.setData(bd);
				handler.sendMessage(msg);
			}
			private T doHardWork()
			{
				return runInBackend();
			}
		}.start();
	}

	public void call()
	{
		doInBackground();
	}

	protected T runInBackend()
	{
		return null;
	}

	protected void runInFrontend(T data)
	{

	}

}
