/*
 * Lazily builds one Retrofit that parses bodies with fastjson and adapts calls to RxJava 2 types
 * such as Single. getInstance is synchronized, so concurrent first calls still create only one
 * instance.
 */
package com.melmetra.sdd.Network;

import com.alibaba.fastjson.support.retrofit.Retrofit2ConverterFactory;
import com.melmetra.sdd.App;
import com.melmetra.sdd.R;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Builds the one Retrofit for the backend; its base URL is the string resource server_url.
 */
public class RemoteHelper {
    private static RemoteHelper instance;
    private Retrofit retrofit;

    private RemoteHelper() {
        // The base URL is read through App.getContext(), so the application context must exist
        // before the first getInstance call.
        retrofit = new Retrofit.Builder()
                .baseUrl(App.getContext().getString(R.string.server_url))
                .addConverterFactory(new Retrofit2ConverterFactory())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static synchronized RemoteHelper getInstance() {
        if (instance == null) {
            instance = new RemoteHelper();
        }
        return instance;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }
}
