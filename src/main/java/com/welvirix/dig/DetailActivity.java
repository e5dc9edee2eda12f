/*
 * Shows one article on a TV-style screen. onCreate requests JSON for the id passed in the Intent,
 * and myHandler turns the response into a list with formList, renders the first entry as HTML in a
 * WebView and posts runnable to fill a GridView with the remaining image entries. The grid loads
 * images three at a time: flag and from track that paging, while d_pos and d_maxpos drive the
 * arrow shading in setBackground. Clicking an image opens DialogActivity with the full URL list,
 * and returning from it puts focus back on the grid.
 */
package com.welvirix.dig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;

import com.welvirix.dig.util.C;
import com.welvirix.dig.util.DataHelper;
import com.welvirix.dig.util.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DetailActivity extends Activity {

	/**
	 * Read from the Intent extra d_id and appended to the request URL.
	 */
	int d_id;
	private WebView browser;
	private ProgressDialog progressBar;
	private RelativeLayout relativeLayout1;
	private GridView gv;
	/**
	 * Prefix of data currently bound to the grid; with three or fewer images it is the same list
	 * object as data.
	 */
	private List<HashMap<String, Object>> tempdata; // 显示数据
	/**
	 * Image entries, each a map with key url, left after the title entry has been removed.
	 */
	private List<HashMap<String, Object>> data; // 显示数据
	private SimpleAdapter adapter;
	private ImageView up;
	private ImageView down;
	/**
	 * The title entry taken off data, holding title, content and utime.
	 */
	private HashMap<String, Object> firstdata;
	/** 当前所在组件位置（第几个组件） 以0开始（第一个） */
	int d_pos = 0;
	/**
	 * Number of image entries; setBackground greys the down arrow when d_pos equals d_maxpos - 1.
	 */
	int d_maxpos = 0;

	private LinearLayout mll;
	/**
	 * All image URLs in data order, handed to DialogActivity so it can page past the part the grid
	 * has loaded.
	 */
	private ArrayList<String> imglist;

	private ImageDownloader imageDownloader;

	private ImageButton back_list;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);
		up = (ImageView) findViewById(R.id.d_imageView6);
		down = (ImageView) findViewById(R.id.d_imageView5);
		relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);

		back_list = (ImageButton) findViewById(R.id.d_imageView1);
		gv = (GridView) findViewById(R.id.gridView1);
		imageDownloader = new ImageDownloader();

		// Built in code with the application context and added to mll, which stays invisible until
		// onPageFinished shows it.
		browser = new WebView(getApplicationContext());

		// 设置显示数据
		d_id = this.getIntent().getExtras().getInt("d_id");
		Log.i(TAG, "id = " + d_id);

		mll = (LinearLayout) findViewById(R.id.LinearLayout1);
		mll.addView(browser);

		mll.setVisibility(View.INVISIBLE);

		// 使webview背景透明
		browser.setBackgroundColor(Color.argb(0, 0, 0, 0));
		browser.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		browser.setHorizontalScrollBarEnabled(false);
		browser.setVerticalScrollBarEnabled(true);
		// Plays the scale animation on the container each time the web view gains focus.
		browser.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Animation animation = AnimationUtils.loadAnimation(
							DetailActivity.this, R.anim.scale);
					mll.startAnimation(animation);
				}
			}
		});
		// Requesting focus first gives the button its hover background before toList either
		// finishes the activity or only shows a message.
		back_list.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				v.requestFocus();
				toList();
			}
		});
		back_list.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.cont_fhlb_hover);
				} else {
					v.setBackgroundResource(R.drawable.cont_fhlb);
				}
			}
		});

		myHandler handler = new myHandler();
		// 读取内容数据
		DataHelper d = new DataHelper(DetailActivity.this,
				"http://www.dig24.cn/content/detail.dhtml?output=tv&id=" + d_id,
				handler);
		// The handler passed in receives the response, and handleMessage reads it from the content
		// key; myHandler was created on this thread, so that code runs here too.
		d.getData(600L); // 开始获取数据

	}

	/**
	 * 自定义句柄，处理收到的消息 由单独线程获取到的数据，直接返回到handler来显示 在显示值的地方，使用adapter
	 * */
	@SuppressLint("HandlerLeak")
	class myHandler extends Handler {
		// 接收消息并处理
		@Override
		public void handleMessage(Message msg) {
			// formList returns an empty list when parsing fails before the title entry, which
			// takes the error branch: a message, then toList.
			String result = msg.getData().getString("content");
			data = formList(result);

			if (!data.isEmpty()) {
				if (data.size() > 0) {
					// After this removal only images remain, so grid positions match indexes into
					// data and imglist.
					firstdata = data.remove(0);// 删除第一个元素，因为是标题，不放在图片列表

					String time = (String) firstdata.get("utime");

					// Turns a value shaped like YYYY-MM-DDThh:mm into YYYY-MM-DD  hh:mm.
					time = time.replace("T", "  "); // 创建时间

					String title = (String) firstdata.get("title"); // 标题

					String content = (String) firstdata.get("content");

					// 去除a链接
					Document doc = Jsoup.parse(content);
					// Links lose their href so they cannot be followed, inline styles are dropped
					// so the body style governs, and each image is set to 600px wide and centered.
					doc.select("a").removeAttr("href");
					doc.select("[style]").removeAttr("style"); // 去除style元素
					Elements ies = doc.select("img");
					for (Element e : ies) {
						e.attr("width", "600px");
					}
					doc.select("img").wrap("<center></center>");
					content = doc.html();

					String showPage;
					// When utime holds the text null, the header leaves out the favourite-time
					// line.
					if (time.equals("null")) {
						showPage = "<html><body style='font-size:25px;padding-left:30px;padding-right:10px;padding-bottom:30px;padding-top:20px;'>"
								+ "<h1 align='center'>"
								+ title
								+ "</h1>"
								+ content + "</body></html>";
					} else {
						showPage = "<html><body style='font-size:25px;padding-left:30px;padding-right:10px;padding-bottom:30px;padding-top:20px;'>"
								+ "<h1 align='center'>"
								+ title
								+ "</h1><h3 align='center'>收藏时间  : "
								+ time
								+ "</h3>"
								+ content + "</body></html>";
					}

					WebSettings settings = browser.getSettings();
					settings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
					settings.setDefaultTextEncodingName("UTF-8");
					settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 优先使用缓存
					browser.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

					// Cancelable dialog that stays up until the WebView reports the page finished.
					progressBar = ProgressDialog.show(DetailActivity.this,
							"页面正在加载中...", "Loading...", false, true);
					browser.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							Log.i("webview", "Finished loading URL: " + url);
							// The dialog is dismissed only once, even if onPageFinished fires more
							// than once; the article is shown even if the user cancelled the dialog.
							if (progressBar.isShowing()) {
								progressBar.dismiss();
							}
							mll.setVisibility(View.VISIBLE);
						}
					});

					// With a null base URL, relative paths in the content are not resolved against
					// any site.
					browser.loadDataWithBaseURL(null, showPage, "text/html",
							"utf-8", null);

					Handler myhandler = new Handler();
					// Posting to a Handler on this thread runs runnable only after handleMessage
					// returns, so the grid fills after the page load has begun.
					myhandler.post(runnable); // 更新图片
				}
			} else {
				// 提示错误
				C.msgbox(DetailActivity.this, "数据未加载成功，请重试");

				toList();
			}

		}
	}

	/**
	 * True while images beyond those in tempdata remain to be appended.
	 */
	private boolean flag = false;
	/** 从第几个开始显示图片 */
	int from = 0;
	/** 在GridView里显示图片列表 */
	Runnable runnable = new Runnable() {
		public void run() {
			// When no image passed formList's .jpg filter, the image panel is hidden and focus
			// goes to the back button.
			if (data.size() > 0) {
				imglist = new ArrayList<String>();
				// 放入图片地址
				for (int c = 0; c < data.size(); c++) {
					imglist.add((String) data.get(c).get("url"));
				}

				d_maxpos = data.size();
				Log.i(TAG, "maxpos = " + d_maxpos);
				setBackground();
				// Example with 7 images: this loop takes indexes 0-2 and sets from to 3. Selecting
				// the last grid item adds 3-5 and sets from to 6. Selecting it again adds 6, the
				// loop ends before reaching from + 3, tempdata.size() equals 7 and flag turns
				// false.
				if (d_maxpos > 3) {// 大于三个元素，分页显示
					tempdata = new ArrayList<HashMap<String, Object>>();

					for (int c = from; c < d_maxpos; c++) {
						tempdata.add(data.get(c));
						// tempdata.size() starts equal to from, so from + 3 marks a full page of
						// three.
						if (tempdata.size() == from + 3) {
							flag = true;
							from += 3;
							break;
						}
					}

				} else {
					// 不大于3个 ，一次显示
					flag = false;
					tempdata = data;
				}
				// 创建图文混排对象
				adapter = new SimpleAdapter(DetailActivity.this, tempdata,
						R.layout.activity_detailitem, new String[] { "url" },
						new int[] { R.id.di_imageview });

				// Inside setViewValue, data is the bound url value, not the field. Values starting
				// with http get an async download into the cell with a placeholder; other values
				// return false so SimpleAdapter binds them itself.
				adapter.setViewBinder(new ViewBinder() {
					public boolean setViewValue(View view, Object data,
							String textRepresentation) {
						String url = (String) data;
						if (view instanceof ImageView && url.startsWith("http")) {
							ImageView iv = (ImageView) view;
							imageDownloader.showImageAsyn(iv, url,
									R.drawable.backup, 3);
							return true;
						} else
							return false;
					}
				});

				gv.setAdapter(adapter);
				gv.requestFocus();

				System.gc();

				// Selection drives the arrow shading and the lazy paging: reaching the last loaded
				// item while flag is set appends the next page.
				gv.setOnItemSelectedListener(new OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						d_pos = position;
						setBackground();

						// 当已经选择到最后一个item时，同时存在分页
						if (flag && d_pos + 1 == parent.getCount()) {
							for (int c = from; c < d_maxpos; c++) {
								tempdata.add(data.get(c));
								if (tempdata.size() == from + 3) {
									from += 3;
									break;
								}
							}

							if (tempdata.size() == d_maxpos) // 数据已全部加载，停止分页
								flag = false;

							// The adapter still wraps tempdata, so notifying it is enough to show
							// the appended entries.
							SimpleAdapter adapter = (SimpleAdapter) gv
									.getAdapter();
							adapter.notifyDataSetChanged();
							System.gc();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});
				gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View view,
							int pos, long id) {
						// Opens the viewer only when online, passing the clicked position and the
						// full URL list, and moves focus to the back button.
						if (C.isNetworkConnected(DetailActivity.this)) {
							// 跳转
							Bundle b = new Bundle();
							b.putInt("pos", pos);
							b.putStringArrayList("imglist", imglist);
							Intent i = new Intent(DetailActivity.this,
									DialogActivity.class);
							i.putExtras(b);

							startActivityForResult(i, 0);
							back_list.requestFocus();
						} else {
							// 提示错误
							C.msgbox(DetailActivity.this, "当前设备没有接入网络，请先检查网络连接");
						}

					}
				}); // 单击事件

			} else {
				relativeLayout1.setVisibility(View.GONE);
				back_list.requestFocus();
			}

		}
	};

	/**
	 * Greys the up arrow at the first image and the down arrow at the last; with a single image
	 * both are grey.
	 */
	public void setBackground() {
		if (d_pos == 0) {
			up.setBackgroundResource(R.drawable.left_top_hui);
		} else {
			up.setBackgroundResource(R.drawable.left_top);
		}

		if (d_pos == (d_maxpos - 1)) {
			down.setBackgroundResource(R.drawable.left_bottom_hui);
		} else {
			down.setBackgroundResource(R.drawable.left_bottom);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	};

	/**
	 * Leaves the screen only when the network is connected; offline it shows a message and stays.
	 */
	private void toList() {
		if (C.isNetworkConnected(DetailActivity.this)) {

			DetailActivity.this.finish();
		} else {
			// 提示错误
			C.msgbox(DetailActivity.this, "当前设备没有接入网络，请先检查网络连接");

		}
	}

	private final String TAG = "MiTV_DetailActivity";

	/**
	 * 通过json初始化数据
	 * */
	private List<HashMap<String, Object>> formList(String result) {
		HashMap<String, Object> map;
		// Builds one title map from the content object, then one map per imglist entry whose
		// imgurl contains .jpg. For example, [a.jpg, b.png, c.jpg] yields three maps in all.
		List<HashMap<String, Object>> ls = new ArrayList<HashMap<String, Object>>();
		String url = "";
		try {
			JSONObject json = new JSONObject(result);
			JSONObject article = json.getJSONObject("content");
			map = new HashMap<String, Object>();

			String title = article.getString("title");
			map.put("title", title);

			String content = article.getString("content");
			map.put("content", content);

			String time = article.getString("utime");
			map.put("utime", time);

			ls.add(map);

			JSONArray images = json.getJSONArray("imglist");

			for (int i = 0; i < images.length(); i++) {
				map = new HashMap<String, Object>();
				JSONObject image = images.getJSONObject(i);
				url = image.getString("imgurl");
				if (url.contains(".jpg")) {
					// 将图片地址存入列表
					map.put("url", image.getString("imgurl"));
					ls.add(map);
				}
			}

		} catch (Exception ex) {
			// Any parse error stops the work and returns what was added so far: nothing if content
			// is missing, only the title map if imglist is missing.
			Log.v("content fetch", "false");
			ex.printStackTrace();
		}

		return ls;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		// Back is always consumed, even when toList stays on screen.
		case KeyEvent.KEYCODE_BACK:
			toList();
			result = true;
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Tears down the WebView added by hand in onCreate, then calls the downloader's stopList.
		if (browser != null) {
			browser.removeAllViews();
			browser.destroy();
		}
		imageDownloader.stopList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from DialogActivity puts focus back on the grid, undoing the move to the back
		// button made when it opened.
		gv.requestFocus();
	}

}
