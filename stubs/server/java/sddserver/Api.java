// Backend stand-in (stubs/server): the in-memory state, seeded from seed.json, and the rule of
// every path that Network/NovelHttpApi declares (see shared/server-api.md). StubServer checks the signature
// and the session before a call reaches call().
package sddserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

final class Api {
    static final long DAY = 86400000L;
    static final List<String> OPEN = Arrays.asList("api/login/account", "api/register/phone", "api/sms/send",
            "api/user/updatePasswordByCode");
    static final List<String> TABLES = Arrays.asList("users", "tasks", "taskUsers", "activities", "userActivities",
            "courses", "noticeSystem", "noticeUser", "clubs", "groupUsers", "feedbacks", "signins", "sleeps");
    static final List<String> DATES = Arrays.asList("createAt", "updateAt", "signStart", "startDate", "endDate",
            "drawTime", "time");
    static final String[] USER_KEYS = {"id", "phone", "nickname", "username", "avatar", "sex", "wxAccount", "job",
            "address", "email", "geoLatitude", "geoLongitude"};

    /** A refusal: the reply is successful=false with this message. */
    static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String message) { super(message); }
    }

    final JSONObject rules;
    final Map<String, List<JSONObject>> t = new HashMap<>();
    /** SMS gateway stand-in: the last code sent per phone + "/" + type. */
    final Map<String, String> outbox = new HashMap<>();
    final Random random = new Random();

    Api(JSONObject seed) {
        long t0 = System.currentTimeMillis();
        rules = seed.getJSONObject("rules");
        for (String name : TABLES) {
            List<JSONObject> rows = new ArrayList<>();
            JSONArray seeded = seed.getJSONArray(name);
            for (int i = 0; seeded != null && i < seeded.size(); i++) {
                JSONObject row = seeded.getJSONObject(i);
                for (String k : DATES)
                    if (row.containsKey(k)) row.put(k, t0 + Math.round(row.getDoubleValue(k) * DAY));
                rows.add(row);
            }
            t.put(name, rows);
        }
        for (JSONObject tu : t.get("taskUsers")) expireAt(tu);
    }

    // ---- the calls

    Object call(String path, JSONObject b, JSONObject me) {
        long now = System.currentTimeMillis();
        switch (path) {
            case "api/sms/send": {
                String phone = b.getString("phone"), type = b.getString("type");
                if (phone == null || !phone.matches("\\d{11}")) throw new Refused("手机号码格式错误");
                if (!Arrays.asList("0", "1", "2").contains(type)) throw new Refused("短信类型错误");
                JSONObject user = find("users", "phone", phone);
                if ("0".equals(type) && user != null) throw new Refused("该手机号已注册");
                if ("1".equals(type) && user == null) throw new Refused("该手机号未注册");
                String code = String.format("%06d", random.nextInt(1000000));
                outbox.put(phone + "/" + type, code);
                System.out.println("SMS to " + phone + ": " + code);
                return "验证码已发送至" + phone;
            }
            case "api/register/phone": {
                String phone = b.getString("phone");
                if (phone == null) throw new Refused("手机号不能为空");
                if (find("users", "phone", phone) != null) throw new Refused("该手机号已注册");
                checkCode(phone, "0", b.getString("code"));
                JSONObject parent = find("users", "id", b.getString("inviteCode"));
                if (parent == null) throw new Refused("邀请码无效");
                String password = need(b, "password", "密码不能为空");
                JSONObject u = new JSONObject();
                u.putAll(rules.getJSONObject("newWallet"));
                u.putAll(rules.getJSONObject("home"));
                u.putAll(rec("id", newId("users"), "phone", phone, "password", password, "payPassword", password,
                        "nickname", "用户" + phone.substring(phone.length() - 4), "username", "", "avatar", "", "sex", 1,
                        "wxAccount", "", "job", "", "address", "", "email", "", "parentId", parent.get("id"),
                        "createAt", now));
                t.get("users").add(u);
                notice(u, "注册成功", "欢迎加入，您的邀请码是 " + u.get("id") + "。");
                return session(u);
            }
            case "api/login/account": {
                JSONObject u = find("users", "phone", b.getString("phone"));
                if (u == null || !u.getString("password").equals(b.getString("password")))
                    throw new Refused("用户名或密码错误");
                return session(u);
            }
            case "api/user/updatePasswordByCode": {
                JSONObject u = find("users", "phone", b.getString("phone"));
                if (u == null) throw new Refused("该手机号未注册");
                checkCode(u.getString("phone"), "1", b.getString("code"));
                u.put("password", need(b, "password", "密码不能为空"));
                return "密码已重置";
            }
            case "api/user/get":
                return userView(me, true);
            case "api/user/update": {
                String[][] names = {{"username", "username"}, {"nickname", "nickname"}, {"wx", "wxAccount"},
                        {"job", "job"}, {"address", "address"}, {"email", "email"}, {"avatar", "avatar"}, {"sex", "sex"}};
                for (String[] n : names) if (b.containsKey(n[0])) me.put(n[1], b.get(n[0]));
                return userView(me, true);
            }
            case "api/user/updatePassowrd":
                return changePassword(me, "password", b, "原密码错误");
            case "api/user/updateWalletPassowrd":
                return changePassword(me, "payPassword", b, "原交易密码错误");
            case "api/user/wallet":
                return rec("coin", String.valueOf(me.getIntValue("coin")), "activeValue", text(me.getDoubleValue("activeValue")),
                        "contribute", me.getIntValue("contribute"), "level", me.getIntValue("level"),
                        "coupon", text(me.getDoubleValue("coupon")));
            case "api/user/loadCert": {
                JSONObject cert = me.getJSONObject("cert");
                return cert != null ? cert : rec("statusText", "未认证");
            }
            case "api/user/cert": {
                JSONObject cert = rec("realName", need(b, "realName", "请填写真实姓名"),
                        "idCardNumber", need(b, "idCardNumber", "请填写身份证号码"), "frontImage", b.getString("fontImage"),
                        "backImage", b.getString("backImage"), "bankName", b.getString("bankName"),
                        "bankCardNumber", b.getString("bankCardNumber"), "alipayAccount", b.getString("alipayAccount"),
                        "statusText", "审核中", "createAt", now);
                me.put("cert", cert);
                notice(me, "认证资料已收到", "您的实名认证资料已提交，正在审核中。");
                return cert;
            }
            case "api/task/list":
                return t.get("tasks");
            case "api/task/take": {
                JSONObject task = find("tasks", "id", b.getString("taskId"));
                if (task == null) throw new Refused("任务不存在");
                if (!me.getString("payPassword").equals(b.getString("payPassword"))) throw new Refused("交易密码错误");
                int price = task.getIntValue("priceCoin"), coin = me.getIntValue("coin");
                if (coin < price) throw new Refused("糖果不足");
                me.put("coin", coin - price);
                JSONObject tu = rec("id", newId("taskUsers"), "userId", me.get("id"), "taskId", task.get("id"),
                        "isRunning", 0, "isDone", 0, "isExpiration", 0, "isTrial", task.getIntValue("isTrial"), "createAt", now);
                expireAt(tu);
                t.get("taskUsers").add(tu);
                notice(me, "兑换成功", "您已用 " + price + " 枚糖果兑换「" + task.getString("title") + "」。");
                return tu;
            }
            case "api/task/curList": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject tu : mine("taskUsers", me)) if (tu.getIntValue("isDone") == 0 && !expired(tu, now)) list.add(tu);
                return list;
            }
            case "api/task/history":
                return page(newestFirst(mine("taskUsers", me)), b);
            case "api/task/start": {
                JSONObject tu = find("taskUsers", "id", b.getString("taskDetailId"));
                if (tu == null || !same(tu.get("userId"), me.get("id"))) throw new Refused("任务不存在");
                if (tu.getIntValue("isDone") == 1) throw new Refused("任务已完成");
                if (expired(tu, now)) throw new Refused("任务已过期");
                tu.put("isRunning", 1);
                return tu;
            }
            case "api/task/refreshExpire": {
                JSONObject last = null;
                for (JSONObject tu : mine("taskUsers", me))
                    if (tu.getIntValue("isDone") == 0 && tu.getIntValue("isExpiration") == 0 && expired(tu, now)) {
                        tu.put("isExpiration", 1);
                        last = tu;
                    }
                return last;
            }
            case "api/group/nearby": {
                final double lat = b.containsKey("lat") ? b.getDoubleValue("lat") : rules.getJSONObject("home").getDoubleValue("geoLatitude");
                final double lng = b.containsKey("lng") ? b.getDoubleValue("lng") : rules.getJSONObject("home").getDoubleValue("geoLongitude");
                List<JSONObject> clubs = new ArrayList<>(t.get("clubs"));
                clubs.sort((x, y) -> Double.compare(distance(x, lat, lng), distance(y, lat, lng)));
                return clubViews(page(clubs, b));
            }
            case "api/group/search": {
                String text = b.getString("text") == null ? "" : b.getString("text");
                List<JSONObject> clubs = new ArrayList<>();
                for (JSONObject c : t.get("clubs")) if (c.getString("name").contains(text)) clubs.add(c);
                return clubViews(clubs);
            }
            case "api/group/create": {
                JSONObject c = rec("id", newId("clubs"), "name", need(b, "name", "请输入俱乐部名称"), "avatar", b.getString("avatar"),
                        "brief", b.getString("brief"), "creatorId", me.get("id"), "createAt", now,
                        "geoLatitude", b.containsKey("geoLatitude") ? b.getDouble("geoLatitude") : me.getDouble("geoLatitude"),
                        "geoLongitude", b.containsKey("geoLongitude") ? b.getDouble("geoLongitude") : me.getDouble("geoLongitude"));
                t.get("clubs").add(c);
                t.get("groupUsers").add(rec("id", newId("groupUsers"), "groupId", c.get("id"), "userId", me.get("id"), "createAt", now));
                return clubView(c);
            }
            case "api/group/join": {
                JSONObject c = club(b);
                if (membership(c, me) != null) throw new Refused("您已加入该俱乐部");
                JSONObject gu = rec("id", newId("groupUsers"), "groupId", c.get("id"), "userId", me.get("id"), "createAt", now);
                t.get("groupUsers").add(gu);
                notice(me, "加入俱乐部", "您已加入俱乐部「" + c.getString("name") + "」。");
                return gu;
            }
            case "api/group/joined": {
                List<JSONObject> clubs = new ArrayList<>();
                for (JSONObject gu : newestFirst(mine("groupUsers", me))) clubs.add(find("clubs", "id", gu.get("groupId")));
                return clubViews(clubs);
            }
            case "api/group/members": {
                List<JSONObject> users = new ArrayList<>();
                for (JSONObject gu : where("groupUsers", "groupId", club(b).get("id")))
                    users.add(userView(find("users", "id", gu.get("userId")), false));
                return users;
            }
            case "api/group/quit": {
                JSONObject c = club(b), gu = membership(c, me);
                if (gu == null) throw new Refused("您不是该俱乐部成员");
                if (same(c.get("creatorId"), me.get("id"))) throw new Refused("创建者不能退出，请解散俱乐部");
                t.get("groupUsers").remove(gu);
                return "已退出俱乐部「" + c.getString("name") + "」";
            }
            case "api/group/delete": {
                JSONObject c = club(b);
                if (!same(c.get("creatorId"), me.get("id"))) throw new Refused("只有创建者可以解散俱乐部");
                t.get("clubs").remove(c);
                t.get("groupUsers").removeAll(where("groupUsers", "groupId", c.get("id")));
                return "已解散俱乐部「" + c.getString("name") + "」";
            }
            case "api/activity/list":
                return t.get("activities");
            case "api/activity/sign": {
                JSONObject a = find("activities", "id", b.getString("activityId"));
                if (a == null) throw new Refused("赛事不存在");
                for (JSONObject ua : mine("userActivities", me))
                    if (same(ua.get("activityId"), a.get("id"))) throw new Refused("您已报名该赛事");
                a.put("userNum", a.getIntValue("userNum") + 1);
                JSONObject ua = rec("id", newId("userActivities"), "activityId", a.get("id"), "userId", me.get("id"), "createAt", now);
                t.get("userActivities").add(ua);
                return ua;
            }
            case "api/activity/mylist":
                return mine("userActivities", me);
            case "api/team/info":
                return team(me);
            case "api/team/members": {
                List<JSONObject> users = new ArrayList<>(), teams = new ArrayList<>();
                for (JSONObject u : where("users", "parentId", me.get("id"))) {
                    users.add(userView(u, false));
                    teams.add(team(u));
                }
                return rec("count", users.size(), "users", users, "teams", teams);
            }
            case "api/notice/system":
                return newestFirst(t.get("noticeSystem"));
            case "api/notice/user":
                return newestFirst(mine("noticeUser", me));
            case "api/course/get":
                return page(where("courses", "type", b.getString("type")), b);
            case "api/feedback/upload": {
                String content = need(b, "content", "请输入问题描述");
                JSONObject f = rec("id", newId("feedbacks"), "userId", me.get("id"), "name", b.getString("name"),
                        "phone", b.getString("phone"), "content", content, "pics", b.getString("pics"),
                        "title", content.length() > 20 ? content.substring(0, 20) + "…" : content, "status", 1, "createAt", now);
                t.get("feedbacks").add(f);
                notice(me, "反馈已收到", "感谢您的反馈：" + f.getString("title"));
                return f;
            }
            case "api/feedback/history":
                return newestFirst(mine("feedbacks", me));
            case "api/signin": {
                for (JSONObject s : mine("signins", me))
                    if (day(s.getLongValue("time")).equals(day(now))) throw new Refused("今日已签到");
                me.put("coin", me.getIntValue("coin") + rules.getIntValue("signinCoin"));
                JSONObject s = rec("id", newId("signins"), "userId", me.get("id"), "time", now);
                t.get("signins").add(s);
                return s;
            }
            case "api/sign/history":
                return newestFirst(mine("signins", me));
            case "api/share": {
                int add = day(now).equals(me.getString("sharedOn")) ? 0 : rules.getIntValue("shareContribute");
                me.put("sharedOn", day(now));
                me.put("contribute", me.getIntValue("contribute") + add);
                return rec("addContribute", add, "contribute", me.getIntValue("contribute"), "platform", b.getString("platform"));
            }
            case "api/sleep/start":
                me.put("sleepStart", now);
                return "开始睡眠 " + new SimpleDateFormat("HH:mm").format(new Date(now));
            case "api/sleep/upload": {
                // A night runs from 22:00 to 08:00, so it is named by the day 12 hours earlier.
                String night = day(now - DAY / 2);
                JSONObject s = null;
                for (JSONObject x : mine("sleeps", me)) if (night.equals(x.getString("night"))) s = x;
                if (s == null) {
                    s = rec("id", newId("sleeps"), "userId", me.get("id"), "night", night, "duration", 0,
                            "sleepStart", me.get("sleepStart"), "createAt", now);
                    t.get("sleeps").add(s);
                }
                int duration = b.getIntValue("duration"), added = Math.max(0, duration - s.getIntValue("duration"));
                s.put("duration", Math.max(duration, s.getIntValue("duration")));
                s.put("country", b.getString("country"));
                s.put("updateAt", now);
                me.put("activeValue", round(me.getDoubleValue("activeValue") + added * rules.getDoubleValue("dreamPerMinute")));
                return s;
            }
            default:
                throw new Refused("接口不存在");
        }
    }

    // ---- sessions and codes

    /** The caller named by userId + sessionToken, or a "会话错误" refusal. */
    JSONObject caller(JSONObject b) {
        JSONObject u = find("users", "id", b.getString("userId"));
        String token = b.getString("sessionToken");
        if (u == null || token == null || !token.equals(u.getString("sessionToken"))) throw new Refused("会话错误");
        return u;
    }

    /** Issues a new session token to u (the one before it stops working) and returns u as the app sees it. */
    JSONObject session(JSONObject u) {
        u.put("sessionToken", UUID.randomUUID().toString().replace("-", ""));
        return userView(u, true);
    }

    void checkCode(String phone, String type, String code) {
        if (code == null || !code.equals(outbox.get(phone + "/" + type))) throw new Refused("验证码错误");
    }

    static Object changePassword(JSONObject me, String key, JSONObject b, String wrong) {
        if (!me.getString(key).equals(b.getString("oldPassword"))) throw new Refused(wrong);
        me.put(key, need(b, "newPassword", "新密码不能为空"));
        return "密码修改成功";
    }

    // ---- views computed from the state

    static JSONObject userView(JSONObject u, boolean withToken) {
        JSONObject v = new JSONObject(true);
        for (String k : USER_KEYS) v.put(k, u.get(k));
        if (withToken) v.put("sessionToken", u.get("sessionToken"));
        return v;
    }

    /** Team figures from the invite tree: the dream values of all below the user, and of its biggest branch. */
    JSONObject team(JSONObject u) {
        List<JSONObject> kids = where("users", "parentId", u.get("id"));
        double total = 0, hero = 0;
        int term = 0, active = 0, level = 0;
        for (JSONObject k : kids) {
            JSONObject kt = team(k);
            double branch = k.getDoubleValue("activeValue") + kt.getDoubleValue("teamActive");
            total += branch;
            hero = Math.max(hero, branch);
            term += 1 + kt.getIntValue("termCount");
            if (k.getDoubleValue("activeValue") > 0) active++;
        }
        for (Object size : rules.getJSONArray("teamLevelSizes")) if (term >= ((Number) size).intValue()) level++;
        return rec("userId", u.get("id"), "parentId", u.getIntValue("parentId"), "inviteCount", kids.size(),
                "activeInviteCount", active, "termCount", term, "teamLevel", level, "teamActive", round(total),
                "teamHeroActive", round(hero), "teamLeagueActive", round(total - hero), "createAt", u.get("createAt"));
    }

    JSONObject club(JSONObject b) {
        JSONObject c = find("clubs", "id", b.getString("groupId"));
        if (c == null) throw new Refused("俱乐部不存在");
        return c;
    }

    JSONObject membership(JSONObject club, JSONObject me) {
        for (JSONObject gu : where("groupUsers", "groupId", club.get("id"))) if (same(gu.get("userId"), me.get("id"))) return gu;
        return null;
    }

    /** A club with its head count and dream value (the members' average, whole: Club.dreamValue is an Integer). */
    JSONObject clubView(JSONObject c) {
        List<JSONObject> members = where("groupUsers", "groupId", c.get("id"));
        double sum = 0;
        for (JSONObject gu : members) sum += find("users", "id", gu.get("userId")).getDoubleValue("activeValue");
        JSONObject v = new JSONObject(true);
        v.putAll(c);
        v.put("peopleNumber", members.size());
        v.put("dreamValue", members.isEmpty() ? 0 : (int) Math.round(sum / members.size()));
        return v;
    }

    List<JSONObject> clubViews(List<JSONObject> clubs) {
        List<JSONObject> views = new ArrayList<>();
        for (JSONObject c : clubs) views.add(clubView(c));
        return views;
    }

    static double distance(JSONObject c, double lat, double lng) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(c.getDoubleValue("geoLatitude"));
        double dp = p2 - p1, dl = Math.toRadians(c.getDoubleValue("geoLongitude") - lng);
        double h = Math.pow(Math.sin(dp / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    void expireAt(JSONObject tu) {
        JSONObject task = find("tasks", "id", tu.get("taskId"));
        tu.put("expireAt", tu.getLongValue("createAt") + task.getIntValue("validDay") * DAY);
    }

    static boolean expired(JSONObject tu, long now) {
        return tu.getIntValue("isExpiration") == 1 || now > tu.getLongValue("expireAt");
    }

    void notice(JSONObject u, String title, String content) {
        t.get("noticeUser").add(rec("id", newId("noticeUser"), "userId", u.get("id"), "title", title, "content", content,
                "createAt", System.currentTimeMillis()));
    }

    // ---- table helpers

    JSONObject find(String table, String key, Object value) {
        List<JSONObject> rows = where(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Rows whose key holds value, compared as text (so 1, "1" and 1L match). */
    List<JSONObject> where(String table, String key, Object value) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : t.get(table))
            if (value != null && same(value, row.get(key))) rows.add(row);
        return rows;
    }

    static boolean same(Object a, Object b) {
        return String.valueOf(a).equals(String.valueOf(b));
    }

    List<JSONObject> mine(String table, JSONObject me) {
        return where(table, "userId", me.get("id"));
    }

    int newId(String table) {
        int max = 0;
        for (JSONObject row : t.get(table)) max = Math.max(max, row.getIntValue("id"));
        return max + 1;
    }

    /** Newest first: ids grow with time. */
    static List<JSONObject> newestFirst(List<JSONObject> rows) {
        List<JSONObject> list = new ArrayList<>(rows);
        list.sort((x, y) -> Integer.compare(y.getIntValue("id"), x.getIntValue("id")));
        return list;
    }

    /** The page (from 0) of pageSize rows that the body asks for. */
    static List<JSONObject> page(List<JSONObject> rows, JSONObject b) {
        int size = b.getInteger("pageSize") == null ? 20 : Math.max(1, b.getIntValue("pageSize"));
        int from = Math.max(0, b.getIntValue("page")) * size;
        return from >= rows.size() ? Collections.<JSONObject>emptyList() : rows.subList(from, Math.min(rows.size(), from + size));
    }

    static String need(JSONObject b, String key, String message) {
        String v = b.getString(key);
        if (v == null || v.trim().isEmpty()) throw new Refused(message);
        return v;
    }

    static JSONObject rec(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static String day(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(millis));
    }

    static double round(double d) {
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    static String text(double d) {
        return BigDecimal.valueOf(d).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
