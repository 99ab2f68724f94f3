/*
 * Stand-in for the app's servers. Not part of the app.
 *
 * The app calls servers under hosts named *.example (members, user, portal, tasks, signin, share,
 * exchange, service, www.taskhost, img1.upload); none of them exists here. This one class serves
 * every call of the code on 127.0.0.1 port 80 (stubs/hosts maps the names there, given to the JVM
 * as -Djdk.net.hosts.file). State is kept in memory; every answer is computed from the request and
 * that state. JSON is written by hand with non-ASCII as unicode escapes (the app decodes some
 * answers as GBK); HTML pages carry non-ASCII as &#N; entities. JDK only; Http.java holds the plumbing.
 * Start it with Backend.start() (tests) or by hand: java com.solteto.backend.Backend (as root).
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
 * /_credit?uid=&credit=, /_tokenkey?key=, /_nextday, /_reset. The static setters below go through these hooks, so
 * they reach the running server from any class loader.
 */
package com.solteto.backend;

import com.solteto.backend.Http.Req;
import com.solteto.backend.Http.Resp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.solteto.backend.Http.dec;
import static com.solteto.backend.Http.enc;
import static com.solteto.backend.Http.json;
import static com.solteto.backend.Http.m;
import static com.solteto.backend.Http.md5;
import static com.solteto.backend.Http.png;
import static com.solteto.backend.Http.type;
import static com.solteto.backend.Http.zip;

public final class Backend {
	// keys the app's code signs with
	private static String tokenKey;                                  // TransactionCore.finalParams
	private static final String REG_KEY = "TOKEN_SALT_PLACEHOLDER";  // MySplash.signin -> /prom/reg
	private static final String SIGNIN_KEY = "SIGNIN_SALT";          // Welcome.signin -> /task/signin
	private static final String SIGN_KEY = "YOUR_SIGN_KEY";          // Core.updateServiceWorkStatus callers
	private static final String PC = "http://www.taskhost.example";
	private static final long START_CREDIT = 100, DAILY_SIGNIN = 10, SHARE_REWARD = 10;
	private static final String[] PLATFORMS = {"", "朋友圈", "微信好友", "新浪微博", "QQ空间", "QQ"};

	private static ServerSocket server;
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
		ServerSocket s;
		try {
			s = new ServerSocket();
			try {
				s.bind(new InetSocketAddress("127.0.0.1", 80), 50);
			} catch (BindException e) {
				s.close(); // already running in this JVM (another class loader) or by hand
				return;
			}
		} catch (IOException e) {
			throw new IllegalStateException("backend not started", e);
		}
		server = s;
		ExecutorService pool = Executors.newCachedThreadPool(r -> daemon(r, "backend"));
		daemon(() -> {
			while (!s.isClosed()) {
				try {
					Socket c = s.accept();
					pool.execute(() -> Http.serve(c, Backend::respond));
				} catch (IOException e) {
					// next connection
				}
			}
		}, "backend-accept").start();
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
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

	/** The key the backend checks app tokens with (another key than the app's: every token is bad). */
	public static void setTokenKey(String key) {
		hook("POST", "/_tokenkey?key=" + enc(key), null);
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
			return snapshot();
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
		case "/_tokenkey":
			tokenKey = r.p("key");
			return m("status", "1");
		case "/_nextday":
			dayOffset++;
			return m("status", "1", "day", today());
		case "/_reset":
			seed();
			return m("status", "1");
		}
		return null;
	}

	private static Object snapshot() {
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
			tokenKey = "YOUR_TOKEN_KEY";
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
		String bad = tokenError(r, "signin?", tokenKey);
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
		String bad = tokenError(r, "profile?", tokenKey);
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
		downloads.add(m("uid", r.p("uid").isEmpty() ? r.p("t_uid") : r.p("uid"), "taskid", t.id, "via", "newapi", "day", today()));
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
			for (List<Object> records : List.of(downloads, signs, works))
				for (Object d : records) if (r.p("uid").equals(((Map<?, ?>) d).get("uid"))) b.append(p(json(d)));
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

	private static Resp respond(Req r) {
		try {
			Object o;
			synchronized (LOCK) {
				o = route(r);
			}
			if (o instanceof Resp) return (Resp) o;
			int code = o == null ? 404 : 200;
			if (o == null) o = m("status", "0", "msg", "not found " + r.host + r.path);
			return new Resp(code, "application/json; charset=utf-8", json(o).getBytes(StandardCharsets.UTF_8));
		} catch (RuntimeException e) {
			return new Resp(500, "application/json; charset=utf-8",
					json(m("status", "0", "msg", String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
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
}
