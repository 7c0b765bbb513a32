/*
 * Drives the login screen through the host. The tests cover preference loading and saving, the
 * server settings panel, and the offline demonstration mode. They also cover a good login, a wrong
 * password sent by DNS, an unreachable address with reconnect, and pressing back while waiting.
 * Each login goes through RelexService to a loopback DoorServer or a silent socket.
 */
package cn.melrotec.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppHost {

	SharedPreferences data() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("data",
				Context.MODE_PRIVATE);
	}

	String text(int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launchFillsTheSavedLoginAndCancelCloses() {
		// These values sit in the "data" preferences before launch, so the screen must fill its
		// fields from them.
		data().edit().putString("username", "admin")
				.putString("password", "secret").putString("ip", "127.0.0.1")
				.putString("dns", "localhost").commit();
		launch();
		assertEquals("admin", text(R.id.login_layout_username));
		assertEquals("secret", text(R.id.login_layout_password));
		assertEquals("127.0.0.1", text(R.id.login_layout_ip));
		assertEquals("localhost", text(R.id.login_layout_dns));
		// Having saved credentials ticks the save box.
		assertTrue(((CheckBox) activity
				.findViewById(R.id.login_layout_save_checkbox)).isChecked());
		assertFalse(shown(R.id.server_layout));
		assertTrue(shown(R.id.login_layout));
		// Cancel finishes the login screen.
		click(R.id.login_layout_canel_button);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void serverSettingsSaveOnOkOnly() {
		launch();
		click(R.id.login_layout_server_button);
		assertTrue(shown(R.id.server_layout));
		assertFalse(shown(R.id.login_layout));
		type(R.id.login_layout_ip, "127.0.0.1");
		type(R.id.login_layout_dns, "localhost");
		click(R.id.login_layout_server_ok_button);
		assertTrue(shown(R.id.login_layout));
		assertFalse(shown(R.id.server_layout));
		// OK writes both server fields to preferences and returns to the login panel.
		assertEquals("127.0.0.1", data().getString("ip", null));
		assertEquals("localhost", data().getString("dns", null));

		click(R.id.login_layout_server_button);
		type(R.id.login_layout_ip, "127.0.0.2");
		click(R.id.login_layout_server_canel_button);
		assertTrue(shown(R.id.login_layout));
		assertFalse(shown(R.id.server_layout));
		assertEquals("127.0.0.1", data().getString("ip", null));
	}

	@Test
	public void demonstrationLoadsFiveDoorsWithoutNetwork() {
		LoginActivity login = launch();
		// Demonstration finishes the login screen and opens the main screen.
		click(R.id.demonstration);
		assertTrue(login.isFinishing());
		assertTrue(activity instanceof MainActivity);
		// The five demonstration doors are loaded without any network socket being opened.
		assertEquals(5, RelexService.door_info_arrayList.size());
		assertEquals("演示门1",
				RelexService.door_info_arrayList.get(0).get("description"));
		assertEquals(null, service.get().netsocket);
	}

	@Test
	public void logInOpensTheMainScreenAndSavesTheLogin() throws Exception {
		serve();
		logIn("127.0.0.1", "admin", "secret");
		LoginActivity login = (LoginActivity) activity;
		// The progress dialog shows from the login click until the server's answer arrives.
		assertTrue(login.loginAlertDialog.isShowing());
		await(() -> activity instanceof MainActivity);
		assertTrue(login.isFinishing());
		// After a good login, the username and password are saved.
		assertEquals("admin", data().getString("username", null));
		assertEquals("secret", data().getString("password", null));
	}

	@Test
	public void wrongPasswordByDnsShowsTheErrorAndStays() throws Exception {
		serve();
		launch();
		click(R.id.login_layout_server_button);
		// Choosing the DNS option below sends the login to "localhost" instead of to the IP.
		type(R.id.login_layout_dns, "localhost");
		click(R.id.login_layout_server_ok_button);
		((RadioButton) activity.findViewById(R.id.login_layout_dns_radio))
				.setChecked(true);
		type(R.id.login_layout_username, "admin");
		type(R.id.login_layout_password, "wrong");
		click(R.id.login_layout_login_button);
		await(() -> "用户名或密码错误,请重新输入密码".equals(ShadowToast
				.getTextOfLatestToast()));
		assertTrue(activity instanceof LoginActivity);
		assertFalse(activity.isFinishing());
		assertFalse(((LoginActivity) activity).loginAlertDialog.isShowing());
		// A rejected login keeps the screen open, closes the dialog and saves no password.
		assertEquals(null, data().getString("password", null));
	}

	@Test
	public void unreachableServerShowsTheTipAndTappingItReconnects()
			throws Exception {
		serve();
		// 服务器只在127.0.0.1上监听
		logIn("127.0.0.2", "admin", "secret");
		LoginActivity login = (LoginActivity) activity;
		// The connect attempt fails, so the tip appears, login is disabled and no progress dialog
		// stays up.
		await(() -> shown(R.id.tipnet));
		assertEquals("网络异常，点击此处重新连接服务器",
				((TextView) login.findViewById(R.id.tipnet)).getText().toString());
		assertFalse(login.findViewById(R.id.login_layout_login_button)
				.isEnabled());
		assertFalse(login.loginAlertDialog.isShowing());

		type(R.id.login_layout_ip, "127.0.0.1");
		// Tapping the tip retries with the IP typed here, which is now one the server listens on.
		click(R.id.tipnet);
		await(() -> !shown(R.id.tipnet));
		assertTrue(login.findViewById(R.id.login_layout_login_button)
				.isEnabled());
		assertEquals("连接服务器成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backInTheProgressDialogStopsTheServiceAndCloses()
			throws Exception {
		// 一个只接受连接、从不回答的服务器：登录进度框一直显示
		try (ServerSocket silent = new ServerSocket(port())) {
			logIn("127.0.0.1", "admin", "secret");
			LoginActivity login = (LoginActivity) activity;
			// The service reports itself connected before back is pressed.
			await(() -> service.get().netstate);
			RelexService stopped = service.get();
			assertTrue(login.loginAlertDialog.isShowing());
			login.loginAlertDialog.dispatchKeyEvent(new KeyEvent(
					KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			host();
			// Back stops the service, the host destroys it, and the login screen finishes.
			assertEquals(null, service);
			assertTrue(login.isFinishing());
			await(() -> stopped.netsocket.isClosed());
			// 读到流尾：服务端看到连接已关，之前收到的是登录消息
			assertTrue(new String(silent.accept().getInputStream()
					.readAllBytes()).startsWith("{\"cmd_type\":1"));
		}
	}
}
