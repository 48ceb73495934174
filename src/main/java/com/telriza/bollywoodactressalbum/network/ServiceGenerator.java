/*
 * Lazily builds one shared Retrofit instance that CreateService implementations are created from.
 * The RxJava call adapter lets endpoints return Observables, and a lenient Gson converter
 * serializes request bodies and parses responses.
 */
package com.telriza.bollywoodactressalbum.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServiceGenerator {
        /**
         * The base URL comes from the photoapi.url system property, with a fixed fallback when the
         * property is unset.
         */
        public static final String API_BASE_URL = System.getProperty("photoapi.url", "http://photoapi.example");
    private static Retrofit retrofit = null;


    public static Retrofit getClient() {
        // The instance is built on the first call and reused afterward, so the client, base URL
        // and converters are fixed from then on.
        if (retrofit == null) {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            OkHttpClient client = httpClient.build();
            // setLenient lets Gson accept relaxed JSON, such as unquoted names or single-quoted
            // strings, instead of failing.
            Gson gson = new GsonBuilder()
                    .setLenient()
                    .create();
            retrofit = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .baseUrl(API_BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .build();
        }
        return retrofit;
    }

}
