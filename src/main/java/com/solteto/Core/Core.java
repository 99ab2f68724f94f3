package com.solteto.Core;

import android.content.Context;

/**
 * 公共方法，与 SDK 的 Core 同一实现
 */
public class Core extends com.solteto.packetsdk.Core {

	public Core(Context context) {
		super(context);
	}
}
