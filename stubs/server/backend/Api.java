/*
 * Registers one handler per endpoint name in a table when constructed, and answers each call by
 * looking the name up, running its handler while holding the Store's lock, and laying the
 * handler's fields over a default success reply. A handler refuses a call by throwing Fail, whose
 * message becomes the failure reply; any other runtime exception is logged and answered with a
 * generic busy message. Handlers read and change the Store's users, groups, games, group events
 * and orders, and read courses, packages and events from its lists. On member, game and event
 * changes, handlers hand pushes to Xmpp for each recipient. Lists are paged ten rows at a time,
 * starting from page 1.
 */
package backend;

import backend.Store.Game;
import backend.Store.Group;
import backend.Store.GroupEvent;
import backend.Store.User;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;

/**
 * Stands in for the maker's HTTP interface (/golf/interface/<name>): one handler per endpoint the app
 * calls, each answering from the Store. Replies are {"result":"S"|"F","msg":...} plus the fields the
 * app's response beans read.
 */
final class Api {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final int PAGE = 10;

	/** A failed call: answered with result "F" and this message. */
	static final class Fail extends RuntimeException {
		Fail(String msg) {
			super(msg);
		}
	}

	/** One call: its form fields (text parts of a multipart call too) and its uploaded file, if any. */
	static final class Req {
		final Map<String, String> form;
		final byte[] file;
		final String fileName;
		/** Whether the call came through the SOCKS front, from the device that the app runs on. */
		boolean device;

		Req(Map<String, String> form, byte[] file, String fileName) {
			this.form = form;
			this.file = file;
			this.fileName = fileName;
		}

		String f(String key) {
			return clean(form.get(key));
		}

		JsonObject json(String key) {
			String v = form.get(key);
			JsonElement e = v == null || v.isBlank() ? null : JsonParser.parseString(v);
			return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
		}

		JsonObject params() {
			return json("params");
		}
	}

	interface H {
		Map<String, Object> run(Req r);
	}

	private final Map<String, H> table = new HashMap<>();
	private final Store st;
	private final Xmpp xmpp;
	private final File files, officeFiles;
	private final Consumer<String> log;
	private final Random random = new Random();
	/** Who last logged in on the device: the one whose own app makes the device's calls. */
	private String deviceUser = "";

	Api(Store st, Xmpp xmpp, File files, File officeFiles, Consumer<String> log) {
		this.st = st;
		this.xmpp = xmpp;
		this.files = files;
		this.officeFiles = officeFiles;
		this.log = log;
		accounts();
		people();
		courses();
		offers();
		groups();
		teams();
		games();
		groupEvents();
	}

	/** The reply for one call, or null when no endpoint has that name. */
	Map<String, Object> call(String name, Req r) {
		H h = table.get(name);
		if (h == null) {
			return null;
		}
		Map<String, Object> out = m("result", "S", "msg", "");
		try {
			synchronized (st) {
				out.putAll(h.run(r));
			}
			return out;
		} catch (Fail e) {
			return m("result", "F", "msg", e.getMessage());
		} catch (RuntimeException e) {
			log.accept(name + " failed: " + e);
			return m("result", "F", "msg", "服务器忙，请稍后再试");
		}
	}

	private void on(String name, H h) {
		table.put(name, h);
	}

	// ---------------------------------------------------------------- accounts and profiles

