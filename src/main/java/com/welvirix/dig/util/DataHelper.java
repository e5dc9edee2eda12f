/*
 * Fetches the text behind a URL on a new background thread and delivers it to a Handler as a
 * Message whose Bundle holds it under the key "content". Each getData call starts a fresh thread
 * on the one shared runnable, which reads the context, url and handler fields only when it runs,
 * so setters called before then change that request.
 */
package com.welvirix.dig.util;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class DataHelper {
	
	
	private Context context;
	
	/**Url地址*/
	private String url;
	
	/**Handler对象*/
	private Handler handler;
	
	private long seconds = 0;

	public DataHelper(Context context,String url,Handler handler) {
		super();
		this.url = url;
		this.handler = handler;
		this.context = context;
	}
	
	public void getData(){
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	Runnable runnable = new Runnable(){
		public void run() {
			Message msg = new Message();
			Bundle data = new Bundle();
			boolean connected = C.isNetworkConnected(context);
			String result = C.getStringFromURL(url);
			// The fetched text is sent when either check passes; only a failed connection check
			// together with an empty result swaps in the fixed fallback message.
			if(connected || result.length()>0){
				data.putString("content", result);
			}else{
				data.putString("content","没有网络连接");
			}
			msg.setData(data);
            if(handler!=null){
            	handler.sendMessage(msg);
            }
		}
	};
	
	public void getData(long milliseconds){
		this.seconds = milliseconds;
		Thread thread = new Thread(runnable);
		thread.start();
	}
	
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public long getSeconds() {
		return seconds;
	}

	public void setSeconds(long seconds) {
		this.seconds = seconds;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

}
