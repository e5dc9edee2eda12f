package com.welvirix.dig;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.welvirix.dig.util.C;

/**
 * The launcher screen: its start control opens the channel screen on the first page and cell.
 */
public class WelcomeActivity extends Activity {
	private ImageButton start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		start = (ImageButton) findViewById(R.id.wel_imageView4);
		start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toChannel();
			}
		});
		start.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					v.setBackgroundResource(R.drawable.tv_kssy_hover);
				} else {
					v.setBackgroundResource(R.drawable.tv_kssy_link);
				}
			}
		});
		// Focus is requested after the focus listener is set, so the hover background shows from
		// the start and the remote's centre key reaches this button.
		start.requestFocus();
	}

	private void toChannel() {
		// Without a network, no screen is started and this one stays, showing only the toast.
		if (C.isNetworkConnected(this)) {
			Bundle bundle = new Bundle();
			bundle.putInt("c_page", 0);
			bundle.putInt("c_pos", 0);
			Intent intent = new Intent(this, ChannelActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			// Like the other screens, this one is replaced, so back on the channel screen opens a
			// new welcome screen and back here leaves the app.
			finish();
		} else {
			C.msgbox(this, "当前设备没有接入网络，请先检查网络连接");
		}
	}
}
