/*
 * Holds one settings row: its position type plus its label and value strings, all fixed at
 * construction. The type is one of TYPE_TOP, TYPE_MID or TYPE_BTM, and SettingListLine uses it as
 * an index into its background arrays.
 */
package com.renvanix.l10s.layoutparts;

import java.io.Serializable;

public class SettingListArrayItem implements Serializable {
	
	/*
	 * SettingListArrayItem
	 * 
	 * 表示するコンテンツのイメージ（ラベル、値）を組み立てます。
	 */
	
	private static final long serialVersionUID = 1L;
	
	// TOP
	public static final int TYPE_TOP = 0;
	// MIDDLE
	public static final int TYPE_MID = 1;
	// BOTTOM
	public static final int TYPE_BTM = 2;
	
	private final int type;	// 種類
	private final String label;	// ラベル項目
	private final String value;	// 値項目
	
	public SettingListArrayItem(int type, String label, String value) {
		this.type = type;
		this.label = label;
		this.value = value;
	}
	
	// リスト内の位置から種類を決定
	public SettingListArrayItem(int index, int size, String label, String value) {
		this.label = label;
		this.value = value;
		// The first check wins. With size 3, indices 0, 1 and 2 give TOP, MID and BTM, and a
		// single-item list gives TOP.
		if (index == 0)
			type = TYPE_TOP;
		else if (index == size - 1)
			type = TYPE_BTM;
		else	
			type = TYPE_MID;
	}
	// 種類取得
	public int getType() {return type;}
	// ラベル項目取得
	public String getLabel() {return label;}
	// 値項目取得
	public String getValue() {return value;}
	
}
