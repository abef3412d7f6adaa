package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the maker's backend database: everything the app's calls create lives here, in memory,
 * and the back-office data (courses, vendors, offers, packages, events, update info) comes from
 * stubs/server-data/backoffice.json.
 */
final class Store {
	static final String[] PROFILE_KEYS = { "aliasname", "nickname", "sex", "born", "star", "ballage",
			"balllevel", "occupation", "sign", "photo", "coach" };

	static final class User {
		String id, mobile, pw;
		final Map<String, String> prof = new HashMap<>();
		boolean profileSet;
		final List<String> wall = new ArrayList<>();
		double lon, lat;
		boolean located;

		String name() {
			String n = prof.get("aliasname");
			return n == null || n.isEmpty() ? id : n;
		}

		String photo() {
			return wall.isEmpty() ? prof.getOrDefault("photo", "") : wall.get(0);
		}
	}

	/** A room (gtype 1), group (2) or team (3, ids start with t). */
	static final class Group {
		String id, name = "", intro = "", addr = "", slogan = "", pic = "", owner, vcapt = "";
		int gtype;
		double lon, lat;
		final Set<String> members = new LinkedHashSet<>();
	}

	static final class Game {
		String id, host, cid, bdate, btime, fee, feecon, feetype, brule, breq, bintro;
		int pnum;
		long seq;
		boolean cancelled;
		final Set<String> players = new LinkedHashSet<>();
	}

	static final class GroupEvent {
		String id, creator, ename, gtid, cid, bdate, btime, fee, feecon, award, intro;
		int etype, pnum;
		boolean cancelled;
		final Set<String> users = new LinkedHashSet<>();
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Set<String> follows = new HashSet<>(), blocks = new HashSet<>();
	final Map<String, String> remarks = new HashMap<>(), sms = new HashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	final Map<String, Game> games = new LinkedHashMap<>();
	final Map<String, GroupEvent> gevents = new LinkedHashMap<>();
	/** Orders keyed by id, each holding the wire fields of Order plus userid. */
	final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
	final JsonObject office;
	private int seq = 10000;

	Store(File dataFile) throws IOException {
		office = JsonParser.parseString(Files.readString(dataFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	String nextId() {
		return String.valueOf(++seq);
	}

	User byMobile(String mobile) {
		for (User u : users.values()) {
			if (u.mobile.equals(mobile)) {
				return u;
			}
		}
		return null;
	}

	/** "1" friends, "2" a follows b, "3" b follows a, "" none. */
	String relation(String a, String b) {
		boolean ab = follows.contains(a + ">" + b), ba = follows.contains(b + ">" + a);
		return ab && ba ? "1" : ab ? "2" : ba ? "3" : "";
	}

	List<JsonObject> list(String name) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : office.getAsJsonArray(name)) {
			out.add(e.getAsJsonObject());
		}
		return out;
	}

	JsonObject find(String list, String key, String id) {
		for (JsonObject o : list(list)) {
			if (o.get(key).getAsString().equals(id)) {
				return o;
			}
		}
		return null;
	}

	JsonObject course(String id) {
		return id == null ? null : find("courses", "courseid", id);
	}

	/** The first course of a package or event. */
	JsonObject firstCourse(JsonObject o) {
		JsonArray cs = o.getAsJsonArray("courses");
		return cs.size() == 0 ? null : course(cs.get(0).getAsString());
	}

	static String day(JsonObject o, String key) {
		return LocalDate.now().plusDays(o.get(key).getAsLong()).toString();
	}
}
