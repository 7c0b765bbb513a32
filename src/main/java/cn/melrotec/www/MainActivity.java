/*
 * Shows the main screen, whose door button opens the door screen. It also builds a handler that
 * shows or hides the offline tip when a nettag message arrives carrying a Boolean.
 */
package cn.melrotec.www;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

/** 主控制界面：进入门界面，并显示服务报告的网络状态 */
public class MainActivity extends Activity {

	static final int nettag = 0;
	/**
	 * The handler is static, so it is reached through the class, and each onCreate replaces it.
	 */
	static Handler handler = null;
	// 网络掉线提醒
	TextView tipnet = null;
	boolean runstate = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		runstate = true;
		tipnet = (TextView) findViewById(R.id.tipnet);
		findViewById(R.id.main_door).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(MainActivity.this,
								Door__Layout_Activity.class));
					}
				});
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// After onDestroy clears runstate, late messages are dropped rather than touching
				// a destroyed screen. The message object must be a Boolean, where true means
				// connected.
				if (runstate && msg.what == nettag) {
					// 网络连接失败，显示提醒；网络已连接，隐藏提醒
					tipnet.setVisibility((Boolean) msg.obj ? View.GONE
							: View.VISIBLE);
				}
			}
		};
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This stops the handler acting on this screen's tip from now on.
		runstate = false;
	}
}
