/*
 * Builds signed JSON request bodies for the app's server API and turns each reply into an RxJava
 * Single of the unwrapped value. Every public method follows the same steps: it takes the base
 * fields from baseParams, adds its own fields, hashes all fields except sign through signature and
 * joint, puts that hash under sign, and posts the body through the NovelHttpApi proxy. The reply
 * passes resCatch, which fails the Single on an unsuccessful Response, and then
 * Response::getValue. The shared state is the lazily created singleton, the static activity used
 * for forced logout, and the stored user read on each call.
 */
package com.melmetra.sdd.Network;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.melmetra.sdd.App;
import com.melmetra.sdd.Entity.Activity;
import com.melmetra.sdd.Entity.CertCheck;
import com.melmetra.sdd.Entity.Club;
import com.melmetra.sdd.Entity.Course;
import com.melmetra.sdd.Entity.FeedBack;
import com.melmetra.sdd.Entity.GroupUser;
import com.melmetra.sdd.Entity.NoticeSystem;
import com.melmetra.sdd.Entity.NoticeUser;
import com.melmetra.sdd.Entity.PayWallet;
import com.melmetra.sdd.Entity.Response;
import com.melmetra.sdd.Entity.Share;
import com.melmetra.sdd.Entity.Signin;
import com.melmetra.sdd.Entity.Sleep;
import com.melmetra.sdd.Entity.Task;
import com.melmetra.sdd.Entity.TaskUser;
import com.melmetra.sdd.Entity.Team;
import com.melmetra.sdd.Entity.TeamMember;
import com.melmetra.sdd.Entity.User;
import com.melmetra.sdd.Entity.UserActivity;
import com.melmetra.sdd.Local.LocalDao;
import com.melmetra.sdd.SDDActivity;
import com.melmetra.sdd.Utils.MD5Utils;
import com.melmetra.sdd.Utils.StringUtils;

import io.reactivex.Single;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;

/**
 * Holds one Retrofit-generated NovelHttpApi proxy for the whole process, and every request method
 * goes through it.
 */
public class KQHttpRequester {
    private Retrofit retrofit;
    private NovelHttpApi novelApi;
    /**
     * Volatile so that the unlocked first check in getInstance cannot see a reference to a
     * half-built object.
     */
    private static volatile KQHttpRequester instance;
    /**
     * Public and static, and assigned outside this class; resCatch reads it and skips the logout
     * step while it is null, so a session error then only throws.
     */
    public static SDDActivity activity;
    private final static String TAG = KQHttpRequester.class.getSimpleName();

    /**
     * Private so that getInstance is the only way to get an instance; the proxy is created once
     * from RemoteHelper's shared Retrofit, so every request uses that client's base URL and
     * converters.
     */
    private KQHttpRequester(){
        retrofit = RemoteHelper.getInstance().getRetrofit();
        novelApi = retrofit.create(NovelHttpApi.class);
    }

    /**
     * Double-checked locking: the outer null test avoids taking the lock after creation, and the
     * inner test stops two threads that both saw null from building two instances; the lock is
     * RemoteHelper's class object.
     */
    public static KQHttpRequester getInstance() {
        if (instance == null) {
            synchronized (RemoteHelper.class) {
                if (instance == null) {
                    instance = new KQHttpRequester();
                }
            }
        }
        return instance;
    }

    //签名拼接
    private String joint(Map<String, Object> map){
        // Keys are sorted by String natural order, which is case-sensitive, so "page" comes before
        // "pageSize" and any uppercase key would sort before all lowercase ones. For {userId=5,
        // page=1, timestamp=9, sign=x} the result is "page=1&timestamp=9&userId=5".
        Object[] keys = map.keySet().toArray();
        // Sorting an Object[] uses natural ordering, which works here because every JSONObject key
        // is a String.
        Arrays.sort(keys);
        String param = "";
        for (Object key: keys) {
            // Skipping sign lets the hash be taken over a map that already holds a sign value and
            // still give the same text, so signing twice does not change the result.
            if (!"sign".equals(key)){
                // The separator goes only between pairs, so there is no leading or trailing '&',
                // and an empty map gives "".
                String dot = param.equals("")?"":"&";
                // String concatenation calls toString on the value, so Integer 20 gives
                // "pageSize=20" and a key stored with a null value gives "key=null".
                String string = key + "=" + map.get(key);
                param = param + dot + string;
            }
        }
        return param;
    }

