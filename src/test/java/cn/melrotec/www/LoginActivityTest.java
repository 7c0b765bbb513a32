package cn.melrotec.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppHost {

	SharedPreferences data() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("data",
				Context.MODE_PRIVATE);
	}

	String text(int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	void type(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void launchFillsTheSavedLoginAndCancelCloses() {
		data().edit().putString("username", "admin")
				.putString("password", "secret").putString("ip", "127.0.0.1")
				.putString("dns", "localhost").commit();
		launch();
		assertEquals("admin", text(R.id.login_layout_username));
		assertEquals("secret", text(R.id.login_layout_password));
		assertEquals("127.0.0.1", text(R.id.login_layout_ip));
		assertEquals("localhost", text(R.id.login_layout_dns));
		assertTrue(((CheckBox) activity
				.findViewById(R.id.login_layout_save_checkbox)).isChecked());
		assertFalse(shown(R.id.server_layout));
		assertTrue(shown(R.id.login_layout));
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
		click(R.id.demonstration);
		assertTrue(login.isFinishing());
		assertTrue(activity instanceof MainActivity);
		assertEquals(5, RelexService.door_info_arrayList.size());
		assertEquals("演示门1",
				RelexService.door_info_arrayList.get(0).get("description"));
		assertEquals(null, service.get().netsocket);
	}
}
