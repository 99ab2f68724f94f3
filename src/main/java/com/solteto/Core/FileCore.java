/*
 * Manages the app folder on external storage (AppFolder) and the files under it. It creates
 * folders, builds paths for .apk task files and cached JPEG images, saves bitmaps, deletes caches
 * and formats byte counts. Every path is made by string concatenation on AppFolder, so a subfolder
 * such as ImgCache must exist before files are written into it. clearAppCache deletes the whole
 * tree and then recreates the root folder. imagePath names a cache file by the MD5 of its URL,
 * while saveBitmap uses the name it is given.
 */
package com.solteto.Core;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

public class FileCore {
	public static final String ImgCache = "imgCache/";
	public static final String SYSTEMCACHE = "thinkandroid";
	public static final String AppName = "tuku_app.apk";
	public static final String RootPath = Environment
			.getExternalStorageDirectory() + "/";
	public static final String AppFolder = Environment
			.getExternalStorageDirectory() + "/tuku/";

	// 清除缓存,删除文件
	public static void clearAppCache() {
		// clearCache also deletes AppFolder itself, so createAppFolder has to run afterwards or
		// later writes have no folder.
		clearCache(new File(FileCore.AppFolder));
		// 再次生成缓存文件夹，一面后续操作有错

		createAppFolder();

	}

	/**
	 * Deletes depth-first: files at once, and each directory only after its children, because
	 * File.delete fails on a non-empty directory; a path that is neither a file nor a directory is
	 * left alone.
	 */
	public static void clearCache(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();

			// A null list from listFiles, which signals an I/O error, is treated like an empty
			// directory.
			if (files == null || files.length == 0) {
				file.delete();
				return;
			}

			for (int i = 0; i < files.length; i++) {
				clearCache(files[i]);
			}
			file.delete();
		}
	}

	// 清除数据库
	public static void clearDataFile() {
		File pt = new File(
				"data/data/cn.z44.tuku/databases/kutu_app");
		pt.delete();
	}

	public static void clearPakeage() {
		File pt = new File(FileCore.AppFolder + FileCore.AppName);
		if (pt.isFile() && pt.exists()) {
			pt.delete();
		}
	}

	// 判断制定位置的文件是否存在
	public static boolean isFileExist(String path) {
		File file = new File(path);
		return file.exists();
	}

	public static boolean isDir(String path) {
		File file = new File(path);
		if (file.exists() && file.isDirectory()) {
			return true;
		} else {
			return false;
		}
	}

	public static String getFileSizeStr(long fileL) {

		String result = "0.0B";

		// Zero or negative sizes return "0.0B"; no other input produces a B unit.
		if (fileL <= 0) {
			return result;
		}

		DecimalFormat df = new DecimalFormat("##.##");
		float temp = 0;
		// Worked example: 1536 bytes gives 1.5, shown as "1.5K", and 3145728 gives 3072 and then
		// "3M". Sizes under 1 KB still show in K, so 512 gives "0.5K"; "##.##" keeps at most two
		// decimals.
		temp = fileL / 1024f;

		if (temp >= 1024) {
			result = df.format(temp / 1024) + "M";
		} else {
			result = df.format(temp) + "K";
		}

		return result;

	}

	// 存储相关操作
	public static void createAppFolder() {
		File dir = new File(FileCore.AppFolder);
		if (!dir.isDirectory()) {
			// mkdir creates only the last level, and its result is ignored.
			dir.mkdir();
		}

	}

	// 文件夹操作
	public static void createDir(String dirName) {
		File dir = new File(dirName);
		if (!dir.isDirectory()) {
			dir.mkdir();
		}
	}

	public static void createSDDir(String dirName) {
		// dirName is taken relative to AppFolder; nested names need their parent folders created
		// first.
		File dir = new File(FileCore.AppFolder + dirName);
		if (!dir.isDirectory()) {
			dir.mkdir();
		}
	}

	public static File createSdFile(String fileName) {
		File file = new File(FileCore.AppFolder + fileName);
		try {
			// createNewFile keeps an existing file, and the File is returned even if creation
			// failed.
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}

	public static File taskFilePath(String sourceTask) {
		// Builds the same path as taskFile, returned as a File instead of a String.
		File file = new File(FileCore.AppFolder + sourceTask + ".apk");
		return file;
	}

	public static String taskFile(String sourceTask) {
		return FileCore.AppFolder + sourceTask + ".apk";
	}

	public static String imagePath(String url) {
		// Hashing the URL gives a fixed-length file name whatever characters the URL contains.
		return FileCore.AppFolder + ImgCache + Core.getMD5Str(url) + ".jpg";
	}

	public static void saveBitmap(Bitmap bm, String picName) {
		// The imgCache folder must already exist, or FileOutputStream throws
		// FileNotFoundException, which is only printed.
		File f = new File(FileCore.AppFolder + ImgCache + picName + ".jpg");
		try {
			f.createNewFile();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		FileOutputStream out;
		try {
			out = new FileOutputStream(f);
			bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return;

	}

	/**
	 * 
	 * Get the file extension.
	 * 
	 * @param fileName
	 * @return
	 */
	public static String getExspansion(String fileName) {
		String exspansion = null;
		if (!TextUtils.isEmpty(fileName)) {
			int index = fileName.lastIndexOf(".");
			// Returns the extension with its dot, so "a.tar.gz" gives ".gz"; an empty name, a name
			// without a dot, or one ending in a dot such as "a." gives null.
			if (-1 != index && index != fileName.length() - 1) {
				exspansion = fileName.substring(index);
			}
		}
		return exspansion;
	}

}
