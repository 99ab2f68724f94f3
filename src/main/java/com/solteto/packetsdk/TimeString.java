/*
 * Converts between date strings and Unix timestamps in seconds with SimpleDateFormat in the
 * default time zone, using the yyyy-MM-dd pattern when format is null. It also formats a
 * millisecond duration as a Chinese countdown string.
 */
package com.solteto.packetsdk;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeString {
	/**
	 * 功能：getTime 根据输入的格式形式化数据为时间戳
	 * 
	 * @param user_time
	 *            用户输入的时间
	 * @param format
	 *            用户输入的时间格式，如：yyyy-MM-dd HH:mm:ss
	 * @return string
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getTime(String user_time, String format) {
		String re_time = null;
		String pattern;
		if (format == null) {
			pattern = "yyyy-MM-dd";
		} else {
			pattern = format;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		Date d;
		try {
			d = null;
			try {
				d = sdf.parse(user_time);
			} catch (ParseException e) {
				e.printStackTrace();
				return re_time;// 无法解析时返回null，与下方的出错返回相同
			}
			// Example in a UTC zone: 1970-01-01 00:01:40 parses to 100000 ms and returns 100.
			long l = d.getTime();
			re_time = String.valueOf(l / 1000L);// 毫秒换算为秒，不按位数截取
		} catch (android.net.ParseException e) {
			e.printStackTrace();
		}
		return re_time;
	}

	/**
	 * 功能：时间戳根据输入的格式转换为指定格式 单位：秒
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getStrTime(String cc_time, String format) {
		String pattern;
		if (format == null) {
			pattern = "yyyy-MM-dd";
		} else {
			pattern = format;
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// cc_time must be decimal seconds, otherwise Long.valueOf throws; 86400 formats as
		// 1970-01-02 in a UTC zone.
		long lcc_time = Long.valueOf(cc_time);
		String ret = sdf.format(new Date(lcc_time * 1000L));
		return ret;
	}

	/**
	 * 倒计时算法
	 */
	public static String timeCountDown(long mss) {
		// The sub-second remainder is dropped. Leading zero units are omitted but inner ones are
		// kept: 90061000 gives 1天1小时1分1秒, 86401000 gives 1天0小时0分1秒, and 5000 gives 5秒.
		long time = mss / 1000L;
		long days = time / 86400L;
		time -= 24L * days * 3600L;
		long hours = time / 60L / 60L;
		time -= 3600L * hours;
		long minutes = time / 60L;
		long seconds = time - 60L * minutes;
		String left = seconds + "秒";
		if (days + hours + minutes > 0) left = minutes + "分" + left;
		if (days + hours > 0) left = hours + "小时" + left;
		if (days > 0) left = days + "天" + left;
		return left;
	}

}
