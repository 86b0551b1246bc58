/*
 * Contract for an ad implementation where every call takes an Android Context. It covers app setup
 * and init checks, registering an AdListener, loading, showing and removing ads, and switches for
 * video impressions and ad enabling.
 */
package com.inter.face;

import android.content.Context;
import android.content.Intent;

/**
 * 广告接口
 */
public interface ObInterface {
	public boolean isInit(Context context);

	public void setAdListener(Context context, AdListener adListen);

	public void initApplication(Context context, String appKey, String chn,
			String isFilter, String code);

	public void onReceiver(Context context, Intent intent);

	public void loadAd(Context context);

	public void showAd(Context context);

	public void removeView(Context context);

	public void mobiInit(Context context);

	public void setImpType(Context context, boolean isVideo);

	public void setAdSwitch(Context context, boolean isEnable);

}
