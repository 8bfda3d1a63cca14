/*
 * Launch activity whose game entry sets the shared package name before opening the update flow,
 * handing it MainActivity as the class to start.
 */
package com.tencent.tmgp.longchengjue;

import my.alvinex.common.FirstActivityBase;
import my.alvinex.common.def.AppConfig;
import my.alvinex.common.update.UpdateController;

public class FirstActivity extends FirstActivityBase {
	@Override
	public void EnterGame() {
		AppConfig.packageName = "com.tencent.tmgp.longchengjue";
		
		UpdateController.getInstance().open(this, MainActivity.class,"yinghe_mumu");
	}
}
