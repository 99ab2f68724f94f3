/*
 * Stand-in for the app's servers. Not part of the app.
 *
 * The app calls servers under hosts named *.example (members, user, portal, tasks, signin, share,
 * exchange, service, www.taskhost, img1.upload); none of them exists here. This one class serves
 * every call of the code on 127.0.0.1 port 80 (stubs/hosts maps the names there, given to the JVM
 * as -Djdk.net.hosts.file). State is kept in memory; every answer is computed from the request and
 * that state. JSON is written by hand with non-ASCII as unicode escapes (the app decodes some
 * answers as GBK); HTML pages carry non-ASCII as &#N; entities.
 *
 * Routes are chosen by path (and tp/op/do parameters), whatever the host:
 *   /apps/latest, /member/signin              members.example, user.example
 *   /task/profile, /prom/reg, /task/signin    portal.example, tasks.example, signin.example
 *   /newapi.php?tp=..                         share.example (Core.getNewApi())
 *   /index.php?tp=..                          tasks.example, service.example, exchange.example
 *   /danbao.php?do=..                         www.taskhost.example (Core.getPcAdress())
 *   /app/danbao.php?op=..                     img1.upload.example (uploads)
 *   /, /home/..                               portal.example pages
 *   stored files (/files/.., /uploads/..)     any host
 * Test hooks, any host: GET /_state; POST /_latest?version=&describe=, /_file?path= (body = bytes),
 * /_credit?uid=&credit=, /_nextday, /_reset. The static setters below go through these hooks, so
 * they reach the running server from any class loader.
 */
