/*
 * Keeps the server's copy of this device's Firebase Cloud Messaging registration token current.
 * When Firebase issues a new token, onTokenRefresh stores it in shared preferences under the key
 * named by the regid string resource. It then calls saveToServer, which sends a DefaultObject
 * flagged as a registration-id update through the Retrofit client without waiting for the reply.
 */
package com.telriza.bollywoodactressalbum.services;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.network.CreateService;
import com.telriza.bollywoodactressalbum.network.DefaultObject;
import com.telriza.bollywoodactressalbum.network.ServiceGenerator;
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public final class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public final void onTokenRefresh() {
        MySharedPreferences mySharedPreferences = MySharedPreferences.getInstance(this.getApplicationContext());

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();


        // The token is saved before the upload starts, so the preference holds the new value even
        // when the request fails.
        mySharedPreferences.add(getResources().getString(R.string.regid),refreshedToken,"string");

        saveToServer();

    }

    public final void saveToServer() {

        CreateService client = ServiceGenerator.getClient().create(CreateService.class);
        Context applicationContext = getApplicationContext();
        DefaultObject defaultObject = new DefaultObject(applicationContext);
        defaultObject.setUpdate_regid(true);
        // enqueue runs the request asynchronously, and neither the response nor a failure is acted
        // on.
        client.updateRegid(defaultObject).enqueue(new Callback<String>() {
            @Override
            public final void onResponse(Call<String> call, Response<String> response) {
            }

            @Override
            public final void onFailure(Call<String> call, Throwable t) {
            }
        });
    }

}