	private void accounts() {
		on("smsInterface", r -> {
			String mobile = need(r.f("mobileNo"), "请输入手机号");
			boolean known = st.byMobile(mobile) != null;
			if ("NEW".equals(r.f("action")) ? known : !known) {
				throw new Fail(known ? "该手机号已注册" : "该手机号未注册");
			}
			String code = String.format("%06d", random.nextInt(1000000));
			st.sms.put(mobile, code);
			log.accept("SMS to " + mobile + ": 验证码 " + code);
			return m();
		});
		on("registerInterface", r -> {
			String mobile = need(r.f("mobileNo"), "请输入手机号"), pw = need(r.f("passwd"), "请输入密码");
			if (st.byMobile(mobile) != null) {
				throw new Fail("该手机号已注册");
			}
			smsCode(mobile, r.f("smsCode"));
			User u = new User();
			u.id = st.nextId();
			u.mobile = mobile;
			u.pw = pw;
			xmpp.account(u.id, pw);
			st.users.put(u.id, u);
			return login(u, r);
		});
		on("loginInterface", r -> {
			User u = st.byMobile(r.f("mobileNo"));
			if (u == null || !u.pw.equals(r.f("passwd"))) {
				throw new Fail("手机号或密码错误");
			}
			xmpp.account(u.id, u.pw);
			return login(u, r);
		});
		on("updatepwdInterface", r -> {
			String mobile = r.f("mobileNo"), pw = need(r.f("passwd"), "请输入密码");
			User u = st.byMobile(mobile);
			if (u == null) {
				throw new Fail("该手机号未注册");
			}
			smsCode(mobile, r.f("smsCode"));
			xmpp.password(u.id, u.pw, pw);
			u.pw = pw;
			return m();
		});
		on("getPersonalProfile", r -> {
			JsonObject p = r.params();
			User u = user(s(p, "contactsid"));
			Map<String, Object> c = contact(st.users.get(s(p, "userid")), u);
			c.put("contactsid", u.id);
			return c;
		});
		on("setPersonalProfile", r -> {
			JsonObject p = r.json("personProfie");
			User u = user(s(p, "userid"));
			for (String k : Store.PROFILE_KEYS) {
				if (p.has(k)) {
					u.prof.put(k, s(p, k));
				}
			}
			u.profileSet = true;
			return contact(u, u);
		});
		on("uploadOneFileInterface", r -> {
			User me = me(r);
			String type = r.f("type");
			if (r.file == null || !"HGTMA".contains(type) || type.length() != 1) {
				throw new Fail("上传失败");
			}
			String name = r.fileName == null ? "" : r.fileName;
			String path = "upload/" + type.toLowerCase() + "/" + st.nextId()
					+ (name.lastIndexOf('.') > 0 ? clean(name.substring(name.lastIndexOf('.'))) : ".jpg");
			try {
				File f = new File(files, path);
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), r.file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			if (type.equals("H")) {
				me.wall.add(path);
			} else if (type.equals("G") || type.equals("T")) {
				group(s(r.params(), type.equals("G") ? "groupid" : "teamid")).pic = path;
			}
			return m("path", path);
		});
		on("orderFileInterface", r -> {
			User me = me(r);
			List<JsonObject> rows = objects(r.params().getAsJsonArray("rows"));
			rows.sort(Comparator.comparingInt(o -> i(o, "order")));
			List<String> wall = new ArrayList<>();
			for (JsonObject o : rows) {
				for (String path : me.wall) {
					if (path.substring(path.lastIndexOf('/') + 1).equals(s(o, "pname"))) {
						wall.add(path);
					}
				}
			}
			me.wall.clear();
			me.wall.addAll(wall);
			return m();
		});
		on("getFilePathInterface", r -> {
			User u = user(r.f("userid"));
			List<Object> rows = new ArrayList<>();
			for (int i = 0; i < u.wall.size(); i++) {
				rows.add(m("path", u.wall.get(i), "order", i + 1, "userid", u.id));
			}
			return m("rows", rows);
		});
		on("getUpdateInfo", r -> {
			JsonObject u = st.office.getAsJsonObject("update").deepCopy();
			File apk = new File(officeFiles, u.get("vurl").getAsString());
			try {
				StringBuilder sum = new StringBuilder();
				for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath()))) {
					sum.append(String.format("%02x", b));
				}
				u.addProperty("checksum", sum.toString());
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			u.addProperty("vsize", apk.length());
			return m("hasUpdate", u.get("vcode").getAsInt() > num(r.f("vcode")) ? 1 : 0, "vinfo", u);
		});
	}

	private Map<String, Object> login(User u, Req r) {
		deviceUser = r.device ? u.id : deviceUser;
		Map<String, Object> out = m("userId", u.id);
		if (u.profileSet) {
			out.put("profile", contact(u, u));
		}
		return out;
	}

	private void smsCode(String mobile, String code) {
		if (code.isEmpty() || !code.equals(st.sms.get(mobile))) {
			throw new Fail("验证码错误");
		}
		st.sms.remove(mobile);
	}

	/** A user as the viewer v (null for a guest) sees it: ContactInfo fields. */
	private Map<String, Object> contact(User v, User u) {
		Map<String, Object> c = m("userid", u.id);
		for (String k : Store.PROFILE_KEYS) {
			c.put(k, u.prof.getOrDefault(k, ""));
		}
		c.put("photo", u.photo());
		String key = (v == null ? "" : v.id) + ">" + u.id;
		c.put("nickname", st.remarks.getOrDefault(key, u.prof.getOrDefault("nickname", "")));
		c.put("relation", v == null ? "" : st.relation(v.id, u.id));
		c.put("extrelation", st.blocks.contains(key) ? "1" : "");
		c.put("distance", v != null && v != u && v.located && u.located ? dist(km(v.lon, v.lat, u.lon, u.lat)) : "");
		return c;
	}

	// ---------------------------------------------------------------- relations and nearby

	private void people() {
		on("updateNickNameInterface", r -> {
			st.remarks.put(me(r).id + ">" + user(r.f("contactsid")).id, r.f("nickname"));
			return m();
		});
		on("followInterface", r -> {
			String key = me(r).id + ">" + user(r.f("followUserId")).id;
			switch (r.f("type")) {
			case "A":
				st.follows.add(key);
				break;
			case "B":
				st.follows.remove(key);
				break;
			case "C":
				st.blocks.add(key);
				break;
			case "D":
				st.blocks.remove(key);
				break;
			default:
				throw new Fail("操作无效");
			}
			return m();
		});
		on("getContactsInterface", r -> {
			User me = me(r);
			String want = r.f("relation");
			boolean black = r.f("extrelation").equals("1"), all = want.equals("0") || want.isEmpty();
			List<Object> rows = new ArrayList<>();
			for (User u : st.users.values()) {
				String rel = st.relation(me.id, u.id);
				boolean blocked = st.blocks.contains(me.id + ">" + u.id);
				// all contacts: every relation, blocked players too
				if (u != me && (black ? blocked : all ? !rel.isEmpty() || blocked : want.equals(rel))) {
					rows.add(contact(me, u));
				}
			}
			return m("rows", rows);
		});
		on("getBearbyInterface", r -> {
			JsonObject p = r.params();
			double lon = d(p, "lon"), lat = d(p, "lat");
			User me = locate(r, lon, lat);
			String type = r.f("type");
			if (type.equals("U")) {
				List<User> found = new ArrayList<>();
				for (User u : st.users.values()) {
					if (u != me && u.located && matches(p, u) && (me == null || !st.blocks.contains(me.id + ">" + u.id))) {
						found.add(u);
					}
				}
				found.sort(Comparator.comparingDouble(u -> km(lon, lat, u.lon, u.lat)));
				List<Object> rows = new ArrayList<>();
				for (User u : page(found, p)) {
					Map<String, Object> c = contact(me, u);
					c.put("distance", dist(km(lon, lat, u.lon, u.lat)));
					rows.add(c);
				}
				return m("total", found.size(), "rows", rows);
			}
			if (!type.equals("G") && !type.equals("T")) {
				throw new Fail("类型错误");
			}
			List<Group> found = new ArrayList<>();
			for (Group g : st.groups.values()) {
				if (g.gtype == (type.equals("G") ? 2 : 3) && (g.lon != 0 || g.lat != 0)) {
					found.add(g);
				}
			}
			found.sort(Comparator.comparingDouble(g -> km(lon, lat, g.lon, g.lat)));
			List<Object> rows = new ArrayList<>();
			for (Group g : page(found, p)) {
				Map<String, Object> row = type.equals("T") ? team(g)
						: m("userid", g.owner, "groupid", g.id, "gname", g.name, "tnum", events(g.id).size(),
								"picaddr", g.pic, "gintro", g.intro, "anum", g.members.size());
				row.put("distance", dist(km(lon, lat, g.lon, g.lat)));
				rows.add(row);
			}
			return m("rows", rows);
		});
		on("getLocByLonAndLatInterface", r -> {
			double lon = num(r.f("lon")), lat = num(r.f("lat"));
			List<JsonObject> ps = st.list("provinces");
			ps.sort(Comparator.comparingDouble(o -> km(lon, lat, d(o, "lon"), d(o, "lat"))));
			return m("provinceid", s(ps.get(0), "id"), "provincename", s(ps.get(0), "name"));
		});
	}

	private boolean matches(JsonObject p, User u) {
		for (String k : new String[] { "sex", "born", "balllevel", "coach" }) {
			if (!s(p, k).isEmpty() && !s(p, k).equals(u.prof.get(k))) {
				return false;
			}
		}
		return true;
	}

	/** The caller, if logged in, is now at lon/lat. */
	private User locate(Req r, double lon, double lat) {
		User me = st.users.get(r.f("userid"));
		if (me != null) {
			me.lon = lon;
			me.lat = lat;
			me.located = true;
		}
		return me;
	}

	// ---------------------------------------------------------------- courses and course orders

	private void courses() {
		on("courselistInterface", r -> {
			JsonObject p = r.params();
			double lon = d(p, "lon"), lat = d(p, "lat");
			String province = s(p, "province"), tdate = s(p, "tdate");
			int dow = (tdate.isEmpty() ? LocalDate.now() : LocalDate.parse(tdate)).getDayOfWeek().getValue() % 7;
			List<Map<String, Object>> rows = new ArrayList<>();
			for (JsonObject c : st.list("courses")) {
				if (!province.isEmpty() && !province.equals(s(c, "province"))) {
					continue;
				}
				Map<String, Object> row = pick(c, "coursename", "holenum", "courseid", "buildtime", "courseaddr",
						"oriprice", "coursemode");
				row.put("picadrr", pics(c).get(0).get("picadrr"));
				row.put("distance", dist(km(lon, lat, d(c, "lon"), d(c, "lat"))));
				if (!r.f("type").equals("2")) {
					double min = Double.MAX_VALUE;
					for (JsonObject v : objects(c.getAsJsonArray("vendors"))) {
						min = Math.min(min, d(v, "tp1"));
					}
					rows.add(with(row, "price", money(min), "ttime", ""));
				}
				for (JsonObject o : objects(c.getAsJsonArray("offers"))) {
					if (r.f("type").equals("2") && s(o, "dow").contains(String.valueOf(dow))) {
						rows.add(with(new LinkedHashMap<>(row), "price", s(o, "price"), "ttime", s(o, "ttime")));
					}
				}
			}
			rows.sort(s(p, "ordertype").equals("2") ? Comparator.comparingDouble(o -> num((String) o.get("price")))
					: Comparator.comparingDouble(o -> {
						JsonObject c = st.course((String) o.get("courseid"));
						return km(lon, lat, d(c, "lon"), d(c, "lat"));
					}));
			return m("rows", page(rows, p));
		});
		on("coursedetailInterface", r -> {
			JsonObject c = course(r.f("courseid")), p = r.params(), off = offer(c, s(p, "tdate"), s(p, "ttime"));
			Map<String, Object> d = pick(c, "courseid", "coursename", "courseaddr", "coursetel", "lon", "lat");
			List<Object> prices = new ArrayList<>();
			JsonArray vendors = c.getAsJsonArray("vendors").deepCopy();
			for (JsonObject v : objects(vendors)) {
				if (off != null) {
					v.addProperty("tp1", s(off, "price"));
				}
				prices.add(m("d", s(p, "tdate"), "c", s(v, "c"), "p", s(v, "tp1"), "n", s(v, "n"), "f", s(v, "f")));
			}
			return m("rows", List.of(with(d, "tdate", s(p, "tdate"), "ttime", s(p, "ttime"), "vendor",
					vendors, "price", prices, "coursepic", pics(c))));
		});
		on("courseintroInterface", r -> {
			JsonObject c = course(r.f("courseid"));
			Map<String, Object> d = pick(c, "buildtime", "courseaddr", "coursearea", "coursedata", "courseest",
					"coursemode", "coursename", "coursetel", "fairwaygrass", "fairwaylen", "greengrass", "courseid",
					"courseintro");
			return m("rows", List.of(with(d, "picadrr", pics(c).get(0).get("picadrr"), "picorder", "1", "coursepic",
					pics(c))));
		});
		on("submitCourseOrderInterface", r -> {
			JsonObject p = r.params(), c = course(s(p, "courseid")), v = null;
			for (JsonObject o : objects(c.getAsJsonArray("vendors"))) {
				v = s(o, "vid").equals(s(p, "vid")) ? o : v;
			}
			if (v == null) {
				throw new Fail("该供应商不存在");
			}
			String pay = s(v, "paytype");
			int n = Math.max(1, i(p, "pnum"));
			Map<String, Object> o = order(r.f("userid"), offer(c, s(p, "tdate"), s(p, "ttime")) == null ? 0 : 1,
					pay.equals("2") ? 5 : 6, s(c, "courseid"), s(c, "coursename"), n);
			with(o, "vid", s(v, "vid"), "vname", s(v, "vname"), "vtel", s(v, "vtel"), "caddr", s(c, "courseaddr"),
					"picaddr", pics(c).get(0).get("picadrr"), "tdate", s(p, "tdate"), "ttime", s(p, "ttime"),
					"oprice", Math.min(d(p, "op"), d(p, "tp")) / n, "tprice", d(p, "tp") / n, "feecon", s(v, "f"),
					"hnum", s(c, "holenum"), "linkman", s(p, "linkman"), "linktel", s(p, "linktel"), "unames",
					s(p, "pnames"), "paytype", pay);
			return m();
		});
		on("myOrderInterface", r -> {
			User me = me(r);
			JsonObject p = r.params();
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Map<String, Object> o : st.orders.values()) {
				if (me.id.equals(o.get("userid")) && (s(p, "ostate").isEmpty() || s(p, "ostate").equals(o.get("ostate") + ""))
						&& (s(p, "otype").isEmpty() || s(p, "otype").equals(o.get("otype") + ""))) {
					rows.add(0, s(p, "otype").equals("4") ? shown(o) : o);
				}
			}
			return m("rows", page(rows, p));
		});
		on("myOrderDetailInterface", r -> m("rows", List.of(myOrder(r))));
		on("cancelCourseOrderInterface", r -> {
			Map<String, Object> o = myOrder(r);
			int from = Map.of("1", 5, "2", 6, "3", 1).getOrDefault(r.f("type"), -1);
			if (!o.get("ostate").equals(from)) {
				throw new Fail("订单状态已变化，无法操作");
			}
			o.put("ostate", from == 1 ? 7 : 4);
			return m();
		});
	}

	/** The course's offer on that day whose time range holds ttime (start included), or null. */
	private static JsonObject offer(JsonObject c, String tdate, String ttime) {
		for (JsonObject o : objects(c.getAsJsonArray("offers"))) {
			String[] t = s(o, "ttime").split("~");
			if (!tdate.isEmpty() && s(o, "dow").contains(LocalDate.parse(tdate).getDayOfWeek().getValue() % 7 + "")
					&& ttime.compareTo(t[0]) >= 0 && ttime.compareTo(t[1]) < 0) {
				return o;
			}
		}
		return null;
	}

	/** A new order in state ostate: the fields every order type shares. Prices are per person. */
	private Map<String, Object> order(String userid, int otype, int ostate, String cid, String cname, int pnum) {
		String id = st.nextId();
		Map<String, Object> o = m("orderid", id, "otype", otype, "ostate", ostate, "otime",
				LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")), "cid", cid, "cname", cname,
				"pnum", pnum, "userid", userid);
		for (String k : new String[] { "vid", "vname", "vtel", "caddr", "picaddr", "tdate", "ttime", "feecon", "hnum",
				"linkman", "linktel", "unames", "paytype" }) {
			o.put(k, "");
		}
		st.orders.put(id, o);
		return o;
	}

	private Map<String, Object> myOrder(Req r) {
		Map<String, Object> o = st.orders.get(r.f("orderid"));
		if (o == null || !o.get("userid").equals(me(r).id)) {
			throw new Fail("订单不存在");
		}
		return o;
	}

	/**
	 * An order as the try tab (otype 4) lists it: with its event's EventItem fields, read as such. My orders
	 * never asks for otype 4, and reads the order's own fields (pnum: the people booked).
	 */
	private Map<String, Object> shown(Map<String, Object> o) {
		Map<String, Object> out = new LinkedHashMap<>(o);
		JsonObject e = (int) o.get("otype") >= 3 ? st.find("events", "eventid", (String) o.get("cid")) : null;
		if (e != null) {
			out.putAll(eventItem(e));
			out.put("orderid", o.get("orderid"));
		}
		return out;
	}

	/** Moves one of my active orders to cancelled. */
	private Map<String, Object> cancel(Req r) {
		Map<String, Object> o = myOrder(r);
		if (!List.of(1, 5, 6).contains(o.get("ostate"))) {
			throw new Fail("订单无法取消");
		}
		o.put("ostate", 4);
		return m();
	}

	// ---------------------------------------------------------------- packages and events

	private void offers() {
		on("packagelistInterface", r -> {
			JsonObject p = r.params();
			List<Object> rows = new ArrayList<>();
			for (JsonObject k : byPriority("packages")) {
				if (s(p, "province").isEmpty() || s(p, "province").equals(s(st.firstCourse(k), "province"))) {
					rows.add(with(pick(k, "packid", "vname", "pname", "picaddr", "price", "priority"), "sdate",
							Store.day(k, "sday"), "edate", Store.day(k, "eday"), "orderid", ""));
				}
			}
			return m("rows", page(rows, p));
		});
		on("packagedetailInterface", r -> {
			JsonObject k = office("packages", "packid", r.f("packid")), c = st.firstCourse(k);
			Map<String, Object> d = pick(k, "packid", "vname", "pname", "tel", "intro", "pnum", "plan", "hprice",
					"holprice", "wprice", "wolprice");
			with(d, "cid", s(c, "courseid"), "cname", s(c, "coursename"), "sdate", Store.day(k, "sday"), "edate",
					Store.day(k, "eday"), "anum", String.valueOf(booked(s(k, "packid"))));
			return m("detail", d, "course", courseRefs(k), "epic", k.get("epic"), "users", bookers(s(k, "packid")));
		});
		on("reservepackageInterface", r -> {
			JsonObject p = r.params(), k = office("packages", "packid", s(p, "packid")), c = st.firstCourse(k);
			notBooked(r.f("userid"), s(k, "packid"));
			int n = Math.max(1, i(p, "pnum"));
			boolean weekend = s(p, "ptype").equals("2");
			Map<String, Object> o = order(r.f("userid"), 2, 1, s(k, "packid"), s(k, "pname"), n);
			with(o, "vname", s(k, "vname"), "vtel", s(k, "tel"), "caddr", s(c, "courseaddr"), "picaddr",
					s(k, "picaddr"), "tdate", s(p, "adate"), "oprice", d(k, weekend ? "holprice" : "wolprice"), "tprice",
					d(k, weekend ? "hprice" : "wprice"), "linkman", s(p, "uname"), "linktel", s(p, "tel"),
					"unames", s(p, "uname"));
			return m();
		});
		on("cancelreserveInterface", this::cancel);
		on("eventlistInterface", r -> {
			JsonObject p = r.params();
			List<Object> rows = new ArrayList<>();
			for (JsonObject e : byPriority("events")) {
				if (s(p, "etype").isEmpty() || s(p, "etype").equals(s(e, "etype"))) {
					rows.add(eventItem(e));
				}
			}
			return m("rows", page(rows, p));
		});
		on("eventdetailInterface", r -> {
			JsonObject e = office("events", "eventid", r.f("eventid"));
			Map<String, Object> d = pick(e, "eventid", "ename", "eintro", "vname", "vid", "pnum", "plan", "tel",
					"price", "olprice", "pintro", "etime", "regtime");
			with(d, "edate", Store.day(e, "day"), "regdate", Store.day(e, "regday"), "anum", booked(s(e, "eventid")));
			return m("detail", d, "users", bookers(s(e, "eventid")), "course", courseRefs(e), "epic", e.get("epic"));
		});
		on("joineventInterface", r -> {
			JsonObject p = r.params(), e = office("events", "eventid", s(p, "eventid")), c = st.firstCourse(e);
			notBooked(r.f("userid"), s(e, "eventid"));
			int n = Math.max(1, i(p, "pnum"));
			if (LocalDate.now().toString().compareTo(Store.day(e, "regday")) > 0) {
				throw new Fail("报名已截止");
			}
			if (booked(s(e, "eventid")) + n > i(e, "pnum")) {
				throw new Fail("名额已满");
			}
			Map<String, Object> o = order(r.f("userid"), i(e, "etype"), 1, s(e, "eventid"), s(e, "ename"), n);
			with(o, "vid", s(e, "vid"), "vname", s(e, "vname"), "vtel", s(e, "tel"), "caddr", s(c, "courseaddr"),
					"oprice", d(e, "olprice"), "tprice", d(e, "price"), "linkman", s(p, "uname"), "linktel",
					s(p, "tel"), "unames", s(p, "uname"));
			with(o, "picaddr", s(e, "picaddr"), "tdate", Store.day(e, "day"), "ttime", s(e, "etime"));
			return m();
		});
		on("exiteventInterface", this::cancel);
	}

	private Map<String, Object> eventItem(JsonObject e) {
		return with(pick(e, "eventid", "priority", "ename", "etype", "price", "etime", "picaddr", "eintro", "pnum"),
				"edate", Store.day(e, "day"), "anum", booked(s(e, "eventid")), "orderid", "");
	}

	private List<JsonObject> byPriority(String list) {
		List<JsonObject> all = st.list(list);
		all.sort(Comparator.comparingInt(o -> -i(o, "priority")));
		return all;
	}

	private JsonObject office(String list, String key, String id) {
		JsonObject o = st.find(list, key, id);
		if (o == null) {
			throw new Fail("内容不存在");
		}
		return o;
	}

	private List<Object> courseRefs(JsonObject o) {
		List<Object> out = new ArrayList<>();
		for (JsonElement id : o.getAsJsonArray("courses")) {
			out.add(m("cid", id.getAsString(), "cname", s(st.course(id.getAsString()), "coursename")));
		}
		return out;
	}

	/** Active (booked, to confirm, to pay) orders of a package or event. */
	private List<Map<String, Object>> active(String cid) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> o : st.orders.values()) {
			if ((int) o.get("otype") >= 2 && cid.equals(o.get("cid")) && List.of(1, 5, 6).contains(o.get("ostate"))) {
				out.add(o);
			}
		}
		return out;
	}

	private int booked(String cid) {
		int n = 0;
		for (Map<String, Object> o : active(cid)) {
			n += (int) o.get("pnum");
		}
		return n;
	}

	private List<Object> bookers(String cid) {
		List<Object> out = new ArrayList<>();
		for (Map<String, Object> o : active(cid)) {
			User u = st.users.get(o.get("userid"));
			out.add(m("userid", o.get("userid"), "uname", u == null ? o.get("linkman") : u.name(), "photo",
					u == null ? "" : u.photo(), "orderid", o.get("orderid")));
		}
		return out;
	}

	private void notBooked(String userid, String cid) {
		for (Map<String, Object> o : active(cid)) {
			if (!userid.isEmpty() && userid.equals(o.get("userid"))) {
				throw new Fail("您已经报名");
			}
		}
	}

	// ---------------------------------------------------------------- rooms, groups and teams

	private void groups() {
		on("newgroupInterface", r -> {
			User me = me(r);
			Group g = newGroup("g", 1, me);
			List<String> joined = new ArrayList<>();
			for (JsonObject o : objects(r.params().getAsJsonArray("users"))) {
				if (st.users.containsKey(s(o, "userid")) && g.members.add(s(o, "userid"))) {
					joined.add(s(o, "userid"));
				}
			}
			List<String> names = new ArrayList<>();
			for (String id : g.members) {
				if (names.size() < 3) {
					names.add(st.users.get(id).name());
				}
			}
			g.name = String.join("、", names);
			joined(g, joined, null);
			return m("groupid", g.id, "groupname", g.name);
		});
		on("newgroup2Interface", r -> save(r, 2));
		on("groupdetailInterface", r -> {
			Group g = group(r.f("groupid"));
			return m("detail", m("gname", g.name, "lat", g.lat + "", "lon", g.lon + "", "gintro", g.intro, "gaddr",
					g.addr, "groupid", g.id, "picaddr", g.pic, "gstate", 1, "gnum", g.members.size(), "gtype", g.gtype,
					"userid", g.owner), "users", members(g));
		});
		on("addgroupuserInterface", r -> add(r, "groupid"));
		on("delgroupuserInterface", r -> {
			Group g = group(r.f("groupid"));
			left(g, member(g, r.f("userid")), r);
			return m();
		});
		on("groupuserInterface", r -> {
			List<Object> rows = new ArrayList<>();
			Group g = group(r.f("groupid"));
			for (String id : g.members) {
				User u = st.users.get(id);
				rows.add(m("userid", id, "aliasname", u.name(), "photo", u.photo(), "userrole", role(g, id)));
			}
			return m("rows", rows);
		});
		on("mygrouplistInterface", r -> {
			User me = me(r);
			String type = s(r.params(), "type");
			List<Object> rows = new ArrayList<>();
			for (Group g : st.groups.values()) {
				boolean owner = me.id.equals(g.owner);
				if (g.gtype != 3 && g.members.contains(me.id) && (type.equals("A") || type.equals("L") && g.gtype == 1
						|| type.equals("I") && g.gtype == 2 && owner || type.equals("P") && g.gtype == 2 && !owner)) {
					rows.add(m("groupid", g.id, "gname", g.name, "gtype", g.gtype, "gnum", g.members.size(), "gstate", 1,
							"userid", g.owner, "admins", List.of(), "gintro", g.intro, "gaddr", g.addr, "lon", g.lon + "",
							"lat", g.lat + "", "picaddr", g.pic, "slogan", g.slogan));
				}
			}
			return m("rows", rows);
		});
	}

	private void teams() {
		on("newteamInterface", r -> save(r, 3));
		on("teamdetailInterface", r -> {
			Group g = group(r.f("teamid"));
			return m("detail", with(team(g), "lon", g.lon + "", "lat", g.lat + ""), "users", members(g));
		});
		on("myteamlistInterface", r -> {
			User me = me(r);
			List<Object> rows = new ArrayList<>();
			for (Group g : st.groups.values()) {
				if (g.gtype == 3 && g.members.contains(me.id)) {
					rows.add(team(g));
				}
			}
			return m("rows", rows);
		});
		on("teamvcaptInterface", r -> {
			User me = me(r);
			Group g = group(s(r.params(), "teamid"));
			String id = member(g, s(r.params(), "userid"));
			if (!me.id.equals(g.owner)) {
				throw new Fail("只有队长可以设置副队长");
			}
			g.vcapt = id;
			push(g.members, 17, "球队消息", st.users.get(id).name() + "成为副队长", m("teamid", g.id, "userid", id));
			return m();
		});
		on("addteamuserInterface", r -> add(r, "teamid"));
		on("delteamuserInterface", r -> {
			User me = me(r);
			Group g = group(s(r.params(), "teamid"));
			String id = member(g, s(r.params(), "userid"));
			member(g, me.id);
			if (!id.equals(me.id) && !me.id.equals(g.owner) && !me.id.equals(g.vcapt)) {
				throw new Fail("没有权限");
			}
			left(g, id, r);
			return m();
		});
	}

	/** newgroup2Interface / newteamInterface: creates (empty id) or edits a group or team. */
	private Map<String, Object> save(Req r, int gtype) {
		User me = me(r);
		JsonObject p = r.params();
		String t = gtype == 3 ? "t" : "g", id = s(p, gtype == 3 ? "teamid" : "groupid");
		Group g = id.isEmpty() ? newGroup(t, gtype, me) : group(id);
		member(g, me.id);
		String old = g.name;
		g.name = s(p, t + "name");
		g.intro = s(p, t + "intro");
		g.addr = p.has(t + "addr") ? s(p, t + "addr") : g.addr;
		g.slogan = gtype == 3 ? s(p, "slogan") : g.slogan;
		if (d(p, "lon") != 0 || d(p, "lat") != 0) {
			g.lon = d(p, "lon");
			g.lat = d(p, "lat");
		}
		if (!id.isEmpty() && !old.equals(g.name)) {
			push(g.members, gtype == 3 ? 15 : 10, gtype == 3 ? "球队消息" : "群组消息", "名称改为" + g.name,
					m(gtype == 3 ? "teamid" : "groupid", g.id, "userid", me.id));
		}
		return m(gtype == 3 ? "teamid" : "groupid", g.id);
	}

	private Group newGroup(String prefix, int gtype, User owner) {
		Group g = new Group();
		g.id = prefix + st.nextId();
		g.gtype = gtype;
		g.owner = owner.id;
		g.members.add(owner.id);
		st.groups.put(g.id, g);
		return g;
	}

	private Map<String, Object> team(Group g) {
		return m("teamid", g.id, "tname", g.name, "tstate", 1, "anum", g.members.size(), "picaddr", g.pic, "tintro",
				g.intro, "taddr", g.addr, "tcapt", g.owner, "vcapt", g.vcapt, "slogan", g.slogan);
	}

	private List<Object> members(Group g) {
		List<Object> out = new ArrayList<>();
		for (String id : g.members) {
			User u = st.users.get(id);
			out.add(m("userid", id, "uname", u.name(), "urole", role(g, id), "photo", u.photo()));
		}
		return out;
	}

	private static String role(Group g, String id) {
		return id.equals(g.owner) ? "1" : id.equals(g.vcapt) ? "2" : "3";
	}

	/** addgroupuserInterface / addteamuserInterface: a member invites, or the owner approves, users. */
	private Map<String, Object> add(Req r, String key) {
		JsonObject p = r.params();
		Group g = group(s(p, key));
		member(g, me(r).id);
		List<String> joined = new ArrayList<>();
		for (JsonObject o : objects(p.getAsJsonArray("users"))) {
			if (st.users.containsKey(s(o, "userid")) && g.members.add(s(o, "userid"))) {
				joined.add(s(o, "userid"));
			}
		}
		joined(g, joined, r);
		return m();
	}

	/** Tells the members about each newcomer (btype 8, or 13 for a team). */
	private void joined(Group g, List<String> ids, Req r) {
		boolean team = g.gtype == 3;
		for (String id : ids) {
			push(told(g, r), team ? 13 : 8, team ? "球队消息" : "群组消息",
					st.users.get(id).name() + (team ? "加入了球队" : "加入了群组"), m(team ? "teamid" : "groupid", g.id, "userid", id));
		}
	}

	/** Removes a member, telling the members, the leaving one too (btype 9, or 14 for a team). */
	private void left(Group g, String id, Req r) {
		boolean team = g.gtype == 3;
		push(told(g, r), team ? 14 : 9, team ? "球队消息" : "群组消息",
				st.users.get(id).name() + (team ? "离开了球队" : "退出了群组"), m(team ? "teamid" : "groupid", g.id, "userid", id));
		g.members.remove(id);
		g.vcapt = id.equals(g.vcapt) ? "" : g.vcapt;
		if (g.members.isEmpty()) {
			st.groups.remove(g.id);
		} else if (id.equals(g.owner)) {
			g.owner = g.vcapt.isEmpty() ? g.members.iterator().next() : g.vcapt;
			g.vcapt = g.owner.equals(g.vcapt) ? "" : g.vcapt;
		}
	}

	/**
	 * Who is told of a change to the members: all of them but the one whose own app made it (r, when it
	 * came from the device), which records the change itself once this call answers.
	 */
	private List<String> told(Group g, Req r) {
		List<String> to = new ArrayList<>(g.members);
		if (r != null && r.device) {
			to.remove(deviceUser);
		}
		return to;
	}

	private Group group(String id) {
		Group g = st.groups.get(id);
		if (g == null) {
			throw new Fail("群组不存在");
		}
		return g;
	}

	private static String member(Group g, String id) {
		if (!g.members.contains(id)) {
			throw new Fail("不是成员");
		}
		return id;
	}

	// ---------------------------------------------------------------- games

	private void games() {
		on("saveBallInterface", r -> {
			User me = me(r);
			JsonObject p = r.params();
			course(s(p, "cid"));
			Game g = new Game();
			g.id = st.nextId();
			g.seq = Long.parseLong(g.id);
			g.host = me.id;
			g.cid = s(p, "cid");
			g.bdate = s(p, "bdate");
			g.btime = s(p, "btime");
			g.pnum = i(p, "pnum");
			g.fee = s(p, "fee");
			g.feecon = s(p, "feecon");
			g.feetype = s(p, "feetype");
			g.brule = s(p, "brule");
			g.breq = s(p, "breq");
			g.bintro = s(p, "bintro");
			g.players.add(me.id);
			st.games.put(g.id, g);
			return m();
		});
		on("ballListInterface", r -> {
			JsonObject p = r.params();
			double lon = d(p, "lon"), lat = d(p, "lat");
			User me = locate(r, lon, lat);
			String type = s(p, "type"), mine = me == null ? "" : me.id, today = LocalDate.now().toString();
			List<Game> found = new ArrayList<>();
			for (Game g : st.games.values()) {
				boolean host = g.host.equals(mine), in = g.players.contains(mine);
				if (!g.cancelled && (type.equals("A") ? g.bdate.compareTo(today) >= 0
						: type.equals("M") ? in : type.equals("I") ? host : type.equals("P") && in && !host)) {
					found.add(g);
				}
			}
			Comparator<Game> order;
			switch (s(p, "ordertype")) {
			case "1":
				order = Comparator.comparingLong(g -> -g.seq);
				break;
			case "2":
				order = Comparator.comparing(g -> g.bdate + g.btime);
				break;
			case "3":
				order = Comparator.comparing(g -> g.cid);
				break;
			case "4":
				order = Comparator.comparingDouble(g -> num(g.fee));
				break;
			default:
				order = Comparator.comparingDouble(g -> km(lon, lat, d(st.course(g.cid), "lon"), d(st.course(g.cid), "lat")));
			}
			found.sort(order);
			List<Object> rows = new ArrayList<>();
			for (Game g : page(found, p)) {
				JsonObject c = st.course(g.cid);
				rows.add(with(game(g), "distance", dist(km(lon, lat, d(c, "lon"), d(c, "lat")))));
			}
			return m("rows", rows);
		});
		on("ballDetailInterface", r -> {
			Game g = game(r.f("ballid"));
			List<Object> players = new ArrayList<>();
			for (String id : g.players) {
				players.add(m("uname", st.users.get(id).name(), "userid", id, "photo", st.users.get(id).photo()));
			}
			return m("detail", with(game(g), "feetype", g.feetype, "brule", g.brule, "breq", g.breq, "feecon",
					g.feecon), "player", players);
		});
		on("joinBallInterface", r -> {
			User me = me(r);
			Game g = openGame(r);
			if (g.players.contains(me.id)) {
				throw new Fail("您已在球局中");
			}
			if (g.players.size() >= g.pnum) {
				throw new Fail("人数已满");
			}
			g.players.add(me.id);
			push(List.of(g.host), 5, "球局消息", me.name() + "加入了你的球局", m("ballid", g.id));
			return m();
		});
		on("exitBallInterface", r -> {
			User me = me(r);
			Game g = openGame(r);
			if (me.id.equals(g.host) || !g.players.remove(me.id)) {
				throw new Fail("无法退出该球局");
			}
			push(List.of(g.host), 6, "球局消息", me.name() + "退出了你的球局", m("ballid", g.id));
			return m();
		});
		on("cancelBallInterface", r -> {
			User me = me(r);
			Game g = openGame(r);
			if (!me.id.equals(g.host)) {
				throw new Fail("只有发起人可以取消球局");
			}
			g.cancelled = true;
			List<String> to = new ArrayList<>(g.players);
			to.remove(g.host);
			push(to, 7, "球局消息", me.name() + "取消了球局", m("ballid", g.id));
			return m();
		});
	}

	private Game game(String id) {
		Game g = st.games.get(id);
		if (g == null) {
			throw new Fail("球局不存在");
		}
		return g;
	}

	private Game openGame(Req r) {
		Game g = game(r.f("ballid"));
		if (g.cancelled) {
			throw new Fail("球局已取消");
		}
		return g;
	}

	/** The GameItem / GameInfo fields of a game. */
	private Map<String, Object> game(Game g) {
		JsonObject c = st.course(g.cid);
		return m("ballid", g.id, "userid", g.host, "cid", g.cid, "cname", s(c, "coursename"), "ctype", s(c, "ctype"),
				"fee", g.fee, "bdate", g.bdate, "btime", g.btime, "bintro", g.bintro, "photo",
				st.users.get(g.host).photo(), "anum", g.players.size(), "pnum", g.pnum);
	}

	// ---------------------------------------------------------------- group events

	private void groupEvents() {
		on("newgroupeventInterface", r -> {
			User me = me(r);
			JsonObject p = r.params();
			GroupEvent e = new GroupEvent();
			member(group(s(p, "gtid")), me.id);
			e.gtid = s(p, "gtid");
			e.id = st.nextId();
			e.creator = me.id;
			e.ename = s(p, "ename");
			e.etype = i(p, "etype");
			e.cid = s(p, "cid");
			e.bdate = s(p, "bdate");
			e.btime = s(p, "btime");
			e.pnum = i(p, "pnum");
			e.fee = s(p, "fee");
			e.feecon = s(p, "feecon");
			e.award = s(p, "award");
			e.intro = s(p, "intro");
			e.users.add(me.id);
			st.gevents.put(e.id, e);
			return m();
		});
		on("groupeventlistInterface", r -> {
			List<Object> rows = new ArrayList<>();
			for (GroupEvent e : events(s(r.params(), "gtid"))) {
				rows.add(gevent(e));
			}
			return m("rows", page(rows, r.params()));
		});
		on("mygroupeventlistInterface", r -> {
			User me = me(r);
			JsonObject p = r.params();
			List<Object> rows = new ArrayList<>();
			for (GroupEvent e : events(null)) {
				Group g = st.groups.get(e.gtid);
				if ((g != null && g.members.contains(me.id) || e.users.contains(me.id))
						&& String.valueOf(e.etype).equals(s(p, "etype"))) {
					rows.add(gevent(e));
				}
			}
			return m("rows", page(rows, p));
		});
		on("groupeventdetailInterface", r -> {
			GroupEvent e = gevent(r.f("geventid"));
			List<Object> users = new ArrayList<>();
			for (String id : e.users) {
				users.add(m("userid", id, "uname", st.users.get(id).name(), "photo", st.users.get(id).photo(), "orderid", ""));
			}
			return m("detail", with(gevent(e), "gtid", e.gtid), "users", users);
		});
		on("joingroupeventInterface", r -> {
			User me = me(r);
			GroupEvent e = openEvent(r);
			if (e.users.size() >= e.pnum || !e.users.add(me.id)) {
				throw new Fail(e.users.contains(me.id) ? "您已经报名" : "名额已满");
			}
			push(List.of(e.creator), 21, "活动消息", me.name() + "报名了" + e.ename, m("geventid", e.id));
			return m();
		});
		on("exitgroupeventInterface", r -> {
			User me = me(r);
			GroupEvent e = openEvent(r);
			if (me.id.equals(e.creator) || !e.users.remove(me.id)) {
				throw new Fail("无法退出该活动");
			}
			push(List.of(e.creator), 22, "活动消息", me.name() + "退出了" + e.ename, m("geventid", e.id));
			return m();
		});
		on("cancelgroupeventInterface", r -> {
			User me = me(r);
			GroupEvent e = openEvent(r);
			if (!me.id.equals(e.creator)) {
				throw new Fail("只有发起人可以取消活动");
			}
			e.cancelled = true;
			List<String> to = new ArrayList<>(e.users);
			to.remove(e.creator);
			push(to, 23, "活动消息", e.ename + "已取消", m("geventid", e.id));
			return m();
		});
	}

	/** Live events of one group or team (all groups when gtid is null), newest first. */
	private List<GroupEvent> events(String gtid) {
		List<GroupEvent> out = new ArrayList<>();
		for (GroupEvent e : st.gevents.values()) {
			if (!e.cancelled && (gtid == null || e.gtid.equals(gtid))) {
				out.add(0, e);
			}
		}
		return out;
	}

	private GroupEvent gevent(String id) {
		GroupEvent e = st.gevents.get(id);
		if (e == null) {
			throw new Fail("活动不存在");
		}
		return e;
	}

	private GroupEvent openEvent(Req r) {
		GroupEvent e = gevent(r.f("geventid"));
		if (e.cancelled) {
			throw new Fail("活动已取消");
		}
		return e;
	}

	private Map<String, Object> gevent(GroupEvent e) {
		Group g = st.groups.get(e.gtid);
		return m("geventid", e.id, "userid", e.creator, "ename", e.ename, "etype", e.etype, "cid", e.cid, "cname",
				s(st.course(e.cid), "coursename"), "bdate", e.bdate, "btime", e.btime, "fee", e.fee, "feecon", e.feecon,
				"award", e.award, "intro", e.intro, "picaddr", g == null ? "" : g.pic, "anum", e.users.size(), "pnum",
				e.pnum);
	}

	// ---------------------------------------------------------------- helpers

	/** A system push (ref chat §1.9) as a headline to each user. */
	private void push(Collection<String> to, int btype, String title, String content, Map<String, Object> params) {
		String body = GSON.toJson(m("btype", btype, "level", 1, "title", title, "content", content, "otype", "",
				"params", params));
		for (String id : to) {
			xmpp.push(id, body);
		}
	}

	private User me(Req r) {
		User u = st.users.get(r.f("userid"));
		if (u == null) {
			throw new Fail("请先登录");
		}
		return u;
	}

	private User user(String id) {
		User u = st.users.get(id);
		if (u == null) {
			throw new Fail("用户不存在");
		}
		return u;
	}

	private JsonObject course(String id) {
		JsonObject c = st.course(id);
		if (c == null) {
			throw new Fail("球场不存在");
		}
		return c;
	}

	private static List<Map<String, Object>> pics(JsonObject c) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (JsonElement e : c.getAsJsonArray("pics")) {
			out.add(m("picadrr", e.getAsString(), "picorder", String.valueOf(out.size() + 1)));
		}
		return out;
	}

	private static String need(String v, String msg) {
		if (v.isEmpty()) {
			throw new Fail(msg);
		}
		return v;
	}

	/** The app breaks on " and \ inside reply values, so no stored text holds them. */
	static String clean(String v) {
		return v == null ? "" : v.replace('"', '\'').replace('\\', '/');
	}

	/** A map of the given key/value pairs, null values as "". */
	static Map<String, Object> m(Object... kv) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			out.put((String) kv[i], kv[i + 1] == null ? "" : kv[i + 1]);
		}
		return out;
	}

	private static Map<String, Object> with(Map<String, Object> map, Object... kv) {
		map.putAll(m(kv));
		return map;
	}

	private static Map<String, Object> pick(JsonObject o, String... keys) {
		Map<String, Object> out = new LinkedHashMap<>();
		for (String k : keys) {
			JsonElement e = o.get(k);
			out.put(k, e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() ? e.getAsString() : e);
		}
		return out;
	}

	private static List<JsonObject> objects(JsonArray a) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : a == null ? new JsonArray() : a) {
			out.add(e.getAsJsonObject());
		}
		return out;
	}

	/** A string or number field as text, "" when absent. */
	static String s(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e != null && e.isJsonPrimitive() ? clean(e.getAsString()) : "";
	}

	private static int i(JsonObject o, String key) {
		return (int) num(s(o, key));
	}

	private static double d(JsonObject o, String key) {
		return num(s(o, key));
	}

	private static double num(String v) {
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String money(double v) {
		return v == (long) v ? String.valueOf((long) v) : String.valueOf(v);
	}

	private static <T> List<T> page(List<T> all, JsonObject p) {
		int from = Math.max(0, i(p, "page") - 1) * PAGE;
		return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + PAGE, all.size())));
	}

	static double km(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	private static String dist(double km) {
		return km < 1 ? Math.round(km * 1000) + "m" : String.format(java.util.Locale.ROOT, "%.1fkm", km);
	}
}
