/*
 * Drives the door screen against a loopback DoorServer holding three doors. The tests cover the
 * names and pictures shown, selection, and commands. They also cover renaming, picking a picture,
 * losing the server, and a reply for an unknown mac. They read both the service's static door list
 * and the activity's own rows to check state.
 */
package cn.melrotec.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoorLayoutActivityTest extends AppHost {
	Door__Layout_Activity doors = null;
	Gallery gallery = null;

	/** 服务器有三扇门；登录后从主界面进入门界面，等门列表到来 */
	void openDoors() throws Exception {
		serve();
		// The description argument is the hex of the name bytes, the same form
		// AES.parseByte2HexStr produces.
		server.addDoor("A1", "open", "off", "E5898DE997A8");
		server.addDoor("B2", "close", "off", "E5908EE997A8");
		// 门的状态不是open、close、stop时当作锁门
		server.addDoor("C3", "jammed", "on", "E8BDA6E5BA93");
		open();
		// The three doors have arrived once the gallery has three children.
		await(() -> gallery.getChildCount() == 3);
	}

	/** 登录后从主界面进入门界面 */
	void open() throws Exception {
		logIn("127.0.0.1", "admin", "secret");
		await(() -> activity instanceof MainActivity);
		click(R.id.main_door);
		doors = (Door__Layout_Activity) activity;
		gallery = (Gallery) doors.findViewById(R.id.door_layout_doorlist);
	}

	HashMap<String, Object> door(int index) {
		// This reads the shared door list kept on RelexService, where state and lock live.
		return RelexService.door_info_arrayList.get(index);
	}

	String name(int index) {
		return ((TextView) gallery.getChildAt(index).findViewById(
				R.id.door_layout_list_item_name)).getText().toString();
	}

	Bitmap picture(int index) {
		return ((BitmapDrawable) ((ImageView) gallery.getChildAt(index)
				.findViewById(R.id.door_layout_list_item_image)).getDrawable())
				.getBitmap();
	}

	Object icon(int row) {
		// This reads the icon resource of one command row in the activity's own list.
		return doors.door_info_arrayList.get(row).get("image");
	}

	/** 长按一扇门，在菜单里选第 item 项 */
	void longPress(int index, int item) {
		// The listener is called directly with the chosen child and position, so that the menu
		// dialog opens.
		gallery.getOnItemLongClickListener().onItemLongClick(gallery,
				gallery.getChildAt(index), index, 0);
		assertTrue(doors.alertDialog.isShowing());
		shadowOf(doors.alertDialog).clickOnItem(item);
		host();
	}

	@Test
	public void doorListShowsTheServersDoorsAndSelectionLightsTheState()
			throws Exception {
		openDoors();
		assertEquals("前门", name(0));
		assertEquals("后门", name(1));
		assertEquals("车库", name(2));
		assertTrue(picture(0) != null);
		// The door with state "jammed" ends up in the lock state, and its "on" lock becomes true.
		assertEquals(RelexService.door_state_lock, door(2).get("state"));
		assertEquals(true, door(2).get("lock"));
		assertEquals(R.drawable.door_info_open_on, icon(0));

		// The animation is kept so the next check can show that selection made a new one.
		Object flip = doors.rotate3dAnimation;
		gallery.setSelection(1);
		host();
		assertEquals(1, doors.nowindex);
		// Selecting door 1 lights the command matching its state "close" and dims the others.
		assertEquals(R.drawable.door_info_close_on, icon(1));
		assertEquals(R.drawable.door_info_open_off, icon(0));
		// 新的翻转动画已在命令列表上放完
		assertNotSame(flip, doors.rotate3dAnimation);
		assertTrue(doors.rotate3dAnimation.hasEnded());
	}

	@Test
	public void commandLightsItsIconAndTakesTheServersAnswer() throws Exception {
		openDoors();
		ListView actions = (ListView) doors
				.findViewById(R.id.door_layout_action_button_list);
		// Row 3 is the lock command: its icon lights at once, while the door's state waits for the
		// reply.
		actions.performItemClick(actions.getChildAt(3), 3, 0);
		assertEquals(R.drawable.door_info_lock_on, icon(3));
		assertEquals(R.drawable.door_info_open_off, icon(0));
		// 锁只由服务器的回答改变
		await(() -> Boolean.TRUE.equals(door(0).get("lock")));
		// The server has recorded the action it was sent as the door's state.
		assertEquals("lock", server.door("A1").getString("state"));
		assertEquals(RelexService.door_state_lock, door(0).get("state"));

		// Row 1 sends close, and the reply clears the lock.
		actions.performItemClick(actions.getChildAt(1), 1, 0);
		await(() -> Boolean.FALSE.equals(door(0).get("lock")));
		assertEquals(RelexService.door_state_close, door(0).get("state"));
	}

	@Test
	public void commandBeforeAnyDoorDoesNothing() throws Exception {
		serve();
		open();
		ListView actions = (ListView) doors
				.findViewById(R.id.door_layout_action_button_list);
		actions.performItemClick(actions.getChildAt(0), 0, 0);
		// With no doors listed, a command click leaves the first icon dark.
		assertEquals(R.drawable.door_info_open_off, icon(0));
	}

	void rename(String name) {
		longPress(1, 0);
		// Long-press item 0 opens the rename dialog.
		assertTrue(doors.uodateAlertDialog.isShowing());
		doors.updateedit.setText(name);
		doors.uodateAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		host();
	}

	@Test
	public void renameSendsHexAndAnEmptyNameComesBackUnnamed() throws Exception {
		openDoors();
		rename("侧门");
		await(() -> "侧门".equals(name(1)));
		// The server stores the new name as the hex string, not as text.
		assertEquals("E4BEA7E997A8", server.door("B2").getString("description"));
		rename("");
		await(() -> "未命名的门".equals(name(1)));
		// An empty name is stored empty on the server, but the gallery shows it as unnamed.
		assertEquals("", server.door("B2").getString("description"));
	}

	@Test
	public void pickedPictureIsSavedUnderTheMacAndShown() throws Exception {
		openDoors();
		// Item 1 of door 2's menu starts an image pick through an implicit intent.
		longPress(2, 1);
		assertEquals(Intent.ACTION_PICK, external.getAction());
		// 相册里的一张图片，经内容解析器存入，再由选图程序返回
		ContentValues image = new ContentValues();
		image.put(MediaStore.Images.Media.DISPLAY_NAME, "door.png");
		ContentResolver resolver = doors.getContentResolver();
		Uri picked = resolver.insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
		try (OutputStream out = resolver.openOutputStream(picked)) {
			out.write(Files.readAllBytes(Paths
					.get("src/main/res/drawable/door_info_open_on.png")));
		}
		shadowOf(doors).receiveResult(external, Activity.RESULT_OK,
				new Intent().setData(picked));
		host();
		// The picture's path is saved in preferences under the door's mac, C3, and the gallery
		// bitmap is loaded from that path.
		String path = doors.getSharedPreferences("data", 0).getString("C3",
				null);
		assertTrue(new File(path).isFile());
		assertEquals(path, shadowOf(picture(2)).getCreatedFromPath());
	}

	@Test
	public void lostServerShowsTheTipAndTappingItReconnects() throws Exception {
		openDoors();
		assertFalse(shown(R.id.tipnet));
		// Closing the server drops the app's connection, and the tip then appears.
		server.close();
		await(() -> shown(R.id.tipnet));
		serve();
		// A new server is listening again, so tapping the tip reconnects and hides it.
		click(R.id.tipnet);
		await(() -> !shown(R.id.tipnet));
	}

	@Test
	public void replyForAnUnknownDoorChangesNoDoor() throws Exception {
		openDoors();
		Thread receive = new Thread(() -> {
			try {
				// The reply handler runs directly with a mac no door has, on a separate thread
				// that is joined before the checks.
				service.get().new ReceiveJson().recvresponse(new JSONObject(
						"{\"cmd_type\":2,\"mac\":\"ZZ\",\"state\":\"close\",\"lock\":\"on\"}"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		receive.start();
		receive.join();
		// The list still has three doors, and door 0 keeps its "open" state and unlocked flag.
		assertEquals(3, RelexService.door_info_arrayList.size());
		assertEquals(RelexService.door_state_open, door(0).get("state"));
		assertEquals(false, door(0).get("lock"));
	}
}
