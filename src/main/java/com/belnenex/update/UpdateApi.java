/*
 * Declares the Retrofit calls for the update server: a form-encoded update check posted to
 * /app_update.php and a multipart log upload to /api/log, both parsed into ServerInfo. Each method
 * returns an unexecuted Call that the caller runs with execute or enqueue.
 */
package com.belnenex.update;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UpdateApi {

    /**
     * The leading slash makes the path resolve from the host root of the Retrofit base URL,
     * dropping any path in that base URL.
     */
    @FormUrlEncoded
    @POST("/app_update.php")
    Call<ServerInfo> checkUpdate(
            @Field("app_key") String key,
            @Field("version_code") int versionCode,
            @Field("serial") String serial,
            @Field("model") String model,
            @Field("platform") String platform,
            @Field("signature") String signature,
            @Field("locale") String locale,
            @Field("extra1") String extra1,
            @Field("extra2") String extra2,
            @Field("extra3") String extra3,
            @Field("extra4") String extra4,
            @Field("extra5") String extra5,
            @Field("mac_address") String macAddress,
            @Field("protocol") int protocolCode);

    /**
     * Each field travels as its own RequestBody part, and the log file arrives as a ready-built
     * MultipartBody.Part whose name and filename come from the caller.
     */
    @Multipart
    @POST("/api/log")
    Call<ServerInfo> uploadLog(
            @Part("appKey") RequestBody key,
            @Part("appName") RequestBody appName,
            @Part("versionCode") RequestBody versionCode,
            @Part("model") RequestBody model,
            @Part("platform") RequestBody platform,
            @Part("mac") RequestBody macAddress,
            @Part("desc") RequestBody desc,
            @Part("timestamp") RequestBody timestamp,
            @Part MultipartBody.Part logFile);
}
