package com.pelverel.email2018.ui.setting;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * Defines the APIs definitions to connect to webservice getting information about more apps.
 * 
 */

public interface MoreAppsApi {

    /**
     * Resolved against the base URL of ApiClient, with the package name sent as the app_id query
     * parameter.
     */
    @GET("moreapp.php")
    Call<MoreApp> getMoreApp(@Query("app_id") String packageName);
}
