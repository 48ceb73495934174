/*
 * This fragment signs the user in with Google and syncs their favorites. Creating its view
 * launches the Google account picker. A successful pick sends the account's email and id to the
 * server's login call, and the returned token is stored in shared preferences. A favorites sync
 * then follows, and its albums and photos are written to the local SQLite database before the
 * listener is told and the fragment removes itself. The shared request object and the account_id
 * and token fields carry login results into the sync, so sync_favorites relies on a successful
 * login. A failure in either call shows a retry snackbar that repeats only that step.
 */
package com.telriza.bollywoodactressalbum.ui;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.db.DBHelper;
import com.telriza.bollywoodactressalbum.models.GalleryList;
import com.telriza.bollywoodactressalbum.models.LoginResponse;
import com.telriza.bollywoodactressalbum.models.SyncResponse;
import com.telriza.bollywoodactressalbum.network.CreateService;
import com.telriza.bollywoodactressalbum.network.DefaultObject;
import com.telriza.bollywoodactressalbum.network.ServiceGenerator;
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences;

import rx.android.schedulers.AndroidSchedulers;
import rx.Observer;
import rx.Subscription;

import java.util.List;

/**
 * The listener is set only through Companion.newInstance. An instance built with the no-argument
 * constructor, as the framework does when it recreates a fragment, keeps loginListener null, so
 * the null check in onNext skips onFinish.
 */
public final class LoginFragment extends Fragment {

    public static final Companion Companion = new Companion();

    /**
     * The service proxy is built once per fragment instance when the field initialises.
     */
    private final CreateService createService = ServiceGenerator.getClient().create(CreateService.class);
    private GoogleApiClient googleApiClient;
    private RelativeLayout rootLayout;
    private ProgressDialog progressDialog;
    private Snackbar snackbar;
    /**
     * makeServerCall sets account_id and onNext of the login sets token. sync_favorites and its
     * retry read both values back.
     */
    private String account_id, token;
    private LoginListener loginListener;
    /**
     * One request body is reused for both calls. The action, account_id and token are overwritten
     * per call, and the email set by the login remains on it during the sync.
     */
    private DefaultObject defaultObject;
    private MySharedPreferences mySharedPreferences;
    private Subscription subscription;
    private DBHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Set when sign-in fails in onActivityResult and read in onResume, which runs after the result
     * is delivered, so the removal happens once the fragment is resumed.
     */
    private boolean closeFragment;

    public LoginFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The email is requested because makeServerCall sends acct.getEmail() to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        googleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        mySharedPreferences = MySharedPreferences.getInstance(getActivity());
        defaultObject = new DefaultObject(getActivity());

        progressDialog = new ProgressDialog(getActivity());
        // The dialog cannot be dismissed by the user, only by onError or onNext of the running
        // request.
        progressDialog.setCancelable(false);
        dbHelper = new DBHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        /**
         * Start generating the Intent using GoogleSignInApi
         * It launches the account picker, the user has to select an account
         */
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        // The picker is launched on each onCreateView call, not once per fragment.
        // onActivityResult does not check request code 1, so any result delivered here is treated
        // as sign-in.
        startActivityForResult(signInIntent, 1);

        View inflatedView = inflater.inflate(R.layout.login_fragment, container, false);
        rootLayout = (RelativeLayout) inflatedView.findViewById(R.id.parent);


        return inflatedView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A null intent or an unsuccessful result shows a toast and marks the fragment for
        // closing. A successful result with a null account does neither, so the fragment stays
        // open with nothing running.
        if (data != null) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();

