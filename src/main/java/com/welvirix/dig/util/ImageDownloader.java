package com.welvirix.dig.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Loads bitmaps on one worker thread, caches them by path, and hands results back through a
 * Handler bound to the creating thread.
 */
public class ImageDownloader {
	
	private final static String TAG = "AsynImageLoader";
	
	/**http请求得到的Bitmap存到memcache*/
	private ImageMemoryCache memcache;
	
	private Queue<Task> taskQueue = null;
	
	private volatile boolean isRunning = false;
	
	public ImageDownloader() {
		this.memcache = new ImageMemoryCache();
		this.taskQueue = new ConcurrentLinkedQueue<Task>();
		isRunning = true;
		// The worker starts in the constructor, so each instance owns one long-lived thread until
		// stopList.
		new Thread(runnable).start();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			Task task = (Task) msg.obj;
			task.callback.loadImage(task.path, task.bitmap);
		}
	};
	
	private Runnable runnable = new Runnable() 
	{
		@Override
		public void run()
		{
			while(isRunning) 
			{
				Task task;
				// taskQueue is a concurrent queue that is added to from the caller's thread and
				// drained here.
				while ((task = taskQueue.poll()) != null) 
				{
					task.bitmap = C.getBitMap(task.path, task.opts);
					// The result is cached even when it is null.
					memcache.addBitmapToCache(task.path, task.bitmap);
					
					if (handler != null) 
					{
						
						Message msg = handler.obtainMessage();
						msg.obj = task;
						handler.sendMessage(msg);
					}
				}
				
				// When the queue is empty the worker sleeps on the runnable's monitor until
				// loadImageAsyn or stopList notifies it; both notify while holding it, so a task
				// added after this check still wakes the worker.
				synchronized (this) {
					try {
						if (isRunning && taskQueue.isEmpty())
							wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	
	public void showImageAsyn(ImageView imageView, String path,
			int defaultImg, int opts) 
	{
		// The tag records which path the view currently expects, so a late callback for a recycled
		// view can be ignored.
		imageView.setTag(path);
		Bitmap bitmap = loadImageAsyn(path, getImageCallback(imageView, defaultImg), opts);
		if (bitmap == null) 
		{
			imageView.setImageResource(defaultImg);
			
		} 
		else
		{
			imageView.setImageBitmap(bitmap);
		}
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	public Bitmap loadImageAsyn(String path, final ImageCallback imageCallback, int opts) 
	{
		Bitmap bitmap = memcache.getBitmapFromCache(path);
		if (bitmap != null) 
		{
			Log.i("Cache", "return : " + path);
		}
		else
		{
			Task task = new Task();
			task.path = path;
			task.callback = imageCallback;
			task.opts = opts;
			
			Log.i(TAG, "new Task :" + path);
			// Task equality is by path alone, so a second request for a path already queued adds
			// its callback to the queued task instead of a second download. The handler reads the
			// callback on this same thread, so it is seen even if the worker takes the task meanwhile.
			Task queued = null;
			for (Task t : taskQueue)
			{
				if (t.equals(task))
				{
					queued = t;
				}
			}
			if (queued == null)
			{
				taskQueue.add(task);
				//唤醒
				synchronized (runnable) 
				{
					runnable.notify();
				}
			}
			else
			{
				final ImageCallback earlier = queued.callback;
				queued.callback = new ImageCallback()
				{
					public void loadImage(String path, Bitmap bitmap)
					{
						earlier.loadImage(path, bitmap);
						imageCallback.loadImage(path, bitmap);
					}
				};
			}
		}
		return bitmap;
	}
	
	public interface ImageCallback
	{
		public void loadImage(String path, Bitmap bitmap);
	}

	class Task{
		/**Bitmap对象的地址*/
		String path;
		
		/**Bitmap对象*/
		Bitmap bitmap;
		
		int opts;
		
		ImageCallback callback;
		
		/**
		 * Throws if o is not a Task.
		 */
		public boolean equals(Object o) {
			Task task = (Task) o;
			return task.path.equals(path);
		}
		
	}
	
	private ImageCallback getImageCallback(final ImageView imageView,final int defaultImg) {
		return new ImageCallback()
		{
			public void loadImage(String path, Bitmap bitmap)
			{
				// Only applies the bitmap if the view has not been rebound to another path in the
				// meantime.
				if (path.equals(imageView.getTag().toString()))
				{
					if (bitmap != null) 
					{
						// Bitmaps smaller than 40 pixels on either side fall back to the default
						// image.
						if (bitmap.getHeight() < 40 || bitmap.getWidth() < 40) 
						{
							imageView.setImageResource(defaultImg);
							Log.i("Image", "pass : = " + path + "," + bitmap.getHeight()
									+ " X " + bitmap.getWidth());
						} 
						else 
						{
							imageView.setImageBitmap(bitmap);
							if (!bitmap.isRecycled()) 
							{
								bitmap.isRecycled();
							}
						}
					} 
					else
					{
						imageView.setImageResource(defaultImg);
						Log.i("Image", "null : " + path);
					}
				}
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		};
	}
	
	public void stopList(){
		// The worker is woken so it leaves its loop.
		this.isRunning  = false;
		this.taskQueue.clear();
		synchronized (runnable) {
			runnable.notify();
		}
	}
	
	public void stop(){
		this.taskQueue.clear();
	}

}
