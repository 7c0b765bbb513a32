/*
 * Keeps one TCP connection to a door server, turns start intents into newline-terminated JSON
 * commands, and applies the server's replies to a shared static list of door maps. onStart either
 * runs structurejson, which reads the task_type extra and starts a ConnectNet or SendJson thread,
 * or, in demo mode, fills the list with sample doors. ConnectNet opens the socket and the reader
 * and writer fields, starts ReceiveJson and may send a login, so a connection task has to run
 * before any SendJson can write. tipNetException reports connection changes to each activity
 * handler that is set, and door list changes post updateUI to the door layout handler.
 */
package cn.melrotec.www;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelexService extends Service {
	/**
	 * These three are shared by every worker thread: ConnectNet creates them, SendJson and
	 * ReceiveJson use them, and onDestroy closes them.
	 */
	Socket netsocket = null;
	BufferedReader bufferedReader = null;
	BufferedWriter bufferedWriter = null;

	Intent intent = null;
	/**
	 * Holds the last server address given; a connect intent without the extra reuses the previous
	 * value.
	 */
	String server_address = null;
	/**
	 * Set true after a successful connect and false when connecting, sending or receiving fails;
	 * ConnectNet skips reconnecting while it is true.
	 */
	boolean netstate = false;

	/**
	 * Scratch map used only while building demo entries.
	 */
	HashMap<String, Object> hashMap = null;
	// 设备的mac和描述，存储在此集合中
	public static ArrayList<HashMap<String, Object>> door_info_arrayList = null;

	/*************** 信息交换 *********************/

	static final String taskstring = "task_type";
	/**
	 * Values of the task_type extra that structurejson acts on; any other value, including the -1
	 * default, does nothing.
	 */
	static final int task_connection = 0; // 只是联网

	/* 真实联网或者模拟 */
	static boolean truetask = false;

	static final int task_init = 2;
	static final int task_ctrl = 3;
	static final int task_update = 4;

	/**********************************/

	static final int json_type_login = 1;
	/**
	 * cmd_type codes used both for requests sent and for replies dispatched in recvresponse.
	 */
	static final int json_type_init = 3;
	static final int json_type_doorctrl = 2;
	static final int json_type_doorupdate = 5;

	/* 走哪个路线，联网任务以此构建json */
	static final String object_type_key = "object_type";
	static final String ctrl_object_type_door = "door";

	/* 控制门的mac地址 */
	static final String mac_key = "mac";

	/* 控制门的动作开门、关门、停止 */
	static final String action_key = "action";

	/* 门及其锁的几种状态 */
	static final String door_state_hashString = "state";
	static final String door_lock_hashString = "lock";

	/**********门的几种状态********/

	static final int door_state_open = 1;
	/**
	 * Integer door states stored under "state": the server strings open, close and stop become 1,
	 * 2 and 3, and any other string becomes 4.
	 */
	static final int door_state_close = 2;
	static final int door_state_stop = 3;
    static final int door_state_lock = 4;
	/**************************/

	/* 欲登陆的消息附带的登陆标志 */
	static final String tasklogintag = "login_tag";
	static final String lan_mode="lan_mode";
	static final boolean task_connection_login = true;

	public void onCreate() {
		super.onCreate();
		Log.d("服务", "创建");

		// A new list is created each time the service is created, so earlier entries are dropped.
		door_info_arrayList = new ArrayList<HashMap<String, Object>>();
	}

	// 解析请求
	public void structurejson(Intent intent) throws JSONException {
		// 客户端：根据请求，发送不同的消息
		Log.d("服务", "解析请求");
		// Filled only by the ctrl and update branches; the init branch sets cmd_type here but
		// sends getinitobj() instead.
		JSONObject jsonObject = new JSONObject();
		int task_type = -1;
		try {
			// An intent without the extra yields -1, which matches no branch.
			task_type = intent.getIntExtra(taskstring, -1);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("服务", String.valueOf(task_type));

		// Connecting runs on its own thread because onStart runs on the main thread, where Android
		// does not allow blocking network calls.
		if (task_type == task_connection) {
			Log.d("服务", "接到联网任务");
			new ConnectNet(intent).start();
		} else if (task_type == task_init) {
			jsonObject.put("cmd_type", json_type_init);
			new SendJson(getinitobj()).start();
		} else if (task_type == task_ctrl) {
			System.out.println("客户端：发送控制消息");
			// The intent must carry object_type; only "door" builds and sends a control message,
			// and any other value sends nothing.
			if (intent.getStringExtra(object_type_key).equals(
					ctrl_object_type_door)) {
				System.out.println("客户端：发送门控制消息");
				jsonObject.put("cmd_type", json_type_doorctrl);

				// 设备控制字段
				jsonObject.put(object_type_key, ctrl_object_type_door);
				jsonObject.put(mac_key, intent.getStringExtra(mac_key));
				jsonObject.put(action_key, intent.getStringExtra(action_key));

				new SendJson(jsonObject).start();
			}
		} else if (task_type == task_update) {
			jsonObject.put("cmd_type",json_type_doorupdate);

			// 构建更新设备信息的消息
			jsonObject.put("object_type", intent.getStringExtra("object_type"));
			jsonObject.put("mac", intent.getStringExtra("mac"));
			jsonObject.put("description",intent.getStringExtra("description"));
			// 发送
			new SendJson(jsonObject).start();

		}

	}

	/**
	 * Runs for each startService call; truetask chooses between real networking and the local demo
	 * data.
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Log.d("服务", "开始");
		
		if (truetask) {
			try {
				structurejson(intent);
			} catch (JSONException e) {
				e.printStackTrace();
				Log.d("出错", "json构建出错");
			}
		} else {
			System.out.println("获取演示标志");
			boolean init_demonstration=intent.getBooleanExtra("init_demonstration", false);
			System.out.println(init_demonstration);
			if(init_demonstration) {
				System.out.println("初始化演示数据");
				// The demo entries are appended to door_info_arrayList, so every intent with the
				// flag set adds them again.
				init_demonstration_data();
			}
		}
	}

	/**
	 * Appends five fixed doors that cover states 1 to 4 and both lock values; a second call leaves
	 * ten entries, because the list is not cleared first.
	 */
	public void init_demonstration_data() {
		
        hashMap=new HashMap<String, Object>();
		
		hashMap.put("mac","1FE23");
		hashMap.put(door_state_hashString,door_state_open);
		hashMap.put(door_lock_hashString,false);
		hashMap.put("description","演示门1");
		door_info_arrayList.add(hashMap);
		
		hashMap=new HashMap<String, Object>();
		
		hashMap.put("mac","22F33");
		hashMap.put(door_state_hashString,door_state_close);
		hashMap.put(door_lock_hashString,false);
		hashMap.put("description","演示门2");
		door_info_arrayList.add(hashMap);
		
		hashMap=new HashMap<String, Object>();
		
		hashMap.put("mac","a5456415");
		hashMap.put(door_state_hashString,door_state_stop);
		hashMap.put(door_lock_hashString,false);
		hashMap.put("description","演示门3");
		door_info_arrayList.add(hashMap);
		
		hashMap=new HashMap<String, Object>();
		
		hashMap.put("mac","8945");
		hashMap.put(door_state_hashString,door_state_lock);
		hashMap.put(door_lock_hashString,false);
		hashMap.put("description","演示门4");
		door_info_arrayList.add(hashMap);
		
		hashMap= new HashMap<String, Object>();
		
		hashMap.put("mac","25485");
		hashMap.put(door_state_hashString,door_state_stop);
		hashMap.put(door_lock_hashString,true);
		hashMap.put("description","演示门5");
		door_info_arrayList.add(hashMap);
	}

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Synchronized on the service, so notifications from the connect, send and receive threads go
	 * out one at a time. In real mode each handler that is set gets a message whose obj is the
	 * Boolean state; in demo mode nothing is sent.
	 */
	public synchronized void tipNetException(boolean state) {
		
		if(truetask) {
		    Message message;
		
			if (LoginActivity.handler != null) 
			{
				message = LoginActivity.handler.obtainMessage(LoginActivity.nettag);
                if (state) {
                    message.obj = new Boolean(true);
    
                } else {
                    message.obj = new Boolean(false);
                }
                
             	LoginActivity.handler.sendMessage(message);
			}
		
			if (MainActivity.handler != null)
			{
				message = MainActivity.handler.obtainMessage(MainActivity.nettag);
				
                if (state) {
                    message.obj = new Boolean(true);
                } else {
                    message.obj = new Boolean(false);
                }
            
                
                MainActivity.handler.sendMessage(message);
			}
		
			if (Door__Layout_Activity.handler != null){
				message = Door__Layout_Activity.handler.obtainMessage(Door__Layout_Activity.nettag);
			
				if (state) {
					message.obj = new Boolean(true);
				} else {
					message.obj = new Boolean(false);
				}
			
				Door__Layout_Activity.handler.sendMessage(message);
			}
		}
	}

	// 联网后首先发送的消息
	public JSONObject getinitobj() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("cmd_type", json_type_init);
		return jsonObject;
	}

	public void onDestroy() {
		super.onDestroy();
		Log.d("服务", "销毁");

		// Closing runs on a separate thread because closing a socket is network I/O and onDestroy
		// runs on the main thread.
		new Thread() {
			public void run() {
				// 先关套接字：接收线程在readLine中占着读入流的锁，先关流会一直等下去
				try {
					netsocket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 这里也会失败
				try {
					bufferedReader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					bufferedWriter.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
		// Logged when the closing thread has only been started, so the streams may still be open
		// at this point.
		Log.d("服务", "销毁结束");
	}

	/**
	 * Started once for each successful connect; it reads one JSON object per line until the stream
	 * ends or an error occurs.
	 */
	class ReceiveJson extends Thread {

		String jsonString = null;
		JSONObject jsonObject = null;

		

		public void run() {
			super.run();
			System.out.println("消息接收线程启动成功");
			/* 只读一次未尝不可，但不能停止读取并关闭流 */
			try {
				// 服务端停止时readLine返回null，当作网络故障抛出
				while ((jsonString = bufferedReader.readLine()) != null) {
					/* 开始处理接收到的JSON数据 */

					// 读取打印
					jsonString = EncodingUtils.getString(jsonString.getBytes(),
							"UTF-8");
					Log.d("接受线程--run", "客户端：接收到服务端的数据，字符串形式为：");
					System.out.println(jsonString);

					// 新建一个JSON对象
					jsonObject = new JSONObject(jsonString);

					// 处理接收到的数据
					recvresponse(jsonObject);
				}
				throw new EOFException("服务端已断开");
			} catch (Exception e) {
				// Any failure, including the EOFException thrown above, marks the connection as
				// down and notifies the screens; the thread then ends.
				netstate = false;
				Log.d("接受线程--run", "发生网络故障");
				
				tipNetException(false);
				e.printStackTrace();
			}
		}

		// 处理接收到的数据
		public void recvresponse(JSONObject jsonObject) throws JSONException {
			System.out.println("客户端：启动json解析方法，解析服务端发来的消息");
			try {
				// Dispatches on cmd_type; codes not listed are ignored, and a missing field is
				// caught and logged, so the read loop keeps going.
				if (jsonObject.getInt("cmd_type") == json_type_init) {
					System.out.println("解析初始化消息");
					handleinit(jsonObject);
				} else if (jsonObject.getInt("cmd_type") == json_type_login) {
					handlelogin(jsonObject);
				} else if (jsonObject.getInt("cmd_type") == json_type_doorctrl) 
				{
					handlectrldoor(jsonObject);
				} else if (jsonObject.getInt("cmd_type") == json_type_doorupdate) 
				{
					System.out.println("收到更新消息");
					
					if (jsonObject.getString("object_type").equals("door")) {

						Log.d("后台服务", "收到门描述更新消息");
						handleupdatedoordescription(jsonObject);

					}
				}
			} catch (Exception e) {
				Log.d("后台服务", "解析JSON数据类型过程中出错");
				e.printStackTrace();
			}
		}

		public void handleinit(JSONObject jsonObject) throws JSONException {
			System.out.println("解析前打印json数据：" + jsonObject);

			// Clearing first means the list holds exactly the server's doors, in the order of the
			// "doorlist" array.
			RelexService.door_info_arrayList.clear();
			JSONArray door_jsonArray = jsonObject.getJSONArray("doorlist");
			for (int i = 0; i < door_jsonArray.length(); i++) {
				System.out.println("第" + i + "扇门");
				HashMap<String, Object> doorhashmap = new HashMap<String, Object>();
				JSONObject jsonObject1 = (JSONObject) door_jsonArray.get(i);

				doorhashmap.put(mac_key, jsonObject1.getString(mac_key));
				// For example, "stop" is stored as 3 and any unlisted string such as "locked" is
				// stored as 4.
				if (jsonObject1.getString(door_state_hashString).equals("open")) {
					doorhashmap.put(door_state_hashString, door_state_open);
				} else if (jsonObject1.getString(door_state_hashString).equals(
						"close")) {
					doorhashmap.put(door_state_hashString, door_state_close);
				} else if (jsonObject1.getString(door_state_hashString).equals(
						"stop")) {
					doorhashmap.put(door_state_hashString, door_state_stop);
				} else {
					doorhashmap.put(door_state_hashString, door_state_lock);
				}

				// Only the exact string "on" counts as locked; every other value is stored as
				// false.
				if (jsonObject1.getString(door_lock_hashString).equals("on")) {
					doorhashmap.put(door_lock_hashString, true);

				} else {
					doorhashmap.put(door_lock_hashString, false);
				}

				// The description is passed through AES.parseHexStr2Byte and turned into a String;
				// any exception there stores the default name instead.
				try {
					doorhashmap.put("description", new String(
							AES.parseHexStr2Byte(jsonObject1.getString("description"))));
				} catch (Exception e) {
					doorhashmap.put("description", "未命名的门");
				}

				RelexService.door_info_arrayList.add(doorhashmap);

			}

			// 通知界面刷新
			Door__Layout_Activity.handler.sendMessage(Door__Layout_Activity.handler.obtainMessage(Door__Layout_Activity.updateUI));
		}

		// 收到登陆响应
		public void handlelogin(JSONObject jsonObject) throws JSONException {

			System.out.println("客户端：接收到服务端的登陆响应");

			// A login reply that arrives with no login screen present is only logged.
			if (LoginActivity.handler != null) {
				Message m;
				// 构建响应消息
				if (jsonObject.getString("result").equals("ok")) {
					m = new Message();
					m.what = LoginActivity.logintag;
					m.obj = new Boolean(true);
				} else {
					m = new Message();
					m.what = LoginActivity.logintag;
					m.obj = new Boolean(false);
				}
				LoginActivity.handler.sendMessage(m);
				System.out.println("向UI发送响应成功");
			} else {
				Log.d("接到登陆响应", "登陆界面未运行或已经销毁");
			}
		}

		// 接收线程没有Looper，提示交给主线程显示
		void toastNoSuchDoor() {
			// Posting to the main looper lets the toast run on the UI thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					Toast.makeText(RelexService.this, "没有这扇门", Toast.LENGTH_SHORT).show();
				}
			});
		}

		// 收到门控制响应
		public void handlectrldoor(JSONObject jsonObject) throws JSONException {
			int index = -1;
			System.out.println("客户端收到门控制响应");
			System.out.println(jsonObject.getString("mac"));

			// The loop does not stop at a match, so if two entries share a MAC the last one is
			// updated.
			for (int i = 0; i < RelexService.door_info_arrayList.size(); i++) {

				String mac = RelexService.door_info_arrayList.get(i).get(mac_key)
						.toString();
				System.out.println(mac);
				if (mac.equals(jsonObject.getString("mac"))) {
					index = i;
				}
			}

			if (index == -1) {
				
				toastNoSuchDoor();
			} else {
				HashMap<String, Object> doorhashmap;
				// Removing and re-adding at the same index keeps the door's position while
				// updating the same map object.
				doorhashmap = RelexService.door_info_arrayList.remove(index);

				if (jsonObject.getString(door_state_hashString).equals("open")) 
				{
					doorhashmap.put(door_state_hashString, door_state_open);
				} else if (jsonObject.getString(door_state_hashString).equals(
						"close")) {
					doorhashmap.put(door_state_hashString, door_state_close);
				} else if (jsonObject.getString(door_state_hashString).equals(
						"stop")) {
					doorhashmap.put(door_state_hashString, door_state_stop);
				} else {
					doorhashmap.put(door_state_hashString, door_state_lock);
				}

				if (jsonObject.getString(door_lock_hashString).equals("on")) 
				{
					doorhashmap.put(door_lock_hashString, true);
				} else 
				{
					doorhashmap.put(door_lock_hashString, false);
				}

				RelexService.door_info_arrayList.add(index, doorhashmap);

				// Posts updateUI so the layout screen redraws from the changed list.
				Door__Layout_Activity.handler.sendMessage(Door__Layout_Activity.handler.obtainMessage(Door__Layout_Activity.updateUI));

			}
		}

		// 处理门信息描述更新消息
		public void handleupdatedoordescription(JSONObject jsonObject)
				throws JSONException {
			System.out.println("处理门描述更新消息");
			int index = -1;
			for (int i = 0; i < RelexService.door_info_arrayList.size(); i++) 
			{
				// Compares with equals against the raw value of jsonObject.get, so a MAC sent as a
				// number does not match a stored String.
				if (RelexService.door_info_arrayList.get(i).get("mac")
						.equals(jsonObject.get("mac"))) {
					index = i;
				}
			}

			if (index == -1) {
				toastNoSuchDoor();
			} else {
				HashMap<String, Object> doorhashmap;
				doorhashmap = RelexService.door_info_arrayList.remove(index);

				try {

					// 转换数据格式：字符串->字节数组
					doorhashmap.put("description", new String(AES.parseHexStr2Byte(jsonObject.get("description").toString())));

				} catch (Exception e) {
					doorhashmap.put("description", "未命名的门");
				}

				System.out.println("转换前数据的16进制形式为");
				// Debug output of the received description's bytes, printed after the map has been
				// updated.
				System.out.println(AES.parseByte2HexStr(jsonObject.get("description").toString().getBytes()));

				RelexService.door_info_arrayList.add(index, doorhashmap);
				Door__Layout_Activity.handler.sendMessage(Door__Layout_Activity.handler.obtainMessage(Door__Layout_Activity.updateUI));
			}

		}

	}

	/**
	 * One thread per outgoing message; a failed write marks the connection down just as a receive
	 * failure does.
	 */
	class SendJson extends Thread {

		JSONObject jsonObject = null;

		public SendJson(JSONObject jsonObject) {
			this.jsonObject = jsonObject;
		}

		public void run() {
			super.run();

			System.out.println("开始消息发送线程，发送JSON对象");
			try {
				// send
				writeJson(jsonObject);
			} catch (Exception e) {
				netstate = false;
				Log.d("发送线程线程--run", "发生网络故障");
				
				tipNetException(false);
				e.printStackTrace();

			}
		}

		public void writeJson(JSONObject jsonObject)
				throws Exception {
			// 写出
			// 各发送线程共用一个写出流，锁住它，两条JSON才不会交错
			synchronized (bufferedWriter) {
				System.out.println("发送前打印" + jsonObject.toString());
				bufferedWriter.write(jsonObject.toString());
				// The newline ends the message, matching the readLine framing used on the
				// receiving side.
				bufferedWriter.write('\n');
				// The flush pushes the message onto the socket at once instead of leaving it in
				// the buffer.
				bufferedWriter.flush();

				System.out.println("发送JSON对象结束");
			}
		}

	}
	
	/**
	 * Runs the blocking connect and the optional login off the main thread.
	 */
	class ConnectNet extends Thread {

		JSONObject jsonObject = null;
		Intent intent = null;
		int port = 0;

		public ConnectNet(Intent intent) {
			this.intent = intent;
		}

		public void run() {
			super.run();

			connectNet(intent);

		}

		// 首次联网或者重连
		public void connectNet(Intent intent) {
			Log.d("服务", "运行联网任务");

			if (!truetask) {
				Log.d("试图联网", "发现是演示，不需联网，遂返回");

			} else {
				Log.d("试图联网", "发现不是演示，需要联网，继续联网");
				// When already connected, no new socket is opened and the method goes straight to
				// the login step.
				if (netstate)
				{
					Log.d("试图重联", "发现网络标志位是正常的");
				
				} else 
				{
					if (intent.getStringExtra("server_address") != null) {
						server_address = intent.getStringExtra("server_address");
					}
					Log.d("server_address", server_address);

					// The port is read from a string resource and parsed on every connect attempt.
					port = new Integer(getResources().getString(R.string.port));

					Log.d("port", port+"");

					// 生成网络连接
					try {
						netsocket = new Socket(server_address, port);
						bufferedReader = new BufferedReader(new InputStreamReader(
									netsocket.getInputStream()));
						bufferedWriter = new BufferedWriter(new OutputStreamWriter(
									netsocket.getOutputStream()));
					} catch (Exception e) {
						Log.d("联网线程---", "联网出错");
						e.printStackTrace();
						netstate = false;
						
						tipNetException(false);
						return;
					}

					// 成功联网后自动接收服务端消息
					new ReceiveJson().start();

					netstate = true;
					
					tipNetException(true);
				}

				Log.d("试图重联", "重联后登陆");
				// 首次联网或者重连后，发送登陆请求
				if (intent.getBooleanExtra(tasklogintag, false)) {
					try {
						login(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}

		/**********************************************/
		/*
		 * 登陆任务首先会连网
		 * 之后再进入登陆内容
		 */

		public void login(Intent intent) throws JSONException {
			// Builds the login request and hands it to a SendJson thread, so this method returns
			// before the request is written.
			jsonObject = new JSONObject();
			Log.d("服务", "登陆开始");

			jsonObject.put("cmd_type", json_type_login);
			jsonObject.put("username", intent.getStringExtra("username"));
			jsonObject.put("password", intent.getStringExtra("password"));
		
			new SendJson(jsonObject).start();

			Log.d("服务", "登陆请求发送完毕");
		}

	}
}
