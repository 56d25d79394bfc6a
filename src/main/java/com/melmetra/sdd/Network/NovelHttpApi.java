/*
 * Declares the server endpoints as a Retrofit interface whose implementation KQHttpRequester
 * obtains through retrofit.create. Every method is a POST with a JSON content type that takes the
 * signed JSONObject as its body and returns a Single of a Response wrapper typed by the expected
 * payload. The Single return types require the Retrofit instance to have an RxJava 2 call adapter,
 * and the paths have no leading slash, so Retrofit resolves them against the base URL's path.
 */
package com.melmetra.sdd.Network;

import com.alibaba.fastjson.JSONObject;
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

import io.reactivex.Single;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * The generic argument of each Response must match the reply's value shape, because the converter
 * uses it to build the value that KQHttpRequester unwraps with getValue.
 */
public interface NovelHttpApi {

    /**
     * The header is set on each method explicitly; the body's serialization comes from the
     * converter registered on the Retrofit instance.
     */
    @Headers("Content-Type: application/json")
    @POST("api/login/account")
    Single<Response<User>> login(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/register/phone")
    Single<Response<User>> register(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/sms/send")
    Single<Response<String>> sendSms(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/user/updatePasswordByCode")
    Single<Response<String>> updatePasswordByCode(@Body JSONObject json);

    /**
     * Returns a list, while signUp posts to api/activity/sign and returns one UserActivity.
     */
    @Headers("Content-Type: application/json")
    @POST("api/activity/list")
    Single<Response<List<Activity>>> activityList(@Body JSONObject json);

    /**
     * Nearby groups, called by loadClub with lat, lng, page and pageSize in the body.
     */
    @Headers("Content-Type: application/json")
    @POST("api/group/nearby")
    Single<Response<List<Club>>> loadClub(@Body JSONObject json);

    /**
     * Lists all tasks; the user's current tasks come from api/task/curList and past ones from
     * api/task/history.
     */
    @Headers("Content-Type: application/json")
    @POST("api/task/list")
    Single<Response<List<Task>>> loadTask(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/task/curList")
    Single<Response<List<TaskUser>>> myTask(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/task/history")
    Single<Response<List<TaskUser>>> historyTask(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/task/start")
    Single<Response<TaskUser>> taskStart(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/task/take")
    Single<Response<TaskUser>> takeTask(@Body JSONObject json);

    /**
     * Returns a single TaskUser, not a list.
     */
    @Headers("Content-Type: application/json")
    @POST("api/task/refreshExpire")
    Single<Response<TaskUser>> refreshTask(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/group/search")
    Single<Response<List<Club>>> searchClub(@Body JSONObject json);

    /**
     * Returns only a String, and the later upload goes to api/sleep/upload.
     */
    @Headers("Content-Type: application/json")
    @POST("api/sleep/start")
    Single<Response<String>> sleepStart(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/user/wallet")
    Single<Response<PayWallet>> loadUserWallet(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/notice/system")
    Single<Response<List<NoticeSystem>>> noticeSystem(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/notice/user")
    Single<Response<List<NoticeUser>>> noticeUser(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/group/join")
    Single<Response<GroupUser>> joinClub(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/group/members")
    Single<Response<List<User>>> usersInClub(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/group/create")
    Single<Response<Club>> createClub(@Body JSONObject json);

    /**
     * Despite the get segment, the reply value is a list of courses.
     */
    @Headers("Content-Type: application/json")
    @POST("api/course/get")
    Single<Response<List<Course>>> courseList(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/user/get")
    Single<Response<User>> fetchUser(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/activity/sign")
    Single<Response<UserActivity>> signUp(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/activity/mylist")
    Single<Response<List<UserActivity>>> myGames(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/team/info")
    Single<Response<Team>> fetchUserTeam(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/user/loadCert")
    Single<Response<CertCheck>> fetchCertCheck(@Body JSONObject json);

    /**
     * Posts to api/user/updatePassowrd; the wallet variant below differs only in the Wallet
     * segment of the path.
     */
    @Headers("Content-Type: application/json")
    @POST("api/user/updatePassowrd")
    Single<Response<String>> updatePwd(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/user/updateWalletPassowrd")
    Single<Response<String>> updateJyPwd(@Body JSONObject json);

    /**
     * Returns one TeamMember object rather than a list.
     */
    @Headers("Content-Type: application/json")
    @POST("api/team/members")
    Single<Response<TeamMember>> fetchTeamMember(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/feedback/history")
    Single<Response<List<FeedBack>>> fetchFeedbacks(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/feedback/upload")
    Single<Response<FeedBack>> pushFeedback(@Body JSONObject json);

    /**
     * Lists the groups the user has joined, used by myClub.
     */
    @Headers("Content-Type: application/json")
    @POST("api/group/joined")
    Single<Response<List<Club>>> myClub(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/group/quit")
    Single<Response<String>> quitClub(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/group/delete")
    Single<Response<String>> deleteClub(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/user/update")
    Single<Response<User>> updateUser(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/user/cert")
    Single<Response<CertCheck>> uploadUserCert(@Body JSONObject json);

    /**
     * Sign-in posts to api/signin, but its history lives under api/sign/history.
     */
    @Headers("Content-Type: application/json")
    @POST("api/signin")
    Single<Response<Signin>> signin(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/sign/history")
    Single<Response<List<Signin>>> signHistory(@Body JSONObject json);

    @Headers("Content-Type: application/json")
    @POST("api/share")
    Single<Response<Share>> share(@Body JSONObject json);

    /**
     * Returns the stored Sleep record built from the duration and country fields.
     */
    @Headers("Content-Type: application/json")
    @POST("api/sleep/upload")
    Single<Response<Sleep>> uploadSleep(@Body JSONObject json);
}
