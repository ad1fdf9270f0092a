/*
 * Declares two kinds of calls: generic GET and POST requests to any full url with caller-given
 * headers, whose raw body comes back as a string, and form-encoded POSTs to fixed account paths.
 * The fixed paths answer with user info when they log a user in; the friend chain calls have their
 * own response types, and the rest answer with ExtraResponse. ExtraResponse gathers the data
 * fields of all those answers in one shape.
 */
package com.bytedance.ttgame.sdk.module.account.api;

import com.bytedance.retrofit2.Call;
import com.bytedance.retrofit2.client.Header;
import com.bytedance.retrofit2.http.AddCommonParam;
import com.bytedance.retrofit2.http.FieldMap;
import com.bytedance.retrofit2.http.FormUrlEncoded;
import com.bytedance.retrofit2.http.GET;
import com.bytedance.retrofit2.http.HeaderList;
import com.bytedance.retrofit2.http.POST;
import com.bytedance.retrofit2.http.QueryMap;
import com.bytedance.retrofit2.http.Url;
import com.bytedance.ttgame.base.BaseResponse;
import com.bytedance.ttgame.sdk.module.account.pojo.UserInfoResponse;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Requests the passport SDK hands to the app's network executor, sent as given to a full url, and
 * the account server's code, visitor release, friend chain and age gate endpoints (fields carry
 * the user's token where the server needs one).
 */
public interface AuthorizeApi {
    /** extraInfo is passed along with the request for the network layer and not sent. */
    @GET("")
    Call<String> ttAccountWithPassportGet(@AddCommonParam boolean addCommonParams, @Url String url,
                                          @QueryMap Map<String, String> queries,
                                          @HeaderList List<Header> headers, Object extraInfo);

    /**
     * The empty path is replaced by the url argument; the fields are form-encoded as strings, and
     * the body is returned unparsed.
     */
    @FormUrlEncoded
    @POST("")
    Call<String> ttAccountWithPassportPost(@AddCommonParam boolean addCommonParams, @Url String url,
                                           @HeaderList List<Header> headers,
                                           @FieldMap Map<String, String> fields);

    /**
     * This call and the other fixed paths take an Object-valued field map, so numbers and booleans
     * can be sent as they are.
     */
    @FormUrlEncoded
    @POST("gsdk/account/succession/create")
    Call<ExtraResponse> createSuccessionCode(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    @FormUrlEncoded
    @POST("gsdk/account/succession/change")
    Call<ExtraResponse> changeSuccessionCode(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    @FormUrlEncoded
    @POST("gsdk/account/succession/query")
    Call<ExtraResponse> querySuccessionCode(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    /**
     * Logging in with a code returns full user info, unlike creating, changing or querying one.
     */
    @FormUrlEncoded
    @POST("gsdk/account/succession/login")
    Call<UserInfoResponse> successionCodeLogin(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    @FormUrlEncoded
    @POST("gsdk/account/account_code/create")
    Call<ExtraResponse> createAccountCode(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    @FormUrlEncoded
    @POST("gsdk/account/account_code/query")
    Call<ExtraResponse> queryAccountCode(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    @FormUrlEncoded
    @POST("gsdk/account/account_code/modify")
    Call<ExtraResponse> modifyAccountPassword(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    @FormUrlEncoded
    @POST("gsdk/account/account_code/login")
    Call<UserInfoResponse> accountCodeLogin(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    @FormUrlEncoded
    @POST("gsdk/account/visitor/release")
    Call<ExtraResponse> releaseGuest(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    /**
     * The friend chain answers have their own types, so callers get the permission flag or the
     * friend list directly.
     */
    @FormUrlEncoded
    @POST("gsdk/account/friend_chain/permission")
    Call<ChainPermissionResponse> hasOpenFriendChainPermission(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    @FormUrlEncoded
    @POST("gsdk/account/friend_chain/info")
    Call<FriendChainInfoResponse> showFriendChainInfo(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    @FormUrlEncoded
    @POST("gsdk/account/age_gate/modify")
    Call<ExtraResponse> modifyAgeGate(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    @FormUrlEncoded
    @POST("gsdk/account/age_gate/judge")
    Call<ExtraResponse> judgeAgeGate(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    @FormUrlEncoded
    @POST("gsdk/account/age_gate/birthday")
    Call<ExtraResponse> uploadBirthday(@AddCommonParam boolean addCommonParams, @FieldMap Map<String, Object> fields);

    /** The answer of the endpoints above that carry no user info. */
    class ExtraResponse extends BaseResponse {
        /**
         * Null when the server sends no data object, so callers must check it before reading.
         */
        public Data data;

        /**
         * One shape serves every ExtraResponse endpoint; Gson fills the fields present in an
         * answer and leaves the rest at null, 0 or false, so a missing field cannot be told apart
         * from a false or zero value.
         */
        public static class Data {
            /**
             * These annotations map snake_case JSON names onto the fields; age and passed already
             * match their JSON names as written.
             */
            @SerializedName("succession_code")
            public String successionCode;
            @SerializedName("account_code")
            public String accountCode;
            @SerializedName("user_id")
            public long userId;
            @SerializedName("is_open")
            public boolean isOpen;
            public int age;
            public boolean passed;
            @SerializedName("need_age_gate")
            public boolean needAgeGate;
        }
    }
}
