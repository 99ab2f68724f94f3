package com.solteto.packetsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoreMapTest {

	@Test
	public void resultObjectBecomesTheMapAnythingElseAnEmptyOne() {
		assertEquals("{describe=修复, packpage=http://x/app.apk}", new java.util.TreeMap<>(
				Core.getMap("{\"return\":0,\"result\":{\"describe\":\"修复\",\"packpage\":\"http://x/app.apk\"}}")).toString());
		assertTrue(Core.getMap("{\"return\":0,\"result\":[]}").isEmpty()); // 无更新
		assertTrue(Core.getMap("{\"return\":1,\"result\":\"token验证失败\"}").isEmpty()); // 错误文字
	}
}
