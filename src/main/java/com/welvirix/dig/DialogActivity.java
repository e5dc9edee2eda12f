/*
 * Full-screen viewer that shows one image from the URL list DetailActivity passes, starting at the
 * given position. The left and right D-pad keys move through the list, stopping the current
 * download before loading the next one, and setBackground greys any arrow that cannot be used.
 * Back returns RESULT_OK to the caller.
 */
package com.welvirix.dig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ImageView;

import com.welvirix.dig.util.C;
import com.welvirix.dig.util.ImageDownloader;

import java.util.ArrayList;

public class DialogActivity extends Activity {
	/** 当前是第几页照片（0开始） */
	private int pos;
	/** 最大页数 */
	private int max_pos = 0;

	private ArrayList<String> imglist; // 显示数据

	private ImageView left;
	private ImageView right;
	private ImageView image;

	private ImageDownloader imageDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		Bundle b = this.getIntent().getExtras();
		// 获取传送过来的图片位置
		pos = b.getInt("pos");
		// 获取传送过来的图片链接
		imglist = b.getStringArrayList("imglist");

		// Page count; pos is expected to lie in 0..max_pos-1 for showpage's get to succeed.
		max_pos = imglist.size();

		imageDownloader = new ImageDownloader();

		left = (ImageView) findViewById(R.id.dia_imageView1);
		right = (ImageView) findViewById(R.id.dia_imageView2);
		image = (ImageView) findViewById(R.id.dia_imageView3);

		showpage();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back, left and right are always reported as handled, even when next or prev only shows a
		// message.
		boolean ok = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			diafinish();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			next();
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			prev();
		} else
			ok = super.onKeyDown(keyCode, event);
		return ok;
	}

	public void setBackground() {
		// The left arrow is bright after the first image and the right arrow is grey on the last,
		// so with one image both are grey.
		if (max_pos > 0) {
			if (pos > 0) {
				left.setBackgroundResource(R.drawable.zt_left_jt_cheng);

			} else {
				left.setBackgroundResource(R.drawable.zt_left_jt_hui);

			}

			if (pos == (max_pos - 1)) {
				right.setBackgroundResource(R.drawable.zt_right_jt_hui);
			} else {
				right.setBackgroundResource(R.drawable.zt_right_jt_cheng);
			}
		}
	}

	public void showpage() {

		String path = imglist.get(pos);
		// Loads asynchronously with backup2 as the placeholder; the arrows update at once.
		imageDownloader.showImageAsyn(image, path, R.drawable.backup2, 1);
		setBackground();
	}

	public void next() {

		// With a single image, neither next nor prev does anything, not even the end-of-list
		// message.
		if (max_pos > 1) { // 最大页数等于1当前的pos也就是零
			if (pos < max_pos - 1) { // 正常操作，向下翻页
				pos++;
				// 停止正在进行的下载
				imageDownloader.stop();
				showpage();
			} else {
				C.msgbox(DialogActivity.this, "已到最后"
						+ " 一页");
			}
		}
	}

	public void prev() {

		if (max_pos > 1) { // 正常操作，向上翻页
			if (pos > 0) {
				pos--;
				// 停止正在进行的下载
				imageDownloader.stop();
				showpage();
			} else {
				C.msgbox(DialogActivity.this, "已是第"
						+ " 一页");
			}
		}
	}

	public void diafinish() {
		// Delivered to DetailActivity.onActivityResult, which refocuses its grid.
		Intent i = new Intent(DialogActivity.this, DetailActivity.class);
		setResult(RESULT_OK, i);
		finish();
	}

}
