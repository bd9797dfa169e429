package com.renvanix.l10s.layoutparts;

/**
 * セレクタリストアイテム
 * 
 * @param chType
 * @param chName
 * @param chIcon
 */
class ChSelectorInfo {
	/**
	 * Immutable row data: the type passed to the listener, the display name and the icon drawable
	 * ID.
	 */
	private final int chType;
	private final String chName;
	private final int chIcon;

	public ChSelectorInfo(int chType, String chName, int chIcon) {
		this.chType = chType;
		this.chName = chName;
		this.chIcon = chIcon;
	}

	/**
	 * ChTypeを取得
	 * 
	 * @return
	 */
	public int getChType() {
		return chType;
	}

	/**
	 * ch名取得
	 * 
	 * @return
	 */
	public String getChName() {
		return chName;
	}

	/**
	 * chアイコン取得
	 * 
	 * @return
	 */
	public int getChIcon() {
		return chIcon;
	}
}