package com.solteto.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Backend {
	// keys the app's code signs with
	private static final String TOKEN_KEY = "YOUR_TOKEN_KEY";        // TransactionCore.finalParams
	private static final String REG_KEY = "TOKEN_SALT_PLACEHOLDER";  // MySplash.signin -> /prom/reg
	private static final String SIGNIN_KEY = "SIGNIN_SALT";          // Welcome.signin -> /task/signin
	private static final String SIGN_KEY = "YOUR_SIGN_KEY";          // Core.updateServiceWorkStatus callers
	private static final String PC = "http://www.taskhost.example";
	private static final long START_CREDIT = 100, DAILY_SIGNIN = 10, SHARE_REWARD = 10;
	private static final String[] PLATFORMS = {"", "朋友圈", "微信好友", "新浪微博", "QQ空间", "QQ"};

	private static HttpServer server;
	private static final Object LOCK = new Object();

	private static final class User {
		String uid, username, device, model = "", promoter = "";
		long credit;
	}

	private static final class Task {
		String id, title, pkg, apk, pic, jietu, ext1, ext2;
		int cash, seconds, signReward;
		List<Object> rules = new ArrayList<>();
	}

	// state, guarded by LOCK
	private static Map<String, User> users;          // by uid
	private static Map<String, String> devices;      // device id -> uid
	private static Map<String, Task> tasks;
	private static Map<String, byte[]> files;
	private static List<Object> signins, signs, downloads, works, shares, purchases, uploads;
	private static Set<String> once;                 // done keys: what may happen once (a day)
	private static String latestVersion, latestDescribe;
	private static int nextUid, dayOffset;

	static {
		seed();
	}

	private Backend() {
	}

	// ---------------------------------------------------------------- lifecycle and test hooks

	/** Binds 127.0.0.1:80. When the port is taken, a backend is assumed to run already. */
	public static synchronized void start() {
		if (server != null) return;
		final Object[] out = new Object[1];
		// the server's dispatcher thread inherits daemon status from the thread that starts it
		Thread starter = new Thread(() -> {
			try {
				HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				s.createContext("/", Backend::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "backend");
					t.setDaemon(true);
					return t;
				}));
				s.start();
				out[0] = s;
			} catch (BindException e) {
				// already running in this JVM (another class loader) or by hand
			} catch (IOException e) {
				out[0] = e;
			}
		}, "backend-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (out[0] instanceof IOException) throw new IllegalStateException("backend", (IOException) out[0]);
		server = (HttpServer) out[0];
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println(server != null ? "backend on 127.0.0.1:80" : "port 80 already bound");
		if (server != null) Thread.currentThread().join();
	}

	public static void setLatest(String version, String describe) {
		hook("POST", "/_latest?version=" + enc(version) + "&describe=" + enc(describe), null);
	}

	public static void putFile(String path, byte[] bytes) {
		hook("POST", "/_file?path=" + enc(path), bytes);
	}

	public static void setCredit(String uid, long credit) {
		hook("POST", "/_credit?uid=" + enc(uid) + "&credit=" + credit, null);
	}

	/** Moves the backend's calendar one day on (once-a-day limits open again). */
	public static void nextDay() {
		hook("POST", "/_nextday", null);
	}

	/** Back to the seeded state: no users, the sample tasks and files, latest version 1.0. */
	public static void reset() {
		hook("POST", "/_reset", null);
	}

	/** The JSON of GET /_state. */
	public static String state() {
		return hook("GET", "/_state", null);
	}

	private static String hook(String method, String path, byte[] body) {
		start();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection();
			c.setRequestMethod(method);
			if (body != null || "POST".equals(method)) {
				c.setDoOutput(true);
				try (OutputStream o = c.getOutputStream()) {
					o.write(body == null ? new byte[0] : body);
				}
			}
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("backend hook " + path, e);
		}
	}

	private static Object hooks(Req r) {
		switch (r.path) {
		case "/_state":
			return state(r);
		case "/_latest":
			latestVersion = r.p("version");
			latestDescribe = r.p("describe");
			return m("status", "1");
		case "/_file":
			files.put(r.p("path").startsWith("/") ? r.p("path") : "/" + r.p("path"), r.body);
			return m("status", "1", "size", r.body.length);
		case "/_credit":
			User u = users.get(r.p("uid"));
			if (u == null) return m("status", "0", "msg", "no such uid");
			u.credit = Long.parseLong(r.p("credit"));
			return m("status", "1", "credit", u.credit);
		case "/_nextday":
			dayOffset++;
			return m("status", "1", "day", today());
		case "/_reset":
			seed();
			return m("status", "1");
		}
		return null;
	}

	private static Object state(Req r) {
		List<Object> us = new ArrayList<>();
		for (User u : users.values())
			us.add(m("uid", u.uid, "username", u.username, "device", u.device, "model", u.model,
					"credit", u.credit, "promoter", u.promoter));
		List<Object> ts = new ArrayList<>();
		for (Task t : tasks.values())
			ts.add(m("id", t.id, "title", t.title, "package", t.pkg, "apk", t.apk, "pic", t.pic, "cash", t.cash,
					"seconds", t.seconds, "signReward", t.signReward, "jietu", t.jietu));
		Map<String, Object> fs = new LinkedHashMap<>();
		for (Map.Entry<String, byte[]> e : files.entrySet()) fs.put(e.getKey(), e.getValue().length);
		return m("day", today(), "users", us, "tasks", ts,
				"latest", m("version", latestVersion, "describe", latestDescribe, "packpage", PC + "/files/app.apk"),
				"signins", signins, "signs", signs, "downloads", downloads, "works", works, "shares", shares,
				"purchases", purchases, "uploads", uploads, "files", fs);
	}

	private static void seed() {
		synchronized (LOCK) {
			users = new LinkedHashMap<>();
			devices = new LinkedHashMap<>();
			tasks = new LinkedHashMap<>();
			files = new LinkedHashMap<>();
			signins = new ArrayList<>();
			signs = new ArrayList<>();
			downloads = new ArrayList<>();
			works = new ArrayList<>();
			shares = new ArrayList<>();
			purchases = new ArrayList<>();
			uploads = new ArrayList<>();
			once = new HashSet<>();
			nextUid = 10001;
			dayOffset = 0;
			latestVersion = "1.0";
			latestDescribe = "修复已知问题";
			files.put("/files/app.apk", zip("com.solteto.android"));
			files.put("/files/ref.png", png(48, 48));
			task("1001", "天天消消乐", "com.example.xiaoxiaole", 50, 30, 5, "1", "游戏昵称", "",
					"注册并截图", "50", "通过第10关", "80");
			task("1002", "快看新闻", "com.example.kuaikan", 30, 60, 3, "0", "注册手机号", "邀请码",
					"注册账号", "30");
			task("1003", "理财助手", "com.example.licai", 100, 120, 10, "1", "", "",
					"开户并截图", "100");
		}
	}

	private static void task(String id, String title, String pkg, int cash, int seconds, int signReward,
			String jietu, String ext1, String ext2, String... rules) {
		Task t = new Task();
		t.id = id;
		t.title = title;
		t.pkg = pkg;
		t.apk = PC + "/files/" + pkg + ".apk";
		t.pic = "files/ref.png"; // relative: the app puts Core.getPcAdress() before it
		t.cash = cash;
		t.seconds = seconds;
		t.signReward = signReward;
		t.jietu = jietu;
		t.ext1 = ext1;
		t.ext2 = ext2;
		for (int i = 0; i + 1 < rules.length; i += 2) t.rules.add(m("desc", rules[i], "cash", rules[i + 1]));
		tasks.put(id, t);
		files.put("/files/" + pkg + ".apk", zip(pkg));
	}

	// ---------------------------------------------------------------- routes

	private static Object route(Req r) {
		if (r.path.startsWith("/_")) return hooks(r);
		if (!"POST".equals(r.method) && files.containsKey(r.path)) return new Resp(200, type(r.path), files.get(r.path));
		switch (r.path) {
		case "/apps/latest":
			return latest(r);
		case "/member/signin":
			return register(r);
		case "/task/profile":
			return profile(r);
		case "/task/signin":
			return dailySignin(r);
		case "/prom/reg":
			return promoter(r);
		case "/newapi.php":
			return newapi(r);
		case "/danbao.php":
			return taskhost(r);
		case "/app/danbao.php":
			return upload(r);
		case "/index.php":
			if ("danbao/api_get_all_ids".equals(r.p("tp"))) return m("status", "1", "data", new ArrayList<>(tasks.keySet()));
			return page(r);
		}
		if (r.path.equals("/") || r.path.startsWith("/home/")) return page(r);
		return null;
	}

	private static Object latest(Req r) {
		if (compare(latestVersion, r.p("version")) > 0)
			return m("return", 0, "result", m("version", latestVersion, "describe", latestDescribe,
					"packpage", PC + "/files/app.apk"));
		return m("return", 0, "result", new ArrayList<>());
	}

	private static Object register(Req r) {
		String bad = tokenError(r, "signin?", TOKEN_KEY);
		if (bad != null) return m("return", 1, "result", bad);
		String device = r.p("uuid");
		if (device.isEmpty()) return m("return", 1, "result", "缺少设备号");
		String uid = devices.get(device);
		boolean known = uid != null;
		if (!known) {
			User u = new User();
			u.uid = uid = String.valueOf(nextUid++);
			u.username = "user" + uid;
			u.device = device;
			u.credit = START_CREDIT;
			users.put(uid, u);
			devices.put(device, uid);
		}
		User u = users.get(uid);
		if (!r.p("device").isEmpty()) u.model = r.p("device");
		return m("return", 0, "result", m("uid", u.uid, "username", u.username, "object", known ? "exist" : "new",
				"credit", String.valueOf(u.credit)));
	}

	private static Object profile(Req r) {
		String bad = tokenError(r, "profile?", TOKEN_KEY);
		if (bad != null) return m("return", 1, "result", bad);
		User u = users.get(r.p("uid"));
		if (u == null || !u.username.equals(r.p("username"))) return m("return", 1, "result", "用户不存在");
		return m("return", 0, "result", m("uid", u.uid, "username", u.username, "credit", String.valueOf(u.credit)));
	}

	private static Object dailySignin(Req r) {
		String bad = tokenError(r, "signin?", SIGNIN_KEY);
		if (bad != null) return m("return", 1, "result", bad);
		User u = users.get(r.p("uid"));
		if (u == null) return m("return", 1, "result", "用户不存在");
		if (!once.add("signin|" + u.uid + "|" + today())) return m("return", 1, "result", "今天已经签到过了");
		u.credit += DAILY_SIGNIN;
		signins.add(m("uid", u.uid, "day", today(), "credit", DAILY_SIGNIN));
		return m("return", 0, "result", "签到成功，获得" + DAILY_SIGNIN + "积分");
	}

	private static Object promoter(Req r) {
		String bad = tokenError(r, "reg?", REG_KEY);
		if (bad != null) return m("return", 1, "result", bad);
		User u = users.get(r.p("uid"));
		if (u == null) return m("return", 1, "result", "用户不存在");
		if (u.promoter.isEmpty() || u.promoter.equals("0")) u.promoter = r.p("puid");
		return m("return", 0, "result", "ok");
	}

	private static Object newapi(Req r) {
		String tp = r.p("tp"), op = r.p("op");
		switch (tp) {
		case "control/share_config":
			return m("status", 1, "data", List.of(
					m("type", "1", "title", "一起来赚积分", "content", "下载应用、签到、分享都能赚积分，快来试试！",
							"url", "http://portal.example/home/invite"),
					m("type", "2", "title", "任务分享", "content", "完成任务领积分", "url", "http://portal.example/")));
		case "danbao/taskoper":
			if (op.equals("down")) return down(r);
			if (op.equals("sign")) return sign(r);
			if (op.equals("signday")) return signday(r);
			if (op.equals("work_status")) return workStatus(r);
			break;
		case "control/taskoper":
			if (op.equals("signday")) return signday(r);
			break;
		case "control/tglist":
			if (op.equals("jjxs_rule")) return rule(r);
			return page(r);
		case "danbao/share":
			if (op.equals("report")) return share(r);
			return page(r);
		case "danbao/taskcenter":
		case "danbao/tasktype":
		case "danbao/taskdetail":
		case "danbao/record":
			return page(r);
		}
		return m("status", "0", "msg", "未知接口 tp=" + tp + " op=" + op);
	}

	private static Object down(Req r) {
		Task t = task(r);
		if (t == null) return m("status", "0", "msg", "任务不存在");
		downloads.add(m("uid", r.p("uid"), "taskid", t.id, "via", "newapi", "day", today()));
		return m("status", "1", "data", m("taskid", t.id, "package", t.pkg, "seconds", String.valueOf(t.seconds)));
	}

	/** The once-a-day sign of a sign task: pays the task's sign reward. */
	private static Object sign(Req r) {
		Task t = task(r);
		User u = users.get(r.p("uid"));
		if (t == null || u == null) return m("status", "0", "msg", t == null ? "任务不存在" : "用户不存在");
		if (!once.add("sign|" + u.uid + "|" + t.id + "|" + today())) return m("status", "0", "msg", "今天已经签到过了");
		u.credit += t.signReward;
		signs.add(m("uid", u.uid, "taskid", t.id, "op", "sign", "day", today(), "credit", t.signReward));
		return m("status", "1", "data", String.valueOf(t.signReward));
	}

	/** May the user sign this task today? Answers the trial seconds; the sign itself is op=sign. */
	private static Object signday(Req r) {
		Task t = task(r);
		User u = users.get(r.p("uid"));
		if (t == null || u == null) return m("status", "0", "msg", t == null ? "任务不存在" : "用户不存在");
		if (once.contains("sign|" + u.uid + "|" + t.id + "|" + today())) return m("status", "0", "msg", "今天已经签到过了");
		signs.add(m("uid", u.uid, "taskid", t.id, "op", r.p("tp") + "&op=signday", "day", today()));
		return m("status", "1", "data", String.valueOf(t.seconds));
	}

	private static Object workStatus(Req r) {
		String uid = r.p("uid"), status = r.p("status");
		Task t = task(r);
		if (!md5(r.p("taskid") + uid + r.p("imei") + status + SIGN_KEY).equalsIgnoreCase(r.p("sign")))
			return m("status", "0", "msg", "签名错误");
		User u = users.get(uid);
		if (t == null || u == null) return m("status", "0", "msg", t == null ? "任务不存在" : "用户不存在");
		if (status.equals("2")) {
			works.add(m("uid", uid, "taskid", t.id, "status", "2", "package", r.p("package"), "day", today()));
			return m("status", "1", "data", "0", "msg", "安装成功，请体验" + t.seconds + "秒");
		}
		if (!status.equals("3")) return m("status", "0", "msg", "状态有误");
		if (!once.add("work|" + uid + "|" + t.id)) return m("status", "0", "msg", "该任务奖励已领取过");
		u.credit += t.cash;
		works.add(m("uid", uid, "taskid", t.id, "status", "3", "credit", t.cash, "day", today()));
		return m("status", "1", "data", String.valueOf(t.cash), "msg", "体验完成，获得" + t.cash + "积分");
	}

	private static Object rule(Req r) {
		Task t = task(r);
		if (t == null) return m("status", "0", "msg", "任务不存在", "data", new ArrayList<>());
		return m("status", "1", "msg", json(m("jietu", t.jietu, "ext_1", t.ext1, "ext_2", t.ext2)), "data", t.rules);
	}

	private static Object share(Req r) {
		User u = users.get(r.p("uid"));
		String pt = r.p("pt"), taskid = r.p("taskid");
		if (u == null) return m("status", "0", "msg", "用户不存在");
		if (!pt.matches("[1-5]")) return m("status", "0", "msg", "分享平台有误");
		String name = PLATFORMS[Integer.parseInt(pt)];
		if (!once.add("share|" + u.uid + "|" + taskid + "|" + pt + "|" + today()))
			return m("status", "0", "msg", "今天已经分享到" + name + "了");
		u.credit += SHARE_REWARD;
		shares.add(m("uid", u.uid, "taskid", taskid, "pt", pt, "day", today(), "credit", SHARE_REWARD));
		return m("status", "1", "msg", "分享成功，分享到" + name + "获得" + SHARE_REWARD + "积分");
	}

	/** www.taskhost.example/danbao.php: download reports (POST), purchases (GET with a price), pages. */
	private static Object taskhost(Req r) {
		String what = r.p("do");
		boolean purchase = what.equals("cqkdh") || what.equals("task_cz") || r.params.containsKey("money");
		if ("POST".equals(r.method) && !purchase) {
			downloads.add(m("uid", r.p("t_uid"), "taskid", what, "via", "danbao.php", "day", today()));
			return m("status", "1", "msg", "下载已记录，安装后开始任务");
		}
		if (!purchase) return page(r);
		User u = users.get(r.p("t_uid"));
		if (u == null) return m("status", "0", "msg", "用户不存在");
		String price = r.p(r.params.containsKey("money") ? "money" : "card_money");
		long cost;
		try {
			cost = (long) Math.ceil(Double.parseDouble(price));
		} catch (NumberFormatException e) {
			cost = 0;
		}
		if (cost <= 0) return m("status", "0", "msg", "金额有误");
		String item = what.equals("cqkdh") ? "翼充卡" + price + "元" : what.equals("task_cz") ? "充值任务" : what;
		boolean enough = u.credit >= cost;
		if (enough) u.credit -= cost;
		purchases.add(m("uid", u.uid, "do", what, "item", item, "cost", cost, "ok", enough, "credit", u.credit));
		if (!enough) return m("status", "0", "msg", "积分不足，需要" + cost + "积分，当前" + u.credit + "积分");
		return m("status", "1", "msg", "购买成功（" + item + "），剩余" + u.credit + "积分");
	}

	/** img1.upload.example/app/danbao.php?op=..: screenshots (multipart field file) or plain posts. */
	private static Object upload(Req r) {
		String op = r.p("op");
		if (!List.of("comment", "jjxs", "reg", "play", "charge").contains(op)) return m("status", "0", "msg", "未知操作");
		String name = "", path = "";
		byte[] bytes = new byte[0];
		if (r.multipart) {
			if (r.fileName == null) return m("status", "0", "msg", "没有收到文件");
			name = r.fileName;
			bytes = r.file;
			path = "/uploads/" + (uploads.size() + 1) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
			files.put(path, bytes);
		} else {
			Task t = task(r);
			if (!op.equals("jjxs") || t == null || !t.jietu.equals("0")) return m("status", "0", "msg", "请上传截图");
		}
		uploads.add(m("op", op, "uid", r.p("uid"), "taskid", r.p("taskid"), "name", name, "size", bytes.length,
				"path", path, "params", new LinkedHashMap<>(r.params)));
		return m("status", "1", "msg", "已收到，等待审核");
	}

	// ---------------------------------------------------------------- pages

	private static Resp page(Req r) {
		String tp = r.p("tp"), view = r.p("view"), what = r.p("do");
		String title, key = tp.isEmpty() ? (what.isEmpty() ? r.path : "do=" + what) : tp;
		StringBuilder b = new StringBuilder();
		boolean list = false;
		Task t = task(r);
		if (r.path.equals("/home/exchlist")) title = "兑换中心";
		else if (r.path.equals("/home/newer")) title = "新手指南";
		else if (r.path.equals("/home/ranking")) title = "排行榜";
		else if (r.path.equals("/home/ranking/childs")) title = "徒弟排行";
		else if (r.path.equals("/home/ranking/tasks")) title = "任务排行";
		else if (r.path.equals("/home/invite")) {
			title = "邀请好友";
			int n = 0;
			for (User u : users.values()) if (u.promoter.equals(r.p("uid"))) n++;
			b.append(p("邀请人 " + r.p("username") + " (uid " + r.p("uid") + ")，已邀请 " + n + " 人"));
		} else if (r.path.startsWith("/home/")) title = "页面 " + r.path;
		else if (r.path.equals("/") && r.host.startsWith("portal")) {
			title = "首页";
			list = true;
		} else if (tp.equals("duihuan/webview")) {
			title = "积分兑换";
			b.append(p("uid " + r.p("uid") + "，可用积分 " + r.p("credits")));
		} else if (tp.equals("danbao/taskcenter")) {
			title = "sign".equals(r.p("type")) ? "今日签到" : "任务中心";
			list = true;
		} else if (tp.equals("control/tglist")) {
			title = "推广任务";
			list = true;
		} else if (tp.equals("danbao/tasktype") || tp.equals("danbao/taskdetail")) {
			title = (view.equals("sign") ? "签到任务" : view.equals("comment") ? "评论任务" : view.equals("reg") ? "注册任务"
					: view.equals("play") ? "试玩任务" : view.equals("charge") ? "充值任务" : "任务详情")
					+ (t == null ? "" : " - " + t.title);
			if (t != null) b.append("<ul>").append(row(t)).append("</ul>");
		} else if (tp.equals("danbao/record")) {
			title = "任务记录";
			for (Object d : downloads) b.append(p(json(d)));
			for (Object d : works) b.append(p(json(d)));
		} else if (tp.equals("danbao/share")) title = "分享详情";
		else if (what.equals("task_center_dz_zf_list")) title = "转发任务";
		else if (what.equals("task_center_dz_fx_list")) title = "分享任务";
		else if (!what.isEmpty()) title = "任务页面 " + what;
		else title = "服务中心";
		if (list) {
			b.append("<ul>");
			for (Task x : tasks.values()) b.append(row(x));
			b.append("</ul>");
		}
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + h(title) + "</title></head>"
				+ "<body data-page=\"" + h(key) + "\"><h1>" + h(title) + "</h1>" + b + "</body></html>";
		return new Resp(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	private static String row(Task t) {
		return "<li class=\"task\" data-id=\"" + t.id + "\" data-package=\"" + t.pkg + "\" data-apk=\"" + t.apk
				+ "\" data-pic=\"" + t.pic + "\" data-seconds=\"" + t.seconds + "\" data-cash=\"" + t.cash + "\">"
				+ h(t.title + "：体验" + t.seconds + "秒得" + t.cash + "积分") + "</li>";
	}

	private static String p(String s) {
		return "<p>" + h(s) + "</p>";
	}

	/** HTML text with markup characters and every non-ASCII character as entities. */
	private static String h(String s) {
		StringBuilder b = new StringBuilder();
		s.codePoints().forEach(c -> {
			if (c == '<' || c == '>' || c == '&' || c == '"' || c > 0x7e) b.append("&#").append(c).append(';');
			else b.append((char) c);
		});
		return b.toString();
	}

	// ---------------------------------------------------------------- plumbing

	private static final class Req {
		String method, host, path, rawQuery, fileName;
		Map<String, String> params = new LinkedHashMap<>();
		byte[] body, file;
		boolean multipart;

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod().toUpperCase();
			String hostHeader = ex.getRequestHeaders().getFirst("Host");
			host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "").toLowerCase();
			path = ex.getRequestURI().getRawPath();
			rawQuery = ex.getRequestURI().getRawQuery();
			body = ex.getRequestBody().readAllBytes();
			parse(rawQuery, StandardCharsets.UTF_8);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			type = type == null ? "" : type;
			String lower = type.toLowerCase();
			Charset cs = StandardCharsets.UTF_8;
			String csName = param(type, "charset");
			if (csName != null && Charset.isSupported(csName)) cs = Charset.forName(csName);
			if (lower.startsWith("multipart/form-data")) {
				multipart = true;
				String boundary = param(type, "boundary");
				if (boundary != null) parts(boundary, cs);
			} else if (lower.contains("x-www-form-urlencoded") || (lower.isEmpty() && body.length > 0)) {
				parse(new String(body, StandardCharsets.ISO_8859_1), cs);
			}
		}

		String p(String key) {
			String v = params.get(key);
			return v == null ? "" : v;
		}

		private void parse(String query, Charset cs) {
			if (query == null || query.isEmpty()) return;
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
				params.putIfAbsent(dec(k, cs), dec(v, cs));
			}
		}

		private void parts(String boundary, Charset cs) {
			byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delim, 0);
			while (at >= 0) {
				int start = at + delim.length;
				if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
				int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
				if (headEnd < 0 || next < 0 || headEnd > next) break;
				String head = new String(body, start, headEnd - start, cs);
				byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
				String disposition = "";
				for (String line : head.split("\r\n"))
					if (line.toLowerCase().startsWith("content-disposition:")) disposition = line;
				String name = param(disposition, "name"), filename = param(disposition, "filename");
				if (filename != null && "file".equals(name)) {
					fileName = filename.replaceAll(".*[/\\\\]", "");
					file = content;
				} else if (name != null && filename == null) {
					params.putIfAbsent(name, new String(content, cs));
				}
				at = next + 2;
			}
		}
	}

	private static final class Resp {
		final int code;
		final String type;
		final byte[] body;

		Resp(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	private static void handle(HttpExchange ex) {
		Resp out;
		try {
			Req r = new Req(ex);
			Object o;
			synchronized (LOCK) {
				o = route(r);
			}
			out = o instanceof Resp ? (Resp) o : o == null
					? new Resp(404, "application/json; charset=utf-8", json(m("status", "0", "msg", "not found " + r.host + r.path)).getBytes(StandardCharsets.UTF_8))
					: new Resp(200, "application/json; charset=utf-8", json(o).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			out = new Resp(500, "application/json; charset=utf-8", json(m("status", "0", "msg", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
		}
		try {
			ex.getResponseHeaders().set("Content-Type", out.type);
			if ("HEAD".equals(ex.getRequestMethod()) || out.body.length == 0) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(out.body.length));
				ex.sendResponseHeaders(out.code, -1);
			} else {
				ex.sendResponseHeaders(out.code, out.body.length);
				ex.getResponseBody().write(out.body);
			}
		} catch (IOException e) {
			// client went away
		} finally {
			ex.close();
		}
	}

	/** The request's token: MD5(prefix + everything between '?' and "&token=" + key), raw or decoded. */
	private static String tokenError(Req r, String prefix, String key) {
		String q = r.rawQuery == null ? "" : r.rawQuery;
		int i = q.indexOf("&token=");
		if (i < 0) return "缺少token参数";
		String token = q.substring(i + 7).replaceAll("&.*", ""), signed = q.substring(0, i);
		if (token.equalsIgnoreCase(md5(prefix + signed + key))
				|| token.equalsIgnoreCase(md5(prefix + dec(signed.replace("+", "%2B"), StandardCharsets.UTF_8) + key)))
			return null;
		return "token验证失败，请求无效";
	}

	private static Task task(Req r) {
		for (String k : new String[] {"taskid", "task_id", "id"})
			if (tasks.containsKey(r.p(k))) return tasks.get(r.p(k));
		return null;
	}

	private static String today() {
		return LocalDate.now().plusDays(dayOffset).toString();
	}

	/** Dotted version numbers, numerically part by part ("1.10" > "1.9"); missing parts are 0. */
	private static int compare(String a, String b) {
		String[] x = a == null ? new String[0] : a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? num(x[i]) : 0, q = i < y.length ? num(y[i]) : 0;
			if (p != q) return Long.compare(p, q);
		}
		return 0;
	}

	private static long num(String s) {
		String d = s.replaceAll("\\D.*", "");
		return d.isEmpty() ? 0 : Long.parseLong(d);
	}

	private static Map<String, Object> m(Object... kv) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) map.put(String.valueOf(kv[i]), kv[i + 1]);
		return map;
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		write(b, o);
		return b.toString();
	}

	private static void write(StringBuilder b, Object o) {
		if (o == null) {
			b.append("null");
		} else if (o instanceof Map) {
			b.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				b.append(sep);
				write(b, String.valueOf(e.getKey()));
				b.append(':');
				write(b, e.getValue());
				sep = ",";
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			String sep = "";
			for (Object x : (Collection<?>) o) {
				b.append(sep);
				write(b, x);
				sep = ",";
			}
			b.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			b.append(o);
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c < 0x20 || c > 0x7e) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}

	private static String md5(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				b.append(String.format("%02x", x & 0xff));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String dec(String s, Charset cs) {
		try {
			return URLDecoder.decode(s, cs);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	/** A parameter of a header value: name=value or name="value". */
	private static String param(String header, String name) {
		java.util.regex.Matcher x = java.util.regex.Pattern
				.compile("(?i)(?:^|[;\\s])" + name + "=(\"([^\"]*)\"|[^;\\s]*)").matcher(header);
		return x.find() ? (x.group(2) != null ? x.group(2) : x.group(1)) : null;
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
			return i;
		}
		return -1;
	}

	private static String type(String path) {
		return path.endsWith(".apk") ? "application/vnd.android.package-archive" : path.endsWith(".png") ? "image/png"
				: path.matches(".*\\.jpe?g$") ? "image/jpeg" : "application/octet-stream";
	}

	/** A small zip standing in for an apk of the given package. */
	private static byte[] zip(String pkg) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(out)) {
				z.putNextEntry(new ZipEntry("package.txt"));
				z.write(("stand-in package " + pkg + "\n").getBytes(StandardCharsets.UTF_8));
				z.closeEntry();
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A w x h RGB PNG (a blue frame with an orange diagonal), written without java.desktop. */
	private static byte[] png(int w, int h) {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				boolean frame = x < 3 || y < 3 || x >= w - 3 || y >= h - 3, diag = Math.abs(x - y) < 2;
				int rgb = frame ? 0x2060c0 : diag ? 0xf08020 : 0xffffff;
				raw.write(rgb >> 16);
				raw.write(rgb >> 8 & 0xff);
				raw.write(rgb & 0xff);
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw.toByteArray());
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) z.write(buf, 0, d.deflate(buf));
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int n = data.length;
		long c = crc.getValue();
		out.writeBytes(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
	}
}
