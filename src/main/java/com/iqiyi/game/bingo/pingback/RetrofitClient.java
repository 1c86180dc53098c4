/*
 * Calls must go getInstance, then createBaseApi, then get. get uses apiService, which stays null
 * until createBaseApi has run.
 */
package com.iqiyi.game.bingo.pingback;

import com.google.gson.GsonBuilder;

import java.util.Map;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import rx.Subscriber;
import rx.schedulers.Schedulers;

/**
 * A Retrofit client for one base URL. Requests run on a background scheduler, so neither the
 * caller's thread at init nor a dying thread at a crash waits on the network.
 */
public class RetrofitClient {
    /**
     * Static, so every client shares one OkHttpClient, with its connection pool and threads,
     * whatever its base URL.
     */
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

    private final Retrofit retrofit;
    private BaseApiService apiService;

    private RetrofitClient(String baseUrl) {
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(HTTP_CLIENT)
                // Lenient, so a reply that is not JSON fails as a JsonParseException.
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
    }

    /**
     * Returns a new client on every call; nothing is cached per URL.
     */
    public static RetrofitClient getInstance(String baseUrl) {
        return new RetrofitClient(baseUrl);
    }

    public RetrofitClient createBaseApi() {
        apiService = retrofit.create(BaseApiService.class);
        return this;
    }

    public void get(String url, Map<String, String> params, Subscriber<JSONObject> subscriber) {
        // The request runs on an io thread. No observeOn is applied, so the subscriber's callbacks
        // run on that thread too.
        apiService.executeGet(url, params).subscribeOn(Schedulers.io()).subscribe(subscriber);
    }
}
