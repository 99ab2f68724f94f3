/*
 * Creates folders and files on external storage by appending the given name to the storage root
 * path.
 */
package com.solteto.packetsdk;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/*
 * 名称，SD卡文件操作
 * 类型，工具类
 */
public class FileUtils {
	/**
	 * Has no trailing separator, so names need a leading slash, as in /danbao.
	 */
	private String sdRoot = Environment.getExternalStorageDirectory() + "";

	public File createSDDir(String dirName) {
		File dir = new File(sdRoot + dirName);
		dir.mkdirs();
		return dir;
	}

	// 不能创建时返回null
	public File createSdFile(String fileName) {
		File file = new File(sdRoot + fileName);
		try {
			// An existing file is not an error; createNewFile returns false and the file is
			// returned.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return file;
	}
}