                if (acct != null) {
                    makeServerCall(acct);
                }

            } else {
                // Sign-in failed, close the fragment on resume.
                Toast.makeText(getActivity(), "Unable to login!", Toast.LENGTH_SHORT).show();
                closeFragment = true;
            }
        } else {
            Toast.makeText(getActivity(), "Unable to login!", Toast.LENGTH_SHORT).show();
            closeFragment = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (closeFragment) {
            try {
                // The fragment is removed and the back stack popped. Any exception from either
                // call is discarded, in which case the fragment may simply remain.
                getFragmentManager().beginTransaction().remove(this).commit();
                getFragmentManager().popBackStack();
            } catch (Exception e) {
            }
        }
    }


    /**
     * acct must be non-null. The call stores its id in account_id, which a later sync_favorites
     * reads.
     */
    public void makeServerCall(final GoogleSignInAccount acct) {

        progressDialog.setMessage("Logging...");
        progressDialog.show();

        defaultObject.setAction("login");
        defaultObject.setEmail(acct.getEmail());
        account_id = acct.getId();
        defaultObject.setAccount_id(account_id);

        // The request runs on the io scheduler and callbacks arrive on the main thread, so the
        // dialog, preferences and snackbar are touched on the UI thread. Assigning to subscription
        // replaces the handle that onDestroyView unsubscribes.
        subscription = createService.login(defaultObject)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<LoginResponse>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        retry(acct);
                    }

                    @Override
                    public void onNext(LoginResponse loginResponse) {
                        progressDialog.dismiss();
                        // The token comes from the nested result object, not from the outer
                        // response.
                        LoginResponse result = loginResponse.getResult();

                        token = result.getToken();

                        mySharedPreferences.add("account_id", acct.getId(), "string");
                        mySharedPreferences.add("token", token, "string");
                        mySharedPreferences.add("isLogged", "true", "boolean");
                        // The sync starts only after account_id, token and the logged-in flag have
                        // been stored.
                        sync_favorites();
                    }
                });
    }

    /**
     * Depends on account_id and token already set by a successful login response. The retry
     * snackbar calls this again with the same values.
     */
    public void sync_favorites() {
        progressDialog.setMessage("Syncing...");
        progressDialog.show();

        defaultObject.setAction("sync_favorites");
        defaultObject.setAccount_id(account_id);
        defaultObject.setToken(token);
        subscription = createService.sync_favorites(defaultObject)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<SyncResponse>() {

                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {

                        e.getLocalizedMessage();

                        progressDialog.dismiss();
                        retry_syncing();
                    }

                    @Override
                    public void onNext(SyncResponse syncResponse) {
                        progressDialog.dismiss();
                        // For example, two albums holding three photos and one photo give two
                        // addFavoriteAlbum calls and four addFavorite calls, all on one writable
                        // database that is closed once. Each album row carries only its aid and
                        // title.
                        List<SyncResponse.ListItems> favoriteList = syncResponse.getResult().getList();

                        // Each album row is added before its photos, and every photo is linked to
                        // that album's GalleryList.
                        database = dbHelper.getWritableDatabase();

                        for (SyncResponse.ListItems syncedAlbum : favoriteList) {
                            GalleryList listItem = new GalleryList();
                            listItem.setAid(syncedAlbum.getAid());
                            listItem.setTitle(syncedAlbum.getName());
                            dbHelper.addFavoriteAlbum(database, listItem);
                            List<GalleryList> photoList = syncedAlbum.getPhotos();
                            for (GalleryList photoItem : photoList) {
                                dbHelper.addFavorite(database, photoItem, listItem);
                            }
                        }

                        // The database is closed before the listener runs, so onFinish sees the
                        // writes already made.
                        database.close();

                        if (loginListener != null) {
                            loginListener.onFinish();
                        }

                        // The removal mirrors onResume, and any exception is again discarded.
                        try {
                            getFragmentManager().beginTransaction().remove(LoginFragment.this).commit();
                            getFragmentManager().popBackStack();
                        } catch (Exception e) {
                        }
                    }
                });
    }

    public void retry(final GoogleSignInAccount acct) {

        // With no activity attached, no snackbar is shown and the failure goes unreported.
        // rootLayout comes from onCreateView.
        if (getActivity() != null) {
            snackbar = Snackbar.make(rootLayout, "Network Failure!", Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Repeats the whole login for the same account, showing the progress
                            // dialog again.
                            makeServerCall(acct);
                        }
                    });

            snackbar.show();
        }
    }

    public void retry_syncing() {

        if (getActivity() != null) {
            snackbar = Snackbar.make(rootLayout, "Network Failure!", Snackbar.LENGTH_INDEFINITE)
                    .setAction("RETRY", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sync_favorites();
                        }
                    });

            snackbar.show();
        }
    }


    /**
     * Private, so newInstance is the only place a listener is attached.
     */
    private void setListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    public static final class Companion {

        private Companion() {
        }

        public LoginFragment newInstance(LoginListener listener) {
            // The bundle is empty. The listener travels as a field, not as an argument.
            Bundle bundle = new Bundle();

            LoginFragment loginFragment = new LoginFragment();
            loginFragment.setListener(listener);
            loginFragment.setArguments(bundle);
            return loginFragment;
        }
    }

    /**
     * Called once favorites have been written to the database, just before the fragment removes
     * itself.
     */
    public interface LoginListener {
        void onFinish();
    }

    @Override
    public void onDestroyView() {
        // Dismissing the snackbar keeps a pending RETRY from running after the view is gone.
        if (snackbar != null)
            snackbar.dismiss();
        // A request still running would call back into a fragment that has gone.
        if (subscription != null)
            subscription.unsubscribe();
        super.onDestroyView();
    }
}
