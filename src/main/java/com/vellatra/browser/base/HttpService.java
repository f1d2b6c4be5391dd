package com.vellatra.browser.base;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * Calls of the app server (the first segment names the handler, the "action" parameter the
 * operation) and of the weather service.
 */
public interface HttpService {

    /**
     * Posts the parameters as a form, for requests that carry a file such as an avatar.
     */
    @FormUrlEncoded
    @POST("{path}")
    Observable<String> getFile(@Path("path") String path, @FieldMap Map<String, String> params);

    @GET("{path}")
    Observable<String> getDatas(@Path("path") String path, @QueryMap Map<String, String> params);

    /**
     * Weather now at the caller's location: results[0].location and results[0].now.
     */
    @GET("weather/now.json?location=ip&language=zh-Hans&unit=c")
    Observable<String> getWeatherData();

    /**
     * Air quality at the caller's location: results[0].air.city.
     */
    @GET("air/now.json?location=ip&language=zh-Hans&scope=city")
    Observable<String> getAirData();
}
