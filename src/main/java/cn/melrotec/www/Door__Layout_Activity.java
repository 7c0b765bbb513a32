/*
 * Drives a door-control screen: a Gallery of doors backed by the shared
 * RelexService.door_info_arrayList, and a fixed four-row command list (open, close, stop, lock).
 * Selecting a door reads its numeric "state", lights the matching command icon and flips
 * rotatelayout with a 3D rotation, while tapping a command writes the new state into the shared
 * list and sends a control Intent carrying the door's "mac" to RelexService. A long press opens a
 * menu to rename the door through the service or to pick a picture, whose path is stored in
 * SharedPreferences under the door's mac. A static Handler accepts nettag, closetag and updateUI
 * messages to show the reconnect tip, finish the activity or refresh the gallery. onCreate builds
 * the adapters and dialogs before the handler and the task_init request, because the listeners and
 * the handler use them.
 */
package cn.melrotec.www;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class Door__Layout_Activity extends Activity {
	Gallery door_layout_doorlist = null;// 每个门的列表
	ListView door_layout_action_button_list = null;// 可选命令列表
	ArrayList<HashMap<String, Object>> doorlist_info_arrayList = null;
	ArrayList<HashMap<String, Object>> door_info_arrayList = null;
	/**
	 * Static, so there is one Handler for the whole class, and each onCreate replaces it with one
	 * bound to the newest activity instance.
	 */
	static Handler handler = null;
	EditText updateedit = null;
	SimpleAdapter door_info_Adapter = null;
	RelexBaseAdapter relexBaseAdapter = null;// Gallery适配器
	HashMap<String, Object> hashMap = null;
	/**
	 * True from onCreate until onDestroy; the handler drops every message while it is false.
	 */
	boolean runstate = false;
	/**
	 * Values of Message.what that the handler switches on.
	 */
	static final int nettag = 0, closetag = 1, updateUI = 2;
	/**
	 * Sent as the "action" extra of a task_ctrl request, chosen by the tapped command row.
	 */
	static final String action_open = "open", action_close = "close",
			action_stop = "stop", action_lock = "lock";
	TextView tipnet = null;
	AlertDialog alertDialog = null;
	AlertDialog uodateAlertDialog = null;
	AlertDialog.Builder builder = null;
	AlertDialog.Builder updateBuilder = null;
	/**
	 * Gallery position of the selected door, or -1 when none is selected; every dialog and command
	 * reads the shared list at this index.
	 */
	int nowindex = -1;
	/**
	 * Position selected before the current one, compared with nowindex to pick the flip direction.
	 */
	int lastindex = 0;
	String nowindexMAC = null;
	SharedPreferences.Editor sharedPreferencesediter = null;
	SharedPreferences sharedPreferencesread = null;
	LinearLayout rotetalayout = null;
	Rotate3dAnimation rotate3dAnimation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取编辑器
		sharedPreferencesediter = this.getSharedPreferences("data",
				MODE_PRIVATE).edit();
		sharedPreferencesread = this.getSharedPreferences("data",
				MODE_PRIVATE);
		runstate = true;
		setContentView(R.layout.door_layout);
		door_layout_doorlist = (Gallery) findViewById(R.id.door_layout_doorlist);
		door_layout_action_button_list = (ListView) findViewById(R.id.door_layout_action_button_list);
		tipnet = (TextView) findViewById(R.id.tipnet);
		rotetalayout = (LinearLayout)findViewById(R.id.rotatelayout);
		// Tapping the network tip asks the service for a new connection; the tip is hidden again
		// only when a nettag message carries true.
		tipnet.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				tipnet.setText("正在重新连接.........");
				Intent intent = new Intent(Door__Layout_Activity.this,
						RelexService.class);
				intent.putExtra("task_type", RelexService.task_connection);
				startService(intent);
			}
		});
		door_layout_doorlist
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// The door position becomes the target of the command list and of both
						// dialogs.
						nowindex = arg2;
						HashMap<String, Object> hashMap = RelexService.door_info_arrayList
								.get(arg2);
						System.out.println(hashMap.get("state"));
						// Parsing through toString accepts the state whether it was stored as an
						// Integer (as the command handler does) or as a String.
						int state = Integer.valueOf(hashMap.get("state")
								.toString());
						gallery_update_doorinfo(state);
						nowindexMAC = hashMap.get("mac").toString();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		door_layout_doorlist
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {
						// Recording the position here makes the rename and picture actions apply
						// to the long-pressed door; returning false leaves the event unconsumed.
						nowindex = arg2;
						alertDialog.show();// 出对话框，用于设置设备属性
						return false;
					}
				});

		/* 初始化门列表数据源 */
		initdoorlist();
		/* 初始化选中门的可接受命令数据 */
		initdoorinfo();
		initAlertDialog();
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (runstate) {
					System.out.println("门界面收到更新消息");
					switch (msg.what) {
					case nettag:
						Log.d("门界面收到更新消息", "属于网络故障消息");
						// msg.obj must be a Boolean: false means the connection failed, so the tip
						// is shown; true hides it.
						if (!(Boolean) msg.obj) {
							Log.d("属于网络故障消息", "网络连接失败，显示连接文本");
							tipnet.setVisibility(TextView.VISIBLE);// 网络连接失败，显示连接文本
						} else {
							Log.d("属于网络故障消息", "网络连接失败，隐藏连接文本");
							tipnet.setVisibility(TextView.GONE);// 网络已连接，隐藏连接文本
						}
						break;
					case closetag:
						Door__Layout_Activity.this.finish();
						break;
					case updateUI:
						relexBaseAdapter.notifyDataSetChanged();
						door_layout_doorlist.invalidate();
						Log.d("handler更新", "更新Gallery结束");
						// After the data changes, the previously selected door is selected again,
						// so the gallery keeps its place.
						if (nowindex != -1) {
							door_layout_doorlist.setSelection(nowindex);
						}
						Log.d("handler更新", "选择Gallery结束");
						break;

					default:
						break;
					}
				}
			};
		};
		// Runs last, after the handler and adapters exist, so the task_init request is sent only
		// once the screen is built.
		initlist();
	}

	/** 启动服务初始化列表 */
	public void initlist() {
		Intent intent = new Intent(Door__Layout_Activity.this,
				RelexService.class);
		intent.putExtra("task_type", RelexService.task_init);
		startService(intent);
	}

	/**
	 * Builds two dialogs: a rename dialog holding an EditText, and the long-press menu that opens
	 * it or an image picker.
	 */
	public void initAlertDialog() {
		updateBuilder = new AlertDialog.Builder(this);
		updateBuilder.setTitle("修改命名");
		updateedit = new EditText(this);
		updateBuilder.setView(updateedit);
		updateBuilder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Door__Layout_Activity.this,
								RelexService.class);
						intent.putExtra("task_type", RelexService.task_update);
						intent.putExtra("cmd_type", RelexService.json_type_doorupdate);
						intent.putExtra("object_type", "door");
						// The mac is read when OK is pressed, so it belongs to whichever door
						// nowindex holds at that moment.
						intent.putExtra("mac",
								RelexService.door_info_arrayList
										.get(nowindex).get("mac").toString());
						// The typed text's default-charset bytes are passed through
						// AES.parseByte2HexStr, and the result is sent as the description.
						intent.putExtra("description", AES
								.parseByte2HexStr(updateedit.getText()
										.toString().getBytes()));
						startService(intent);
					}
				});
		updateBuilder.setNeutralButton("取消",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		uodateAlertDialog = updateBuilder.create();
		builder = new AlertDialog.Builder(this);
		// Item 0 opens the rename dialog; item 1 starts the image picker with request code 1,
		// which onActivityResult checks.
		builder.setItems(new String[] { "改名", "改图片" },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							uodateAlertDialog.show();
							break;
						case 1:
							Intent i = new Intent(
									Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							startActivityForResult(i, 1);
							break;
						default:
							break;
						}
					}
				});
		alertDialog = builder.create();
	}

	/** 初始化门列表数据源 */
	public void initdoorlist() {
		relexBaseAdapter = new RelexBaseAdapter(this,
				RelexService.door_info_arrayList);
		door_layout_doorlist.setAdapter(relexBaseAdapter);
	}

	/** 初始化选中门的可接受命令数据 */
	public void initdoorinfo() {

		// Row order is fixed: open, close, stop, lock at positions 0 to 3, matching both the
		// command switch and the icon indices in the update methods.
		door_info_arrayList = new ArrayList<HashMap<String, Object>>();
		hashMap = new HashMap<String, Object>();
		hashMap.put("image", R.drawable.door_info_open_off);
		hashMap.put("state", "开门");
		door_info_arrayList.add(hashMap);
		hashMap = new HashMap<String, Object>();
		hashMap.put("image", R.drawable.door_info_close_off);
		hashMap.put("state", "关门");
		door_info_arrayList.add(hashMap);
		hashMap = new HashMap<String, Object>();
		hashMap.put("image", R.drawable.door_info_stop_off);
		hashMap.put("state", "停止");
		door_info_arrayList.add(hashMap);
		hashMap = new HashMap<String, Object>();
		hashMap.put("image", R.drawable.door_info_lock_off);
		hashMap.put("state", "锁门");
		door_info_arrayList.add(hashMap);
		door_info_Adapter = new SimpleAdapter(Door__Layout_Activity.this,
				door_info_arrayList,
				R.layout.door_layout_action_button_list_item, new String[] {
						"image", "state" }, new int[] {
						R.id.door_layout_action_button_list_item_image,
						R.id.door_layout_action_button_list_item_state });
		door_layout_action_button_list.setAdapter(door_info_Adapter);
		// 默认选中第一个门
		if (RelexService.door_info_arrayList.size() != 0)
			nowindex = 0;
		door_layout_action_button_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// nowindex is -1 when the service list was empty at startup and no door
						// has been selected since; a tap then does nothing.
						if (nowindex == -1) {
							return;
						}
						Intent intent = new Intent(Door__Layout_Activity.this,
								RelexService.class);
						intent.putExtra("task_type", RelexService.task_ctrl);
						intent.putExtra("object_type", "door");
						intent.putExtra("mac",
								RelexService.door_info_arrayList
										.get(nowindex).get("mac").toString());
						// Each row maps to an action and a state code: position 0 gives open and
						// 1, position 1 gives close and 2, position 2 gives stop and 3, position 3
						// gives lock and 4. The state is written into the shared list before the
						// request is sent, so reselecting the door shows it.
						switch (position) {
						case 0:
							intent.putExtra("action", action_open);
							RelexService.door_info_arrayList.get(nowindex).put(
									"state", 1);
							update_doorinfo(1);
							break;
						case 1:
							intent.putExtra("action", action_close);
							RelexService.door_info_arrayList.get(nowindex).put(
									"state", 2);
							update_doorinfo(2);
							break;
						case 2:
							intent.putExtra("action", action_stop);
							RelexService.door_info_arrayList.get(nowindex).put(
									"state", 3);
							update_doorinfo(3);
							break;
						case 3:
							intent.putExtra("action", action_lock);
							RelexService.door_info_arrayList.get(nowindex).put(
									"state", 4);
							update_doorinfo(4);
							break;
						default:
							break;
						}
						startService(intent);
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		runstate = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("图片返回");
		// Only a successful result with data from the picker started with request code 1 is
		// handled.
		if (requestCode == 1 && resultCode == RESULT_OK && null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			Cursor cursor = getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			// The code reads the first row without checking that moveToFirst found one.
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = cursor.getString(columnIndex);
			System.out.println(picturePath);
			cursor.close();
			// 将图片地址加入到偏好设置
			sharedPreferencesediter.putString(
					RelexService.door_info_arrayList.get(nowindex).get("mac")
							.toString(), picturePath);
			sharedPreferencesediter.commit();
			/* 清空缓存队列内的图片 */
			clearSoftReference();
			// Notifying after clearing the cache makes the gallery redraw with the newly chosen
			// picture.
			relexBaseAdapter.notifyDataSetChanged();// 更新图片
			door_layout_doorlist.invalidate();
		}
	}

	/** 清空缓存队列内的图片 */
	public void clearSoftReference() {
		@SuppressWarnings("rawtypes")
		SoftReference[] softReferences = relexBaseAdapter.getSoftReference();
		// Entries that were never filled are null and are skipped; the others are cleared so their
		// referents can be collected.
		for (int i = 0; i < softReferences.length; i++) {
			if (softReferences[i] != null) {
				softReferences[i].clear();
			}
		}
	}

	/**
	 * 该方法用于根据设备的当前状态更新图标以显示当前的状态
	 * 
	 * @param nowstate
	 *            int型，1-开 2-关 3-停 4-锁
	 */
	public void update_doorinfo(int nowstate) {
		// Exactly one command icon is switched on and the other three off; for nowstate 3, index 2
		// gets door_info_stop_on. A value outside 1 to 4 changes no icon, but the list is still
		// refreshed.
		switch (nowstate) {
		case 1:
			door_info_arrayList.get(0).put("image", R.drawable.door_info_open_on);// 设成开门暗图标为亮图标
			door_info_arrayList.get(1)
					.put("image", R.drawable.door_info_close_off);// 设成关门亮图标为暗图标
			door_info_arrayList.get(2)
					.put("image", R.drawable.door_info_stop_off);// 设成停止亮图标为暗图标
			door_info_arrayList.get(3)
					.put("image", R.drawable.door_info_lock_off);// 设成锁门亮图标为暗图标
			break;
		case 2:
			door_info_arrayList.get(0)
					.put("image", R.drawable.door_info_open_off);// 设成开门亮图标为暗图标
			door_info_arrayList.get(1).put("image",
					R.drawable.door_info_close_on);// 设成关门暗图标为亮图标
			door_info_arrayList.get(2)
					.put("image", R.drawable.door_info_stop_off);// 设成停止亮图标为暗图标
			door_info_arrayList.get(3)
					.put("image", R.drawable.door_info_lock_off);// 设成锁门亮图标为暗图标
			break;
		case 3:
			door_info_arrayList.get(0)
					.put("image", R.drawable.door_info_open_off);// 设成开门亮图标为暗图标
			door_info_arrayList.get(1)
					.put("image", R.drawable.door_info_close_off);// 设成关门亮图标为暗图标
			door_info_arrayList.get(2).put("image",
					R.drawable.door_info_stop_on);// 设成停止暗图标为亮图标
			door_info_arrayList.get(3)
					.put("image", R.drawable.door_info_lock_off);// 设成锁门亮图标为暗图标
			break;
		case 4:
			door_info_arrayList.get(0)
					.put("image", R.drawable.door_info_open_off);// 设成开门亮图标为暗图标
			door_info_arrayList.get(1)
					.put("image", R.drawable.door_info_close_off);// 设成关门亮图标为暗图标
			door_info_arrayList.get(2)
					.put("image", R.drawable.door_info_stop_off);// 设成停止亮图标为暗图标
			door_info_arrayList.get(3).put("image",
					R.drawable.door_info_lock_on);// 设成锁门暗图标为亮图标
			break;
		}
		door_info_Adapter.notifyDataSetChanged();
		door_layout_action_button_list.invalidate();
	}

	/**
	 * Sets the icons like update_doorinfo and also flips rotatelayout, which is why the gallery
	 * selection listener calls it.
	 */
	public void gallery_update_doorinfo(int nowstate) {
		switch (nowstate) {
		case 1:
			door_info_arrayList.get(0).put("image", R.drawable.door_info_open_on);// 设成开门暗图标为亮图标
			door_info_arrayList.get(1)
					.put("image", R.drawable.door_info_close_off);// 设成关门亮图标为暗图标
			door_info_arrayList.get(2)
					.put("image", R.drawable.door_info_stop_off);// 设成停止亮图标为暗图标
			door_info_arrayList.get(3)
					.put("image", R.drawable.door_info_lock_off);// 设成锁门亮图标为暗图标
			break;
		case 2:
			door_info_arrayList.get(0)
					.put("image", R.drawable.door_info_open_off);// 设成开门亮图标为暗图标
			door_info_arrayList.get(1).put("image",
					R.drawable.door_info_close_on);// 设成关门暗图标为亮图标
			door_info_arrayList.get(2)
					.put("image", R.drawable.door_info_stop_off);// 设成停止亮图标为暗图标
			door_info_arrayList.get(3)
					.put("image", R.drawable.door_info_lock_off);// 设成锁门亮图标为暗图标
			break;
		case 3:
			door_info_arrayList.get(0)
					.put("image", R.drawable.door_info_open_off);// 设成开门亮图标为暗图标
			door_info_arrayList.get(1)
					.put("image", R.drawable.door_info_close_off);// 设成关门亮图标为暗图标
			door_info_arrayList.get(2).put("image",
					R.drawable.door_info_stop_on);// 设成停止暗图标为亮图标
			door_info_arrayList.get(3)
					.put("image", R.drawable.door_info_lock_off);// 设成锁门亮图标为暗图标
			break;
		case 4:
			door_info_arrayList.get(0)
					.put("image", R.drawable.door_info_open_off);// 设成开门亮图标为暗图标
			door_info_arrayList.get(1)
					.put("image", R.drawable.door_info_close_off);// 设成关门亮图标为暗图标
			door_info_arrayList.get(2)
					.put("image", R.drawable.door_info_stop_off);// 设成停止亮图标为暗图标
			door_info_arrayList.get(3).put("image",
					R.drawable.door_info_lock_on);// 设成锁门暗图标为亮图标
			break;
		}
		// 翻转
		if (lastindex > nowindex) {
			rotate3dAnimation = new Rotate3dAnimation(0, 90, this.getWindow()
					.getWindowManager().getDefaultDisplay().getWidth() / 2, 0, 1f, true);
		} else {
			rotate3dAnimation = new Rotate3dAnimation(180, 90, this.getWindow()
					.getWindowManager().getDefaultDisplay().getWidth() / 2, 0, 1f, true);
		}
		// Saves this position so the next selection can be compared with it.
		lastindex = nowindex;
		rotate3dAnimation.setDuration(500);
		rotetalayout.startAnimation(rotate3dAnimation);

		door_info_Adapter.notifyDataSetChanged();
		door_layout_action_button_list.invalidate();
	}
}
