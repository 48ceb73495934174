/*
 * Retrofit endpoint declarations, where each method POSTs a DefaultObject as a JSON body to a path
 * relative to ServiceGenerator's base URL. Most methods return RxJava Observables, which send the
 * request only when subscribed. updateRegid returns a Call, which runs only when it is executed or
 * enqueued. getList, getSearch, saveFavorite and updateRegid share one path, so only the
 * DefaultObject contents set by the caller tell those requests apart.
 */
package com.telriza.bollywoodactressalbum.network;

import com.telriza.bollywoodactressalbum.models.FavoriteResponse;
import com.telriza.bollywoodactressalbum.models.GalleryListResponse;
import com.telriza.bollywoodactressalbum.models.LoginResponse;
import com.telriza.bollywoodactressalbum.models.PageTabResponse;
import com.telriza.bollywoodactressalbum.models.SyncResponse;

import rx.Observable;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface CreateService {
    /**
     * login and sync_favorites post to a different path prefix from the tab and gallery calls.
     */
    @POST("tamil.actress.album/v4/index.php")
    Observable<LoginResponse> login(@Body DefaultObject defaultObject);

    @POST("bollywood.actress.album/v2/index.php")
    Observable<PageTabResponse> getTabItems(@Body DefaultObject defaultObject);

    @POST("celebs/v4/index.php")
    Observable<GalleryListResponse> getList(@Body DefaultObject defaultObject);

    @POST("celebs/v4/index.php")
    Observable<GalleryListResponse> getSearch(@Body DefaultObject defaultObject);

    @POST("celebs/v4/index.php")
    Observable<FavoriteResponse> saveFavorite(@Body DefaultObject defaultObject);

    @POST("celebs/v4/index.php")
    Call<String> updateRegid(@Body DefaultObject defaultObject);

    @POST("tamil.actress.album/v4/index.php")
    Observable<SyncResponse> sync_favorites(@Body DefaultObject defaultObject);

}
