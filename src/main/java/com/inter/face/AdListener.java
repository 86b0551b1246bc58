/*
 * Callbacks through which an ad implementation reports its progress, with int codes passed to
 * onShow and loadError.
 */
package com.inter.face;

/**
 * 广告监听
 */
public interface AdListener {
	public static final int ERROR_NO_NET = -1;
	/**
	 * These load codes share values 0 and 1 with SHOW_SUCCESS and SHOW_ERROR, so each code is read
	 * by the callback that delivers it.
	 */
	public static final int LOAD_ERROT_1 = 1;
	public static final int LOAD_ERROT_0 = 0;
	public static final int SHOW_SUCCESS = 1;
	public static final int SHOW_ERROR = 0;

	// 初始化成功
	void initSuccess();

	// 加载成功
	void loadSuccess();

	// 展示回调
	void onShow(int flag);

	// 点击广告
	void onClick();

	// 关闭广告
	void onClose();

	// 加载失败
	void loadError(int errCode);
}
