/*
 * Declares a Retrofit service whose methods become HTTP calls: GET with a full URL and optional
 * query map, form-encoded POST, JSON-body POST, multipart uploads and a streamed download. Most
 * return RxJava Observables that emit the converted body, while uploadFiles returns a Retrofit
 * Call that the caller must execute or enqueue. @Url methods take the whole URL, and the {url}
 * methods put the given value into the path as an encoded segment.
 */
package com.iqiyi.game.bingo.pingback;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface BaseApiService {
    @GET
    Observable<JSONObject> get(@Url String url);

    @GET
    Observable<JSONObject> executeGet(@Url String url, @QueryMap Map<String, String> maps);

    @GET
    Observable<String> getString(@Url String url, @QueryMap Map<String, String> maps);

    @FormUrlEncoded
    @POST
    Observable<JSONObject> executePost(@Url String url, @FieldMap Map<String, String> maps);

    @POST("{url}")
    Observable<JSONObject> json(@Path("url") String url, @Body RequestBody jsonStr);

    @Multipart
    @POST("{url}")
    Observable<ResponseBody> upLoadFile(@Path("url") String url, @Part("image\"; filename=\"image.jpg") RequestBody file);

    @Multipart
    @POST("{url}")
    Call<ResponseBody> uploadFiles(@Path("url") String url, @HeaderMap Map<String, String> headerMap, @Part("filename") String description, @PartMap() Map<String, RequestBody> maps);

    @Streaming
    @GET
    Observable<ResponseBody> downloadFile(@Url String fileUrl);


}
