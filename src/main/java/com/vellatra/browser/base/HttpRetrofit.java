package com.vellatra.browser.base;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpRetrofit {

    /**
     * The app server's base address. The setting "browser.server.url" points it elsewhere; the
     * default is the stand-in server of stubs/ on this machine.
     */
    public static String getServerUrl() {
        return System.getProperty("browser.server.url", "http://127.0.0.1:8360/");
    }

    /**
     * Replies come back as plain strings, wrapped in RxJava2 observables.
     */
    public static Retrofit getStringRetrofit() {
        return new Retrofit.Builder()
                .baseUrl(getServerUrl())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }
}
