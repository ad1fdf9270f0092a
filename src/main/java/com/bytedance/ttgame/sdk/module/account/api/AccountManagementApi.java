/*
 * Each method posts its map as form fields to the relative path in its annotation, and the boolean
 * flag asks the client to add its common parameters. Login, bind, rebind and unbind answer with
 * user info, the bind list answers with the current bindings, and logout answers with a bare base
 * response.
 */
package com.bytedance.ttgame.sdk.module.account.api;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.http.AddCommonParam;
import com.bytedance.retrofit2.http.FieldMap;
import com.bytedance.retrofit2.http.FormUrlEncoded;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.ttgame.base.BaseResponse;
import com.bytedance.ttgame.sdk.module.account.pojo.BindListResponse;
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse;

import java.util.Map;

/** The game account server's login, bind and logout endpoints. */
public interface AccountManagementApi {
    /** create=true makes a new visitor instead of logging in the device's visitor. */
    @FormUrlEncoded
    @POST("gsdk/account/visitor/login")
    Call<UserInfoResponse> visitorLogin(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> params);

    /** token */
    @FormUrlEncoded
    @POST("gsdk/account/token/login")
    Call<UserInfoResponse> tokenLogin(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> params);

    /** user_type, uid, access_token of the platform account */
    @FormUrlEncoded
    @POST("gsdk/account/auth/login")
    Call<UserInfoResponse> authLogin(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> params);

    /** token, user_type, uid, access_token */
    @FormUrlEncoded
    @POST("gsdk/account/bind")
    Call<UserInfoResponse> bind(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> params);

    /** token, user_type, uid, access_token, ticket */
    @FormUrlEncoded
    @POST("gsdk/account/rebind")
    Call<UserInfoResponse> forceRebind(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> params);

    /** token, user_type */
    @FormUrlEncoded
    @POST("gsdk/account/unbind")
    Call<UserInfoResponse> unbind(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> params);

    /** token */
    @FormUrlEncoded
    @POST("gsdk/account/bind/list")
    Call<BindListResponse> bindList(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> params);

    /**
     * Takes the same kind of field map as the other calls, but its answer is a bare BaseResponse
     * with no user data.
     */
    @FormUrlEncoded
    @POST("gsdk/account/logout")
    Call<BaseResponse> logoutAndSetTokenExpired(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> params);
}
