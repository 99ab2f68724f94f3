/*
 * Checks TransactionCore.finalParams: name=value pairs go after the prefix in list order, joined
 * with &, then a token that is the MD5 of that string plus a key.
 */
package com.solteto.Core;

import static org.junit.Assert.assertEquals;

import com.solteto.entiy.TransactionParam;

import java.util.Arrays;

import org.junit.Test;

public class TransactionCoreTest {

	@Test
	public void paramsJoinInOrderAndTheTokenSignsUrlParamsAndKey() {
		// token = MD5("signin?appid=102&uuid=860000000000042" + "YOUR_TOKEN_KEY")
		assertEquals("signin?appid=102&uuid=860000000000042&token=1faad137c0765ce7f843ab4873f8551f",
				TransactionCore.finalParams("signin?", Arrays.asList(new TransactionParam("appid", "102"),
						new TransactionParam("uuid", "860000000000042"))));
		// With no parameters the result still gets &token, and the token signs only the prefix and
		// the key.
		assertEquals("profile?&token=" + Core.getMD5Str("profile?YOUR_TOKEN_KEY"),
				TransactionCore.finalParams("profile?", Arrays.<TransactionParam>asList()));
	}
}
