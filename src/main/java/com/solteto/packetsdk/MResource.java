/*
 * Looks up a resource id by type and name in the context's own package; getIdentifier returns 0
 * when nothing matches.
 */
package com.solteto.packetsdk;

import android.content.Context;

/*
 * 名称，按名称取资源id
 * 类型，工具类
 */
public class MResource {

	public static int getIdByName(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type,
				context.getPackageName());
	}
}
