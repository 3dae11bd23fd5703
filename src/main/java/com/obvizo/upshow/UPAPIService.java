package com.obvizo.upshow;

import com.obvizo.upshow.Camera.UPSticker;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

public interface UPAPIService {

    @FormUrlEncoded
    @POST("/api/v1/users/coins.json")
    Call<UPUserInfo> saveCoins(@FieldMap Map<String, String> params, @Header("authorization") String authorization, @Header("x-account") String account);

    @Multipart
    @POST("/api/v1/messageboard/images.json")
    Call<ResponseBody> postImage(@Part MultipartBody.Part image, @Header("authorization") String authorization, @Header("x-account") String account);

    @FormUrlEncoded
    @POST("/api/v1/messageboard/messages.json")
    Call<ResponseBody> saveMessageBoardText(@FieldMap Map<String, String> params, @Header("authorization") String authorization, @Header("x-account") String account);

    @FormUrlEncoded
    @POST("/api/v1/users/realtime_settings.json")
    Call<ResponseBody> saveRealtimeSettings(@FieldMap Map<String, String> params, @Header("authorization") String authorization, @Header("x-account") String account);

    @POST("/api/v1/invites.json")
    Call<UPUtility.CodeInfo> getInviteCode(@Header("authorization") String authorization, @Header("x-account") String account);

    @FormUrlEncoded
    @POST("/api/v1/signup.json")
    Call<UPUserInfo> signUp(@FieldMap Map<String, String> params);

    @GET("/api/v1/stickers.json")
    Call<ArrayList<UPSticker>> stickers(@Header("authorization") String authorization, @Header("x-account") String account);

    @GET("/api/v1/messageboard/messages.json")
    Call<ArrayList<UPMessage>> messages(@Header("authorization") String authorization, @Header("x-account") String account);

    @GET("/api/v1/users/me.json")
    Call<UPUserInfo> userInfo(@Header("authorization") String authorization, @Header("x-account") String account);

    @GET("/api/v1/accounts/venue.json")
    Call<UPAccount> venueInfo(@Header("authorization") String authorization, @Header("x-account") String account);

    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(UPUtility.BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .build();
}
