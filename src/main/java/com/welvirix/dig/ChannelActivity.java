/*
 * Shows one page of up to six categories in a grid, with four pages (0–3) shaded by dots and
 * arrows. The category JSON is fetched through DataHelper, and myHandler turns it into rows and
 * binds them with a SimpleAdapter. Its ViewBinder loads images asynchronously. The selected index
 * c_pos is kept in step by the grid's selection listener and by onKeyDown. Moving left or right
 * past the edge of a page relaunches this activity with the next or previous page. Clicking a cell
 * starts ListActivity with that category's id, and Back returns to WelcomeActivity.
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

public class ChannelActivity extends Activity  {
	private List<HashMap<String, Object>> data;
	private SimpleAdapter adapter;
	private String result;
	private ImageDownloader imageDownloader;
	private GridView gridview;
	private ImageButton back_welcome;
	private ImageView prev_page;
	private ImageView next_page; 
	
	/**
	 * c_pos is the selected cell on this page (0–5), c_page is the page index, and c_maxpos is how
	 * many items formList put on this page.
	 */
	int c_pos;
	int c_page;
	int c_maxpos;
	
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel);
		Bundle bundle = getIntent().getExtras();
		// Both values must come from the launching Intent's extras. A missing key reads as 0,
		// meaning the first page and the first cell.
		c_page = bundle.getInt("c_page");
		c_pos = bundle.getInt("c_pos");
		imageDownloader = new ImageDownloader();
		
		back_welcome = (ImageButton) findViewById(R.id.back_welcome);
		back_welcome.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.requestFocus();
				toWelcome();
			}
		});
		
		back_welcome.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			    if(hasFocus)
			    	v.setBackgroundResource(R.drawable.ys_dk_logo_hover);
			    else
			    	v.setBackgroundResource(R.drawable.ys_dk_logo);
			}
		});
		
		prev_page = (ImageView) findViewById(R.id.c_prev_page);
		next_page = (ImageView) findViewById(R.id.c_next_page);
		// Must run after prev_page and next_page are looked up, because it sets their images.
		setBackground();

		gridview = (GridView) findViewById(R.id.c_gridView1);
		myHandler handler = new myHandler();
		// The grid stays empty until myHandler receives the fetched text under the "content" key.
		new DataHelper(this,
				"http://www.videosite.example/category/list.dhtml?output=tv",
				handler).getData(600L);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	private List<HashMap<String, Object>> formList(String result) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		try {
			JSONArray array = new JSONObject(result).getJSONArray("category");
			// Paging is done by skipping entries. For example, page 2 starts at index 12 and the
			// break below stops after six items, so it holds indices 12–17, or fewer if the array
			// is shorter.
			for (int i = c_page * 6; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i); 
				HashMap<String, Object> item = new HashMap<String, Object>();
				String id = obj.getString("id");
				item.put("id",id);
				String imgurl = "http://www.videosite.example/images/tv/"+id+".jpg";				
				item.put("imgurl", imgurl);
				item.put("name","     "+obj.getString("name"));
				list.add(item);
				if (list.size() > 5) break;
			}

		} catch (Exception e) {
			Log.v("content fetch", "false");
			e.printStackTrace();
			C.msgbox(ChannelActivity.this, "数据未加载成功，请重试");
		}
		// onKeyDown uses this count to stop rightward moves at the last real item.
		c_maxpos = list.size();        //当前页的条目数
		return list;
	}

	@SuppressLint("HandlerLeak")
	class myHandler extends Handler {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			result = bundle.getString("content");
			data = formList(result);
			
			adapter = new SimpleAdapter(ChannelActivity.this,
					data, R.layout.activity_channelitem,
					new String[] { "name", "imgurl" },
					new int[] { R.id.ci_textView1, R.id.ci_imageView1 });
			adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View view, Object data,
						String textRepresentation) {
					boolean result = true;
					// Both bound columns are Strings. Only a value starting with "http" in an
					// ImageView is loaded as an image; other views report false so the adapter
					// falls back to its default binding.
					String info = (String) data;
					if ((view instanceof ImageView) && info.startsWith("http")) {
						imageDownloader.showImageAsyn((ImageView) view,
								info, R.drawable.backup1, 1);
					} else if (view instanceof TextView){
						TextView tv = (TextView)view;
						tv.setText(info);
					} else {
						result = false;
					}
					return result;
				}
			});

			gridview.setAdapter(adapter);
			gridview.requestFocus();  //获取焦点
			// Restores the position passed in the extras. For example, it is 5 after arriving from
			// the next page with the left key.
			gridview.setSelection(c_pos);  //定位到指定索引位置
			System.gc();
			gridview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){ 

			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {     
			    	// Keeps c_pos in step with the focused cell, so key navigation and the click
			    	// handler see the current position.
			    	c_pos = position;
			    }

			    public void onNothingSelected(AdapterView<?> parent) {     

			    }     

			});  
			
			// 点击项目执行List载入操作
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (C.isNetworkConnected(ChannelActivity.this)) {  //判断是否连接网络
						View iv = view.findViewById(R.id.ci_imageView2);
						iv.setBackgroundResource(R.drawable.more2);
						// The item is one of the HashMaps built by formList. Its "id" must parse
						// as an int, otherwise Integer.valueOf throws.
						HashMap<String, Object> itemmap = (HashMap<String, Object>) parent.getItemAtPosition(position); 
						Bundle bundle = new Bundle();
						bundle.putInt("l_id", Integer.valueOf(itemmap.get("id").toString()));
						bundle.putInt("c_page", c_page);
						// The list opens at its first page and cell, and the current channel page
						// and position are carried along in the extras.
						bundle.putInt("l_page", 0);
						bundle.putInt("c_pos",c_pos);
						bundle.putInt("l_pos",  0);
						Intent intent = new Intent(ChannelActivity.this,ListActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);
						// Finishing here keeps this activity off the back stack.
						finish();
					} else {				
					    C.msgbox(ChannelActivity.this,"当前设备没有接入网络，请先检查网络连接");
					}						
				}
			});
			
		}

	}
	
	private void toWelcome() {
		Intent welcome = new Intent(this, WelcomeActivity.class);
		startActivity(welcome);
		this.finish();
	}
	
	/**
	 * Highlights the dot for c_page and greys the left arrow on page 0 and the right arrow on page
	 * 3. A c_page outside 0–3 leaves the images as the layout set them.
	 */
	private void setBackground() {
		ImageView pageone = (ImageView) findViewById(R.id.dot1);
		ImageView pagefour = (ImageView) findViewById(R.id.dot4);
		ImageView pagethree = (ImageView) findViewById(R.id.dot3);
		ImageView pagetwo = (ImageView) findViewById(R.id.dot2);
		
		if (c_page == 0) {
			prev_page.setImageResource(R.drawable.zt_left_jt_hui);
			next_page.setImageResource(R.drawable.zt_right_jt_cheng);
			pageone.setImageResource(R.drawable.fang_huang);
			pagetwo.setImageResource(R.drawable.fang_hui);
			pagethree.setImageResource(R.drawable.fang_hui);
			pagefour.setImageResource(R.drawable.fang_hui);
		} else if (c_page == 1) {
			prev_page.setImageResource(R.drawable.zt_left_jt_cheng);
			next_page.setImageResource(R.drawable.zt_right_jt_cheng);
			pageone.setImageResource(R.drawable.fang_hui);
			pagetwo.setImageResource(R.drawable.fang_huang);
			pagethree.setImageResource(R.drawable.fang_hui);
			pagefour.setImageResource(R.drawable.fang_hui);
		} else if (c_page == 2) {
			prev_page.setImageResource(R.drawable.zt_left_jt_cheng);
			next_page.setImageResource(R.drawable.zt_right_jt_cheng);
			pageone.setImageResource(R.drawable.fang_hui);
			pagetwo.setImageResource(R.drawable.fang_hui);
			pagethree.setImageResource(R.drawable.fang_huang);
			pagefour.setImageResource(R.drawable.fang_hui);
		} else if (c_page == 3) {
			prev_page.setImageResource(R.drawable.zt_left_jt_cheng);
			next_page.setImageResource(R.drawable.zt_right_jt_hui);
			pageone.setImageResource(R.drawable.fang_hui);
			pagetwo.setImageResource(R.drawable.fang_hui);
			pagethree.setImageResource(R.drawable.fang_hui);
			pagefour.setImageResource(R.drawable.fang_huang);
	   }
			
	}
	
