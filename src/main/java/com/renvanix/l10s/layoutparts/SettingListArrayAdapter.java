/*
 * An ArrayAdapter of SettingListArrayItem rows, each shown by a SettingListLine inflated from the
 * given layout. A new row is inflated and initialised with the shared click listener only when no
 * recycled view is passed in. A recycled row is reused and just given the item's type, label and
 * value. getItemList returns a new ArrayList of the items in adapter order.
 */
package com.renvanix.l10s.layoutparts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public class SettingListArrayAdapter extends ArrayAdapter<SettingListArrayItem> {
	
	/*
	 * SettingListArrayAdapter
	 * 
	 * 表示するコンテンツを管理します。
	 */
	
	// オブジェクト
	private int resId;
	private LayoutInflater inflater;
	private SettingListLine.OnListClickListener onListClickListener;
	
	// コンストラクタ
	public SettingListArrayAdapter(Context context, int textViewResourceId, List<SettingListArrayItem> objects,
							SettingListLine.OnListClickListener listener) {
		super(context, textViewResourceId, objects);
		resId = textViewResourceId;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		onListClickListener = listener;
	}

	// コンテンツ追加
	public void add(int type, String label, String value) {
		super.add(new SettingListArrayItem(type, label, value));
	}
	
	// 格納コンテンツの取り出し
	public ArrayList<SettingListArrayItem> getItemList() {
		ArrayList<SettingListArrayItem> itemlist = 
			new ArrayList<SettingListArrayItem>(this.getCount());

		for (int i = 0; i< this.getCount(); i++) {
			itemlist.add(this.getItem(i));
		}
		return itemlist;
	}

	// コンテンツ表示
	public View getView(int pos, View convertView, ViewGroup parent) {
		final SettingListArrayItem item = getItem(pos);
		// The cast expects every recycled view to be a SettingListLine from this adapter's layout.
		SettingListLine line = (SettingListLine)convertView;
		if (line == null) {
			line = (SettingListLine)inflater.inflate(resId, null);
			line.init(onListClickListener);
		}
		if (item != null) {
			// Any exception from setInfo is caught and ignored, and the row is returned showing
			// whatever it held before.
			try {
				line.setInfo(item.getType(), item.getLabel(), item.getValue());
			} 
			catch(Exception e) {}
		}
		return line;
	}
}