    //签名
    private String signature(Map<String, Object> map){
        // The joined parameters are wrapped between these two constants before hashing, so
        // changing either one changes every sign value produced.
        String prefix = "<SIGN_PREFIX>";
        String suffix = "<SIGN_SUFFIX>";
        String joints = joint(map);
        joints = prefix + joints + suffix;
        // The hash input has the form prefix + "page=1&timestamp=9&userId=5" + suffix.
        return MD5Utils.strToMd5By32(joints);
    }

    //根参数
    private JSONObject baseParams(){
        JSONObject jsonObject = new JSONObject();
        // The epoch milliseconds are stored as a string and are new for each request, and they are
        // part of the hash, so two otherwise equal requests get different sign values unless they
        // are built in the same millisecond.
        jsonObject.put("timestamp", Long.toString(System.currentTimeMillis()));
        // The user is loaded from local storage on every call rather than kept in a field, so a
        // login or logout takes effect on the next request without recreating the singleton.
        User user = LocalDao.getInstance(App.getContext()).loadUser();
        // Session fields are added only when the user has a non-empty token, so a request made
        // before login carries only timestamp and its own fields.
        if (user != null && !StringUtils.isEmpty(user.getSessionToken())) {
            jsonObject.put("sessionToken", user.getSessionToken());
            jsonObject.put("userId", user.getId());
        }
        return jsonObject;
    }

    //默认参数
    private JSONObject params(String key, Object value){
        // A one-field shortcut that keeps the required order of building all fields first, then
        // signing, then adding sign.
        JSONObject json = baseParams();
        json.put(key, value);
        // Any field put after this point would be sent in the body but left out of the hash.
        String signature = signature(json);
        json.put("sign", signature);
        return json;
    }

    //判断状态
    public void resCatch(Response<?> res){
        // Runs inside doOnSuccess, so the throw below turns the Single into an error: the
        // subscriber's onError gets a RuntimeException carrying the server message, and the map to
        // getValue never runs.
        if (!res.isSuccessful()){
            Log.e(TAG, "------------>请求失败------------>响应消息：" + res.getMessage());
            // Only this exact message triggers logout, and the throw still follows, so the
            // caller's error handler runs after logoutToLogin.
            if (res.getMessage().equals("会话错误") && activity != null) {
                activity.logoutToLogin();
            }
            throw new RuntimeException(res.getMessage());
        }
    }

