/*
 * Shows one page of a category as a grid of up to six titled thumbnails, and moves with
 * remote-control keys between pages, a detail screen and the channel screen. onCreate reads the
 * category id, page index and cursor positions from the intent extras, then asks DataHelper for
 * the page; the reply reaches myHandler, which parses it with formList, binds it into the grid and
 * restores the selection. Paging restarts this activity with l_page moved by one and the cursor
 * set to the first or last cell. c_page and c_pos pass through unchanged so toChannel can reopen
 * the channel screen where it was.
 */
package com.welvirix.dig;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.welvirix.dig.util.C;
import com.welvirix.dig.util.DataHelper;
import com.welvirix.dig.util.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListActivity extends Activity {
	/**
	 * c_page and c_pos are never changed in this class; they are only forwarded to the next
	 * ListActivity or back to ChannelActivity.
	 */
	private int c_page,c_pos;
	/**
	 * l_id picks the category and l_page the zero-based page index sent in the request. l_pos is
	 * the selected cell, kept in step with the grid by the selection listener and onKeyDown.
	 */
	private int l_id, l_page,l_pos;
	private List<HashMap<String, Object>> data;
	private SimpleAdapter adapter;
	private GridView gridview;
	/**
	 * Stays false until handleMessage has filled the grid, so clicks that come earlier only show a
	 * message.
	 */
	private boolean flag;
	private ImageDownloader imageDownloader;
	private ImageButton back_channel;
	private ImageView prev_page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);

		// getInt yields 0 for any key that is absent, so a missing extra means category 0, the
		// first page and the first cell.
		Bundle bundle = this.getIntent().getExtras();
		l_id = bundle.getInt("l_id");
		c_page = bundle.getInt("c_page");
		l_page = bundle.getInt("l_page");
		l_pos = bundle.getInt("l_pos");
		c_pos = bundle.getInt("c_pos");

		imageDownloader = new ImageDownloader();

		back_channel = (ImageButton) this.findViewById(R.id.back_channel);
		back_channel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.requestFocus();
				toChannel();
			}
		});
		back_channel.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.gdzt);
				} else {
					v.setBackgroundResource(R.drawable.gdzt_link);
				}
			}
		});
		prev_page = (ImageView) this.findViewById(R.id.l_prev_page);
		// Must run after prev_page is found and the extras are read, because it tests l_page.
		setBackground();
		gridview = (GridView) findViewById(R.id.l_gridView1);

		flag = false;
		myHandler mHandler = new myHandler();
		// The request asks for six items at page index l_page; its result comes back through
		// mHandler, which builds the grid.
		DataHelper dh = new DataHelper(
				this,
				"http://www.media-site.example/category/detail.dhtml?output=tv&pagesize=6&id="
						+ l_id + "&pageindex=" + l_page, mHandler);
		dh.getData(600);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@SuppressLint("HandlerLeak")
	class myHandler extends Handler {
		// 定义处理消息的方法;
		public void handleMessage(Message msg) {
			// The response text is read from the "content" entry of the message data; on a parse
			// failure formList returns what it managed to build, possibly an empty list.
			String result = msg.getData().getString("content");
			data = formList(result);
			adapter = new SimpleAdapter(ListActivity.this, data,
					R.layout.activity_listitem, new String[] { "title",
							"imgurl" }, new int[] { R.id.li_textView1,
							R.id.li_imageView1 });
			// Values beginning with "http" in an ImageView are loaded asynchronously with
			// R.drawable.backup shown meanwhile; titles go straight into the TextView. Returning
			// false lets SimpleAdapter bind the value itself.
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {

					String info = (String) data;
					if (view instanceof ImageView && info.startsWith("http")) {
						ImageView iv = (ImageView) view;
						// 异步加载图片
						imageDownloader.showImageAsyn(iv, info, R.drawable.backup, 3);
						return true;
					} else if (view instanceof TextView) {
						TextView tv = (TextView) view;
						tv.setText(info);
						return true;
					}

					return false;
				}
			});
			gridview.setAdapter(adapter);

			gridview.requestFocus();
			// Restores the cursor passed in: 0 after paging right, 5 after paging left.
			gridview.setSelection(l_pos);
			flag = true;
			System.gc();
			// Tracks the selected cell so onKeyDown and onStop work from the current position.
			gridview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					l_pos = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (C.isNetworkConnected(ListActivity.this)) {
						if (flag) {
							// Marks the clicked cell with more2; onStop sets it back to more1 when
							// the screen is left.
							view.findViewById(R.id.li_imageView2)
									.setBackgroundResource(R.drawable.more2);
							@SuppressWarnings("unchecked")
							HashMap<String, Object> map = (HashMap<String, Object>) parent
									.getItemAtPosition(position);
							Bundle bundle = new Bundle();

							// formList stored the id as a string, so it is converted back to an
							// int for DetailActivity.
							bundle.putInt("d_id",
									Integer.valueOf(map.get("id").toString()));
							Intent intent = new Intent(ListActivity.this,
									DetailActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						} else {
							C.msgbox(ListActivity.this, "数据正在加载中");
						}
					} else {
						C.msgbox(ListActivity.this, "当前设备没有接入网络，请先检查网络连接");
					}
				}
			});
			
		}
	}

	/**
	 * Turns each element of the JSON "list" array into a map with id, imgurl and title. A missing
	 * key or bad JSON ends the loop; items already parsed stay in the list and a message is shown.
	 */
	private List<HashMap<String, Object>> formList(String result) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			JSONObject jsonobject = new JSONObject(result);
			JSONArray jsonarray = jsonobject.getJSONArray("list");
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject js = jsonarray.getJSONObject(i);
				HashMap<String, Object> hm = new HashMap<String, Object>();
				String s = js.getString("id");
				hm.put("id", s);
				s = js.getString("imgurl");
				hm.put("imgurl", s);

				s = js.getString("title");
				// Titles carry HTML-escaped ampersands; only "&amp;" is unescaped, other entities
				// are left as they are.
				if (s.contains("&amp;")) {
					s = s.replace("&amp;", "&");
				}
				// Long titles are cut to 36 characters plus "...", so a 40-character title becomes
				// 39 characters.
				if (s.length() > 36) {
					s = s.substring(0, 36) + "...";
				}
				hm.put("title", s);
				list.add(hm);
			}
		} catch (Exception e) {
			Log.v("content fetch", "false");
			e.printStackTrace();
			C.msgbox(ListActivity.this, "数据未加载成功，请重试");
		}
		return list;
	}

	/**
	 * Reopens ChannelActivity at the saved page and position and finishes this one; without a
	 * network connection it only shows a message and stays.
	 */
	private void toChannel() {
		if (C.isNetworkConnected(this)) {
			Bundle bundle = new Bundle();
			bundle.putInt("c_page", c_page);
			bundle.putInt("c_pos", c_pos);
			Intent intent = new Intent(ListActivity.this, ChannelActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		} else {
			C.msgbox(this, "当前设备没有接入网络，请先检查网络连接");
		}
	}

	/**
	 * Grey arrow on page 0, where left cannot page back, and orange otherwise, matching the l_page
	 * > 0 test in onKeyDown.
	 */
	private void setBackground() {
		if (l_page == 0) {
			prev_page.setImageResource(R.drawable.zt_left_jt_hui);
		} else {
			prev_page.setImageResource(R.drawable.zt_left_jt_cheng);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, left and right are always consumed, so the grid does not move its selection a
		// second time; other keys go to the default handling.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toChannel();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// The page size in the request is 6, so position 5 is the last cell; moving right from
			// it opens the next page with the cursor on its first cell instead of moving within
			// this grid. A shorter page stops on its last item.
			if (l_pos == 5) {
				if (C.isNetworkConnected(this)) {
					imageDownloader.stopList();
					Bundle bundle = new Bundle();
					// The current activity is finished after starting the next page, so paging
					// does not pile up ListActivity instances on the back stack.
					l_page++;
					bundle.putInt("c_page", c_page);
					bundle.putInt("l_page", l_page);
					bundle.putInt("l_id", l_id);
					bundle.putInt("c_pos", c_pos);
					bundle.putInt("l_pos", 0);
					Intent intent = new Intent(ListActivity.this,
							ListActivity.class);
					intent.putExtras(bundle);
					startActivity(intent);
					overridePendingTransition(R.anim.from_right, R.anim.to_left);
					finish();
				} else {
					C.msgbox(this, "当前设备没有接入网络，请先检查网络连接");
				}
			} else if (l_pos < gridview.getCount() - 1) {
				l_pos++;
				gridview.setSelection(l_pos);
			}
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			// On the first cell of page 0 the key is consumed and nothing happens.
			if (l_pos == 0) {
				if (l_page > 0) {
					if (C.isNetworkConnected(this)) {
						imageDownloader.stopList();
						Bundle bundle = new Bundle();
						l_page--;
						bundle.putInt("c_page", c_page);
						bundle.putInt("l_page", l_page);
						bundle.putInt("l_id", l_id);
						bundle.putInt("c_pos", c_pos);
						// The previous page opens with the cursor on cell 5, the last cell of a
						// six-item page.
						bundle.putInt("l_pos", 5);
						Intent intent = new Intent(ListActivity.this,
								ListActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						overridePendingTransition(R.anim.from_left,
								R.anim.to_right);
						finish();
					} else {
						C.msgbox(this, "当前设备没有接入网络，请先检查网络连接");
					}
				}
			} else {
				l_pos--;
				gridview.setSelection(l_pos);
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onStop() {
		// Resets the indicator that a click set to more2, so the cell looks normal when this
		// screen shows again.
		View v = gridview.getChildAt(l_pos);
		// 数据未加载完或位置超出当前页条目时没有对应子视图
		if (v != null) {
			v.findViewById(R.id.li_imageView2).setBackgroundResource(
					R.drawable.more1);
		}
		super.onStop();
	}
}
