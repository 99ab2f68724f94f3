/*
 * Builds signed query strings. getOrderInfo joins the parameters as key=value pairs separated by
 * '&'. finalParams appends them to the URL and adds a token, which generateToken computes as the
 * MD5 of the URL, the joined parameters and a key. The list order is significant because the same
 * joined string feeds both the query and the token.
 */
package com.solteto.Core;

import com.solteto.entiy.TransactionParam;

import java.util.List;

/**
 * 重要逻辑操作类
 * 
 * 
 */
public class TransactionCore {

	/**
	 * App Id
	 */
	public static final String AppId = "YOUR_APP_ID";
	/**
	 * App类型
	 */
	public static final String AppType = "1";

	/**
	 * 得到带token验证字段的参数字符串
	 * 
	 * @param url
	 * @param transactionParamList
	 * @return
	 */
	public static String finalParams(String url,
			List<TransactionParam> transactionParamList) {
		// For url "profile?" and uid=5 this gives "profile?uid=5&token=" followed by the MD5 of
		// "profile?uid=5" plus the key.
		return url + getOrderInfo(transactionParamList) + "&token="
				+ generateToken(url, transactionParamList, "YOUR_TOKEN_KEY");
	}

	/**
	 * 拼接字符串
	 * 
	 * @param transactionParamList
	 * @return
	 */
	public static String getOrderInfo(List<TransactionParam> transactionParamList) {
		if (transactionParamList == null || transactionParamList.isEmpty())
			return "";

		StringBuffer buff = new StringBuffer();
		for (TransactionParam urlParam : transactionParamList) {
			buff.append('&').append(urlParam.Key).append("=")
					.append(urlParam.Value);
		}

		// Each pair was written with a leading '&', so only the first one is stripped; values are
		// appended without URL encoding.
		if (buff.charAt(0) == '&')
			buff.deleteCharAt(0);

		return buff.toString();
	}

	/**
	 * 生成token
	 * 
	 * @param url
	 * @param transactionParamList
	 * @return
	 */
	private static String generateToken(String url,
			List<TransactionParam> transactionParamList, String key) {

		String newParams = getOrderInfo(transactionParamList);

		// An empty list hashes only the URL and the key.
		if (Core.isEmpty(newParams)) {
			return Core.getMD5Str(url + key);
		} else {
			return Core.getMD5Str(url + newParams + key);

		}

	}
}