    //登录
    public Single<User> login(String phone, String password){
        // A null or empty phone or password is left out of both the body and the hash instead of
        // being sent empty; register, sendSms and updatePasswordByCode use the same pattern.
        JSONObject json = baseParams();
        if (!StringUtils.isEmpty(phone))
            json.put("phone", phone);
        if (!StringUtils.isEmpty(password))
            json.put("password", password);
        String signature = signature(json);
        json.put("sign", signature);
        // Every method ends with this chain; in RxJava 2, if getValue returns null, map emits a
        // NullPointerException error instead of a value.
        return novelApi.login(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //注册
    public Single<User> register(String phone, String code, String inviteCode, String password){
        // Code and inviteCode are optional in the same way: when empty, the key is absent from the
        // body.
        JSONObject json = baseParams();
        if (!StringUtils.isEmpty(phone))
            json.put("phone", phone);
        if (!StringUtils.isEmpty(code))
            json.put("code", code);
        if (!StringUtils.isEmpty(inviteCode))
            json.put("inviteCode", inviteCode);
        if (!StringUtils.isEmpty(password))
            json.put("password", password);
        String signature = signature(json);
        json.put("sign", signature);
        return novelApi.register(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //发送短信验证码
    public Single<String> sendSms(String phone, String type){
        JSONObject json = baseParams();
        if (!StringUtils.isEmpty(phone))
            json.put("phone", phone);
        if (!StringUtils.isEmpty(type))
            json.put("type", type);
        String signature = signature(json);
        json.put("sign", signature);
        return novelApi.sendSms(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //重置密码
    public Single<String> updatePasswordByCode(String phone, String code, String password){
        JSONObject json = baseParams();
        if (!StringUtils.isEmpty(phone))
            json.put("phone", phone);
        if (!StringUtils.isEmpty(code))
            json.put("code", code);
        if (!StringUtils.isEmpty(password))
            json.put("password", password);
        String signature = signature(json);
        json.put("sign", signature);
        return novelApi.updatePasswordByCode(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //竞技列表
    public Single<List<Activity>> activityList(){
        // With no own fields, the hash covers only timestamp and, when logged in, sessionToken and
        // userId.
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.activityList(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //附近群组
    public Single<List<Club>> loadClub(String lat, String lng, Integer page, Integer pageSize){
        // Latitude and longitude are skipped when empty, but page and pageSize are always put, so
        // a null page is signed as "page=null". The signed order is lat, lng, page, pageSize,
        // sessionToken, timestamp, userId.
        JSONObject json = baseParams();
        if (!StringUtils.isEmpty(lat))
            json.put("lat", lat);
        if (!StringUtils.isEmpty(lng))
            json.put("lng", lng);
        json.put("page", page);
        json.put("pageSize", pageSize);
        String signature = signature(json);
        json.put("sign", signature);
        return novelApi.loadClub(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //所有任务列表
    public Single<List<Task>> taskList(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.loadTask(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //我的当前任务
    public Single<List<TaskUser>> myTask(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.myTask(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //我的历史任务
    public Single<List<TaskUser>> historyTask(Integer page, Integer pageSize){
        // Both paging values are put unconditionally, as in courseList.
        JSONObject json = baseParams();
        json.put("page", page);
        json.put("pageSize", pageSize);
        json.put("sign", signature(json));
        return novelApi.historyTask(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //开始已领任务
    public Single<TaskUser> taskStart(String taskDetailId){
        JSONObject json = baseParams();
        json.put("taskDetailId", taskDetailId);
        json.put("sign", signature(json));
        return novelApi.taskStart(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //领取新任务
    public Single<TaskUser> takeTask(Integer taskId, String payPassword){
        // The pay password is sent as given, with no hashing in this method, and it is part of the
        // signature input.
        JSONObject json = baseParams();
        json.put("taskId", taskId);
        json.put("payPassword", payPassword);
        json.put("sign", signature(json));
        return novelApi.takeTask(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //刷新过期任务
    public Single<TaskUser> refreshTask(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.refreshTask(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //搜索群
    public Single<List<Club>> searchClub(String text){
        JSONObject json = baseParams();
        // The text is put even when null or empty, unlike the optional fields of the login-style
        // methods.
        json.put("text", text);
        json.put("sign", signature(json));
        return novelApi.searchClub(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //开始睡眠监测
    public Single<String> sleepStart(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.sleepStart(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //获取钱包信息
    public Single<PayWallet> loadUserWallet(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.loadUserWallet(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //系统通知
    public Single<List<NoticeSystem>> noticeSystem(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.noticeSystem(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //站内消息
    public Single<List<NoticeUser>> noticeUser(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.noticeUser(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //加入群
    public Single<GroupUser> joinClub(String groupId){
        JSONObject json = baseParams();
        // The groupId is a String here but an Integer in usersInClub, quitClub and deleteClub; the
        // hash uses toString, so "7" and 7 sign the same, although the JSON body types differ.
        json.put("groupId", groupId);
        json.put("sign", signature(json));
        return novelApi.joinClub(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //群成员
    public Single<List<User>> usersInClub(Integer groupId){
        JSONObject json = baseParams();
        json.put("groupId", groupId);
        json.put("sign", signature(json));
        return novelApi.usersInClub(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //创建群
    public Single<Club> createClub(String name, String avatar, String brief, Double longitude, Double latitude){
        // Longitude and latitude travel under the keys geoLongitude and geoLatitude, which joint
        // sorts between brief and name.
        JSONObject json = baseParams();
        json.put("name", name);
        json.put("avatar", avatar);
        json.put("brief", brief);
        json.put("geoLongitude", longitude);
        json.put("geoLatitude", latitude);
        json.put("sign", signature(json));
        return novelApi.createClub(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //教程列表
    public Single<List<Course>> courseList(Integer type, Integer page, Integer pageSize){
        JSONObject json = baseParams();
        json.put("type", type);
        json.put("page", page);
        json.put("pageSize", pageSize);
        json.put("sign", signature(json));
        return novelApi.courseList(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //获取用户
    public Single<User> fetchUser(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.fetchUser(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //报名
    public Single<UserActivity> signUp(String activityId){
        JSONObject json = baseParams();
        json.put("activityId", activityId);
        json.put("sign", signature(json));
        return novelApi.signUp(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //我的竞技
    public Single<List<UserActivity>> myGames(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.myGames(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //获取用户所在的队伍
    public Single<Team> fetchUserTeam(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.fetchUserTeam(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //实名认证信息
    public Single<CertCheck> fetchCertCheck(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.fetchCertCheck(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //修改密码
    public Single<String> updatePwd(String oldPassword, String newPassword){
        JSONObject json = baseParams();
        // Both passwords are sent as given; updateJyPwd builds an identical body for a different
        // endpoint.
        json.put("oldPassword", oldPassword);
        json.put("newPassword", newPassword);
        json.put("sign", signature(json));
        return novelApi.updatePwd(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //修改交易密码
    public Single<String> updateJyPwd(String oldPassword, String newPassword){
        JSONObject json = baseParams();
        json.put("oldPassword", oldPassword);
        json.put("newPassword", newPassword);
        json.put("sign", signature(json));
        return novelApi.updateJyPwd(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //我的队员
    public Single<TeamMember> fetchTeamMember(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.fetchTeamMember(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //意见反馈列表
    public Single<List<FeedBack>> fetchFeedbacks(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.fetchFeedbacks(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //意见反馈
    public Single<FeedBack> pushFeedback(String name, String phone, String content, String pics){
        JSONObject json = baseParams();
        // Pics is one String field, not a list.
        json.put("name", name);
        json.put("phone", phone);
        json.put("content", content);
        json.put("pics", pics);
        json.put("sign", signature(json));
        return novelApi.pushFeedback(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //我的群
    public Single<List<Club>> myClub(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.myClub(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //退群
    public Single<String> quitClub(Integer groupId){
        JSONObject json = baseParams();
        json.put("groupId", groupId);
        json.put("sign", signature(json));
        return novelApi.quitClub(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //解散群
    public Single<String> deleteClub(Integer groupId){
        JSONObject json = baseParams();
        json.put("groupId", groupId);
        json.put("sign", signature(json));
        return novelApi.deleteClub(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //更新用户信息
    public Single<User> updateUser(String username, String nickname, String wx, String job,
                                   String address, String email, String avatar, Integer sex){
        // All eight fields are put even when null; wx comes last here, but joint sorts the keys,
        // so insertion order does not affect the hash.
        JSONObject json = baseParams();
        json.put("username", username);
        json.put("nickname", nickname);
        json.put("job", job);
        json.put("address", address);
        json.put("email", email);
        json.put("avatar", avatar);
        json.put("sex", sex);
        json.put("wx", wx);
        json.put("sign", signature(json));
        return novelApi.updateUser(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //实名认证
    public Single<CertCheck> uploadUserCert(String realName, String idCardNumber, String fontImage, String backImage,
                                            String bankName, String bankCardNumber, String alipayAccount){
        JSONObject json = baseParams();
        // All seven certification fields are put unconditionally, under the key names exactly as
        // written.
        json.put("realName", realName);
        json.put("idCardNumber", idCardNumber);
        json.put("fontImage", fontImage);
        json.put("backImage", backImage);
        json.put("bankName", bankName);
        json.put("bankCardNumber", bankCardNumber);
        json.put("alipayAccount", alipayAccount);
        json.put("sign", signature(json));
        return novelApi.uploadUserCert(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //签到
    public Single<Signin> signin(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.signin(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //签到记录
    public Single<List<Signin>> signHistory(){
        JSONObject json = baseParams();
        json.put("sign", signature(json));
        return novelApi.signHistory(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }

    //分享
    public Single<Share> share(String platform){
        JSONObject json = baseParams();
        json.put("platform", platform);
        json.put("sign", signature(json));
        return novelApi.share(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }


    //睡眠数据记录
    public Single<Sleep> uploadSleep(Integer duration){
        JSONObject json = baseParams();
        json.put("duration", duration);
        // The country is fixed to "cn" for every sleep upload and is covered by the hash like any
        // other field.
        json.put("country", "cn");
        json.put("sign", signature(json));
        return novelApi.uploadSleep(json)
                .doOnSuccess(this::resCatch).map(Response::getValue);
    }
}
