/*
 * Shows a login panel and a server-settings panel from one layout and switches between them by
 * visibility. Network work is handed to RelexService through intents that carry a server address,
 * taken from the IP or DNS field depending on which radio button is checked. Results come back to
 * the handler as messages: nettag reports a connection attempt and logintag a login attempt, each
 * with a Boolean in obj. onCreate runs initdata before initwidget because initwidget reads saved
 * values through the preferences reader that initdata creates. initAlertDialog runs last so the
 * progress dialog exists before any click can show it.
 */
package cn.melrotec.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class LoginActivity extends Activity implements View.OnClickListener {


	/**
	 * Message.what codes the handler switches on: nettag for connection results and logintag for
	 * login results.
	 */
	static final int nettag =0;
	static final int logintag=1;

	TextView layout_tipnet = null;
	/**
	 * Static and reassigned in every onCreate, so it refers to the handler of the most recently
	 * created LoginActivity.
	 */
	static Handler handler = null;
	// 登陆界面
	RelativeLayout login_layout = null;
	// 服务器设置界面
	RelativeLayout server_layout = null;
	// 登陆界面用户名编辑框
	EditText login_layout_username = null;
	// 登陆界面密码编辑框
	EditText login_layout_password = null;
	// 登陆界面连接服务器IP编辑框
	EditText login_layout_ip = null;
	// 登陆界面连接服务器DNS编辑框
	EditText login_layout_dns = null;
	// 登陆界面登陆按钮
	Button login_layout_login_button = null;
	// 登陆界面服务器设置按钮
	Button login_layout_server_button = null;
	// 登陆界面取消按钮
	Button login_layout_canel_button = null;
	// 服务器设置界面确定按钮
	Button login_layout_server_ok_button = null;
	// 服务器设置界面取消按钮
	Button login_layout_server_canel_button = null;
	// 登陆界面演示按钮
	Button demonstration = null;
	// 登陆界面保存密码复选框
	CheckBox login_layout_save_checkbox = null;
	// 登陆界面连接服务器IP地址单选框
	RadioButton login_layout_ip_radio = null;
	// 登陆界面连接服务器DNS地址单选框
	RadioButton login_layout_dns_radio = null;

	/**
	 * Both refer to the private "data" preferences file, which holds the username, password, ip
	 * and dns keys and is also read by RelexBaseAdapter.
	 */
	SharedPreferences sharedPreferencesread = null;
	SharedPreferences.Editor sharedPreferencesediter = null;
	/**
	 * Shared by the click cases; each case overwrites it before use, so no value carries over
	 * between clicks.
	 */
	Intent intent = null;
	
	/**
	 * True only between the end of onCreate and onDestroy. The handler ignores every message while
	 * it is false, so a late result cannot touch views of a destroyed screen.
	 */
	boolean runstate = false;
	// 登陆进度框
	AlertDialog loginAlertDialog = null;
	AlertDialog.Builder loginBuilder = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		
		initdata();
		initwidget();
		
		// Set only after initwidget has assigned every view the handler uses.
		runstate = true;
		
		handler = new Handler() {
			Intent intent = null;

			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Log.d("登陆界面--","收到消息更细");
				if(runstate){
					switch (msg.what) {
					case nettag:
						Log.d("登陆界面--","收到网络消息更细");
						// The sender must put a Boolean in obj; a null obj would throw when it is
						// unboxed.
						if ((Boolean)msg.obj) {
							Log.d("登陆界面--","联网成功");
							layout_tipnet.setVisibility(View.GONE);
							login_layout_login_button.setEnabled(true);
							Toast.makeText(LoginActivity.this, "连接服务器成功",
							Toast.LENGTH_SHORT).show();
						}else {
							Log.d("登陆界面--","联网失败");
							layout_tipnet.setVisibility(View.VISIBLE);
							layout_tipnet.setText("网络异常，点击此处重新连接服务器");
							login_layout_login_button.setEnabled(false);
							// Closes the progress dialog in case a login was waiting when the
							// connection dropped; dismissing a dialog that is not showing has no
							// effect.
							loginAlertDialog.dismiss();
							Toast.makeText(LoginActivity.this, "网络异常",Toast.LENGTH_SHORT).show();
						}
						break;
						
					case logintag:
						// On success the credentials are stored only if the checkbox is ticked.
						// commit writes them synchronously before MainActivity starts and this
						// screen finishes.
						if ((Boolean) msg.obj) {
							intent = new Intent(LoginActivity.this,MainActivity.class);
							if (login_layout_save_checkbox.isChecked()) {
								sharedPreferencesediter.putString("username",
										login_layout_username.getText()
												.toString());
								sharedPreferencesediter.putString("password",
										login_layout_password.getText()
												.toString());
								sharedPreferencesediter.commit();
							}
							
							loginAlertDialog.dismiss();
							startActivity(intent);
							finish();
						} else {
							loginAlertDialog.dismiss();
							// The dialog is closed but the fields keep their text, so the user can
							// correct them and press login again.
							Toast.makeText(LoginActivity.this,"用户名或密码错误,请重新输入密码",Toast.LENGTH_LONG).show();
						}
						break;
					default:
						break;
					}
				}
				
			}

		};
		
		initAlertDialog();
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		// Retries only the connection: the intent has task_type and server_address but no
		// login_tag or credentials, so the reply arrives as a nettag message.
		case R.id.tipnet:{
			intent = new Intent(LoginActivity.this, RelexService.class);
			layout_tipnet.setText("连接网络中...");
			if (login_layout_ip_radio.isChecked()) {
				System.out.println(login_layout_ip.getText().toString());
				intent.putExtra("server_address", login_layout_ip.getText().toString());
			} else {
				System.out.println(login_layout_dns.getText().toString());
				intent.putExtra("server_address", login_layout_dns.getText().toString());
			}
			intent.putExtra("task_type", RelexService.task_connection);
			// Set true before starting the service, as the login case also does; the demonstration
			// case sets it false instead.
			RelexService.truetask=true;
			startService(intent);
			break;
		}
		
		// 登陆界面登陆按钮事件
		case R.id.login_layout_login_button: {
			Log.d("test", login_layout_ip.getText().toString());
			Log.d("test", login_layout_dns.getText().toString());
			intent = new Intent(LoginActivity.this, RelexService.class);
			intent.putExtra("task_type", RelexService.task_connection);
			// login_tag together with the username and password separates this request from the
			// plain reconnect above; its result arrives later as a logintag message.
			intent.putExtra("login_tag", true);
			intent.putExtra("username", login_layout_username.getText()
					.toString());
			intent.putExtra("password", login_layout_password.getText()
					.toString());
			if (login_layout_ip_radio.isChecked()) {
				System.out.println(login_layout_ip.getText().toString());
				intent.putExtra("server_address", login_layout_ip.getText()
						.toString());
			} else {
				System.out.println(login_layout_dns.getText().toString());
				intent.putExtra("server_address", login_layout_dns.getText()
						.toString());
			}
			RelexService.truetask=true;
			startService(intent);
			// Stays up until the handler dismisses it on a login result or a failed connection, or
			// until Back is pressed.
			loginAlertDialog.show();
			break;
		}

		// 登陆界面服务器设置按钮事件
		case R.id.login_layout_server_button: {
			Log.d("test", "读取配置");
			Log.d("test", "读取配置完成");
			// The settings fields already hold the saved values loaded by initwidget, so this case
			// only swaps the panels.
			login_layout.setVisibility(View.GONE);
			server_layout.setVisibility(View.VISIBLE);
			break;
		}

		// 登陆界面取消按钮事件
		case R.id.login_layout_canel_button:
			finish();
			break;

		case R.id.demonstration:{
			intent = new Intent(LoginActivity.this, RelexService.class);
			// The service is started with only init_demonstration and truetask false. MainActivity
			// opens at once without waiting for any handler message.
			RelexService.truetask=false;
			intent.putExtra("init_demonstration", true);
			startService(intent);
			
			intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			finish();
			break;
		}
			
		// 服务器设置界面确定按钮事件
		case R.id.login_layout_server_ok_button: {
			Log.d("test", "写入配置");
			Log.d("test", login_layout_ip.getText().toString());
			Log.d("test", login_layout_dns.getText().toString());
			// The stored values are put back into the fields by initwidget on the next onCreate.
			sharedPreferencesediter.putString("ip", login_layout_ip.getText()
					.toString());
			sharedPreferencesediter.putString("dns", login_layout_dns.getText()
					.toString());
			sharedPreferencesediter.commit();
			Log.d("test", "写入配置完成");
			login_layout.setVisibility(View.VISIBLE);
			server_layout.setVisibility(View.GONE);
			break;
		}

		// 服务器设置界面取消按钮事件
		case R.id.login_layout_server_canel_button:
			// Edits are not written, but they stay in the fields, so the next connect or login
			// still uses them until the screen is recreated.
			login_layout.setVisibility(View.VISIBLE);
			server_layout.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	};

	/**
	 * 将控件与响应事件绑定
	 */
	public void initwidget() {

		// 网络掉线提醒
		layout_tipnet = (TextView) findViewById(R.id.tipnet);
		// Every clickable view uses this activity as its listener, and onClick dispatches on the
		// view id.
		layout_tipnet.setOnClickListener(this);
		// 初始化登陆，服务器设置取消，服器器确定其他按钮的监听
		login_layout_login_button = (Button) findViewById(R.id.login_layout_login_button);
		login_layout_server_button = (Button) findViewById(R.id.login_layout_server_button);
		login_layout_canel_button = (Button) findViewById(R.id.login_layout_canel_button);
		login_layout_server_ok_button = (Button) findViewById(R.id.login_layout_server_ok_button);
		login_layout_server_canel_button = (Button) findViewById(R.id.login_layout_server_canel_button);

		login_layout_login_button.setOnClickListener(this);
		login_layout_server_button.setOnClickListener(this);
		login_layout_canel_button.setOnClickListener(this);
		login_layout_server_ok_button.setOnClickListener(this);
		login_layout_server_canel_button.setOnClickListener(this);
		
		

		demonstration = (Button) findViewById(R.id.demonstration);
		demonstration.setOnClickListener(this);
		// 初始化登陆界面和服务器配置界面
		login_layout = (RelativeLayout) findViewById(R.id.login_layout);
		server_layout = (RelativeLayout) findViewById(R.id.server_layout);

		// The screen starts on the login panel with the settings panel hidden.
		server_layout.setVisibility(View.GONE);

		// 初始化用户名和密码编辑框
		login_layout_username = (EditText) findViewById(R.id.login_layout_username);
		login_layout_password = (EditText) findViewById(R.id.login_layout_password);
		// 初始化服务器IP地和DNS编辑框
		login_layout_ip = (EditText) findViewById(R.id.login_layout_ip);
		login_layout_dns = (EditText) findViewById(R.id.login_layout_dns);
		// A key that was never saved returns the null default, which leaves the field empty.
		login_layout_username.setText(sharedPreferencesread.getString(
				"username", null));
		login_layout_password.setText(sharedPreferencesread.getString(
				"password", null));
		login_layout_ip.setText(sharedPreferencesread.getString("ip", null));
		login_layout_dns.setText(sharedPreferencesread.getString("dns", null));
		// 初始化保存密码复选框
		login_layout_save_checkbox = (CheckBox) findViewById(R.id.login_layout_save_checkbox);
		// 初始化启动程序是否保持最后一次密码登陆
		login_layout_save_checkbox.setChecked(true);
		// 初始化连接IP和DNS单选框
		login_layout_ip_radio = (RadioButton) findViewById(R.id.login_layout_ip_radio);
		login_layout_dns_radio = (RadioButton) findViewById(R.id.login_layout_dns_radio);

	}

	public void initdata() {
		// 初始化转向主控制界面的Intent
		intent = new Intent(LoginActivity.this, MainActivity.class);
		// Must run before initwidget, which reads these preferences to fill the fields.
		sharedPreferencesediter = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
		sharedPreferencesread = getSharedPreferences("data",Context.MODE_PRIVATE);
		intent = new Intent(LoginActivity.this, MainActivity.class);
		
		

	};
	
	
	
	/**
	 * 初始化登陆进度提示框
	 */
	public void initAlertDialog() {
		
		loginBuilder = new AlertDialog.Builder(this);
		loginBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Back dismisses the dialog, stops RelexService and closes the screen. Returning
				// false leaves the event to default handling, and because the dialog is not
				// cancelable it does not close itself.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					loginAlertDialog.dismiss();
					stopService(new Intent(LoginActivity.this,
							RelexService.class));
					finish();
				}
				return false;
			}
		});
		TextView logining_tip = new TextView(this);
		logining_tip.setText("正在登录中.....");
		loginBuilder.setView(logining_tip);
		// With this set, a touch outside the dialog does nothing, and Back is handled only by the
		// key listener.
		loginBuilder.setCancelable(false);
		loginAlertDialog = loginBuilder.create();
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// From here on the handler drops messages instead of updating this instance's views.
		runstate = false;
		Log.d("LoginActivity", "销毁界面结束");
	};
	
	
}
