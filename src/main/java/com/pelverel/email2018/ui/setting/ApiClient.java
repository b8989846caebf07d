/*
 * Lazily builds one shared Retrofit instance over an OkHttp client with short timeouts and a Gson
 * converter. It then hands out typed API proxies from that instance.
 */
package com.pelverel.email2018.ui.setting;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import java.util.concurrent.TimeUnit;

/**
 * Defines the client that response carrying on connection and sending <code>REST APIs</code>
 * to webservice.
 * 
 */

public class ApiClient {

    private static ApiClient instance = null;

    private Retrofit retrofit;

    private ApiClient() {

        // OkHttp applies the read timeout per read, so a reply that stalls for more than one
        // second fails and reaches the callback's onFailure.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .writeTimeout(2, TimeUnit.SECONDS)
                .readTimeout(1, TimeUnit.SECONDS)
                .build();

        retrofit = new Retrofit.Builder()
                .baseUrl("http://apps.example/")
                .client(httpClient)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build();
    }

    /**
     * Synchronized, so concurrent first calls still build only one client.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public <ApiService> ApiService create(Class<ApiService> apiService) {
        return retrofit.create(apiService);
    }
}