//	拦截返回键，回到欢迎页；左右键在条目和分页之间移动
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			toWelcome();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) //向右滑动
		{ 
			// Only position 5, the last cell of a full page, leads to the next page, which opens
			// at cell 0. On page 3 the key is consumed and nothing happens.
			if (c_pos == 5) {
				if (c_page < 3) {
					if (C.isNetworkConnected(ChannelActivity.this)) {
						Bundle bundle = new Bundle();
						bundle.putInt("c_page", ++c_page);
						bundle.putInt("c_pos", 0);
						Intent intent = new Intent(this, ChannelActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);  
						overridePendingTransition(R.anim.from_right, R.anim.to_left);  
						finish();
					} else {
					    C.msgbox(ChannelActivity.this,"当前设备没有接入网络，请先检查网络连接");
					}	
				}
			} else {
				// Within the page, movement stops at the last item. For example, with c_maxpos 4
				// the selection can go no further than index 3.
				if (c_pos < c_maxpos -1) {
					
					gridview.setSelection(++c_pos);
				}
			}

		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) //向左滑动
		{
			// At cell 0 the previous page opens with cell 5 selected. On page 0 the key is
			// consumed with no effect.
			if (c_pos == 0) {
				if (c_page > 0) {
					if (C.isNetworkConnected(ChannelActivity.this)) {
						Bundle bundle = new Bundle();
						bundle.putInt("c_page", --c_page);
						bundle.putInt("c_pos", 5);
						Intent intent = new Intent(this, ChannelActivity.class);
						intent.putExtras(bundle);
						startActivity(intent);  
						overridePendingTransition(R.anim.from_left, R.anim.to_right);  
						finish();
					} else {
					    C.msgbox(ChannelActivity.this,"当前设备没有接入网络，请先检查网络连接");
					}					
				}
			} else {
				gridview.setSelection(--c_pos);
			}
		} else {
			// Keys other than Back and left/right get the default Activity handling. The three
			// handled keys always return true.
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A new ImageDownloader is created in each onCreate, so this instance's downloader is
		// stopped here.
		imageDownloader.stopList();
	}

}
