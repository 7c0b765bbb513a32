/*
 * Supplies the rows of a door list, each showing the "description" entry of its map next to an
 * image. The image path is looked up in the "data" preferences under the row's "mac" value; when
 * no path is stored, the bundled door_layout_list_item drawable is used. Decoded bitmaps are
 * cached per position in an array of soft references. The VM may clear these when memory is low,
 * so getView decodes the image again when a reference comes back empty. The cache starts at the
 * list's size and grows when a later position is requested.
 */
package cn.melrotec.www;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class RelexBaseAdapter extends BaseAdapter {

	Resources resources = null;
	ArrayList<HashMap<String, Object>> arrayList = null;
	LayoutInflater layoutInflater = null;
	// 房间列表单项布局
	LinearLayout itemlinearLayout = null;
	// 房间列表单项图片控件
	ImageView door_layout_list_item_image = null;
	// 房间列表单项名字控件
	TextView door_layout_list_item_name = null;

	SharedPreferences sharedPreferencesread = null;
	SharedPreferences.Editor sharedPreferencesediter = null;
	/**
	 * Indexed by list position; a null slot means that row's image was never loaded.
	 */
	public SoftReference[] references = null;
	Bitmap bitmap = null;

	public RelexBaseAdapter(Context context, ArrayList<HashMap<String, Object>> arrayList) {
		// Keeps the caller's list itself rather than a copy, so getCount and getView follow later
		// changes to it.
		this.arrayList = arrayList;
		resources = context.getResources();
		layoutInflater = LayoutInflater.from(context);
		sharedPreferencesediter = context.getSharedPreferences("data",Context.MODE_PRIVATE).edit();
		sharedPreferencesread = context.getSharedPreferences("data",Context.MODE_PRIVATE);
		references = new SoftReference[arrayList.size()];
		for (int i = 0; i < references.length; i++) {
			references[i] = null;
		}
	}

	public SoftReference[] getSoftReference() {
		return references;
	}

	public int getCount() {
		return arrayList.size();
	}

	/**
	 * getView reads arrayList by index directly and does not go through getItem or getItemId.
	 */
	public Object getItem(int index) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int index, View view, ViewGroup parent) {

		// Recycled rows carry their own layout as the tag, so the else branch reuses that layout
		// instead of inflating a new one.
		if (view == null) {
			// 装载单项原始布局
			this.itemlinearLayout = (LinearLayout) layoutInflater.inflate(R.layout.door_layout_list_item, null);
			// 将装载布局本身当标签存储
			view = this.itemlinearLayout;
			view.setTag(this.itemlinearLayout);
		} else {
			// 直接读取标签
			this.itemlinearLayout = (LinearLayout) view.getTag();
		}
		// 初始化单项中图片控件
		door_layout_list_item_image = (ImageView) this.itemlinearLayout.findViewById(R.id.door_layout_list_item_image);
		// 初始化单项中名字控件
		door_layout_list_item_name = (TextView) this.itemlinearLayout.findViewById(R.id.door_layout_list_item_name);
		// 设置名字
		door_layout_list_item_name.setText(arrayList.get(index).get("description").toString());

		// 设置图片
		String imagepath = sharedPreferencesread.getString(arrayList.get(index).get("mac").toString(),null);

		// 门列表可能在构造之后才由服务器填入，缓存随之加长
		if (index >= this.references.length) {
			this.references = Arrays.copyOf(this.references, arrayList.size());
		}
		if (this.references[index] == null) {
			if (imagepath != null) {
				this.references[index] = new SoftReference(
						BitmapFactory.decodeFile(imagepath));
			} else {
				this.references[index] = new SoftReference(
						((BitmapDrawable) this.resources
								.getDrawable(R.drawable.door_layout_list_item))
								.getBitmap());
			}
		}
		Bitmap bitmap = (Bitmap) this.references[index].get();
		// The soft reference was cleared, or decodeFile returned null for an unreadable file. The
		// image is decoded again; if that still gives null, the row shows no image and the next
		// call tries once more.
		if (bitmap == null) {
			if (imagepath != null) {
				this.references[index] = new SoftReference(
						bitmap = 
						BitmapFactory.decodeFile(imagepath));
			} else {
				this.references[index] = new SoftReference(
						bitmap = ((BitmapDrawable) this.resources.getDrawable(R.drawable.door_layout_list_item)).getBitmap());
			}
		}
		door_layout_list_item_image.setImageBitmap(bitmap);
		return view;
	}

}
