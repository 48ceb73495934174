/*
 * Shows the user's favorite albums as a two-column grid, read from the local SQLite photos and
 * album tables once the user is signed in. onCreate reads the login flag and prepares the database
 * helper, and onCreateView builds the grid and an adapter over the shared galleryList. An outside
 * caller or the sign-in flow then calls loadFragment, which opens the database, lets loadFavorites
 * query it and pass the parsed albums to updateList, and closes it again. updateList appends the
 * albums with ad entries mixed in, and swipe-to-refresh clears the list and repeats the load.
 */
package com.telriza.bollywoodactressalbum.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.adapter.main.MainFavoritesFragmentAdapter;
import com.telriza.bollywoodactressalbum.db.DBHelper;
import com.telriza.bollywoodactressalbum.models.GalleryList;
import com.telriza.bollywoodactressalbum.models.PageTab;
import com.telriza.bollywoodactressalbum.network.CreateService;
import com.telriza.bollywoodactressalbum.network.DefaultObject;
import com.telriza.bollywoodactressalbum.network.ServiceGenerator;
import com.telriza.bollywoodactressalbum.tools.MySharedPreferences;

import rx.Subscription;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab page listing the favorite albums stored in the local database.
 */
public final class FavoritesPageFragment extends Fragment implements View.OnClickListener, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Holds newInstance, which builds the fragment with its click listener already attached.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Number of ad entries inside galleryList; updateList subtracts it from the list size to count
     * albums, so it has to match the ads actually in the list.
     */
    private int adCount;
    /**
     * Guards loadFragment: once true, further calls do nothing until onRefresh or the sign-in
     * callback resets it.
     */
    private boolean isFragmentLoaded;
    private PageTab pageTab = new PageTab();
    /**
     * Backing list shared with the adapter, holding albums and ad entries (type "ad") in display
     * order.
     */
    private ArrayList<GalleryList> galleryList;
    private RecyclerView recyclerView;
    private MainFavoritesFragmentAdapter tabFragmentAdapter;
    private GridLayoutManager layoutManager;
    private Listener pageFragmentListener;
    private View view;
    private DBHelper dbHelper;
    /**
     * Open only for the span of loadFragment (and briefly in onCreate); loadFavorites and picCount
     * read this field and must run while it is open.
     */
    private SQLiteDatabase database;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * True while a pull-to-refresh is in progress, so loadFavorites knows to stop the spinner.
     */
    private boolean swipeRefresh;
    private TextView no_result;
    private CreateService createService = ServiceGenerator.getClient().create(CreateService.class);
    private DefaultObject defaultObject;
    private Subscription subscription;
    private MySharedPreferences mySharedPreferences;
    /**
     * Cached login flag read from preferences; nothing is loaded while it is false.
     */
    private boolean isLogged;
    private SignInButton signInButton;


    {
        galleryList = new ArrayList<>();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mySharedPreferences = MySharedPreferences.getInstance(getActivity());

        dbHelper = new DBHelper(getActivity());
        // Opens the database and runs the helper's onCreate on it directly, then closes it below;
        // the load path reopens it later.
        database = dbHelper.getWritableDatabase();
        dbHelper.onCreate(database);

        // The tab name becomes the type of defaultObject below, so it has to be set first.
        pageTab.setName("Favorites");
        if (database != null) {
            database.close();
        }

        defaultObject = new DefaultObject(getActivity());
        defaultObject.setAction("main_page");
        defaultObject.setType(pageTab.getName());

        // Read once here; only the sign-in callback reads it again later.
        isLogged = mySharedPreferences.getBoolean("isLogged", false);

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main_fragment_page_favorites, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        no_result = (TextView) view.findViewById(R.id.no_result);
        // The adapter gets this same galleryList instance, so the positions updateList reports
        // through notifyItemInserted are positions in this list.
        tabFragmentAdapter = new MainFavoritesFragmentAdapter(getActivity(), galleryList, pageTab);
        if (recyclerView != null) {
            // With no item animator, the many single inserts made by updateList appear without
            // animation.
            recyclerView.setItemAnimator(null);
        }
        tabFragmentAdapter.setOnItemClickListener(new MainFavoritesFragmentAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(GalleryList item) {

                // Clicks go nowhere until a listener is set through newInstance or setListener.
                if(pageFragmentListener != null){
                    pageFragmentListener.onItemClick(item, FavoritesPageFragment.this);
                }
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        // A refresh rebuilds the list from scratch. adCount and the list are cleared so ad
        // positions restart at zero, and isFragmentLoaded is reset because loadFragment does
        // nothing while it is true. When logged out the spinner only stops.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (isLogged) {
                    adCount = 0;
                    galleryList.clear();
                    if (tabFragmentAdapter != null) {
                        tabFragmentAdapter.notifyDataSetChanged();
                    }
                    swipeRefresh = true;
                    isFragmentLoaded = false;
                    loadFragment();
                } else {
                    hideSwipeRefresh();
                }
            }
        });

        signInButton = (SignInButton) view.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);

        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Items of view type 1 take the full row
                return (tabFragmentAdapter != null && tabFragmentAdapter.getItemViewType(position) == 1 ? 2 : 1);
            }
        });

        if (recyclerView != null) {
            recyclerView.setLayoutManager(layoutManager);
            // Passing true makes the RecyclerView remove and recycle any views it already holds
            // before using this adapter.
            recyclerView.swapAdapter(tabFragmentAdapter, true);
        }

        return view;
    }

    public final void loadFragment() {

        // Loads at most once per reset of isFragmentLoaded; when logged out the flag stays false,
        // so a later call after sign-in still runs.
        if (!isFragmentLoaded) {
            if (isLogged) {
                if (signInButton != null) {
                    signInButton.setVisibility(View.GONE);
                }
                isFragmentLoaded = true;
                // The database stays null when dbHelper is null; loadFavorites then only stops a
                // running refresh spinner.
                database = dbHelper != null ? dbHelper.getWritableDatabase() : null;
                loadFavorites();
                if (database != null) {
                    database.close();
                }
            }
        }

    }

    private void loadFavorites() {
        Cursor cursor = null;
        if (database != null) {
            // One row per album that has photos: max(a.id) picks each album's newest photo id,
            // SQLite takes the bare json column from that same row, and albums come newest first.
            // Example: album A with photo ids 3 and 9 and album B with id 5 give A (id 9) before B
            // (id 5).
            cursor = database.rawQuery("select json, a.aid, b.name, max(a.id) as id from photos a, album b where b.aid=a.aid group by a.aid order by id desc", null);
        }

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // no_result is only touched when a cursor exists; a null database leaves its
                // visibility unchanged.
                no_result.setVisibility(View.GONE);
                ArrayList<GalleryList> tempList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    Gson gson = new Gson();
                    // The stored JSON gives the album object; its name and aid are then replaced
                    // by the values from the joined query.
                    GalleryList tempGalleryList = gson.fromJson(cursor.getString(0), GalleryList.class);
                    tempGalleryList.setName(cursor.getString(2));
                    tempGalleryList.setAid(cursor.getString(1));

                    // Counts this album's photos with a second query on the still-open database;
                    // the info is null when none are found.
                    tempGalleryList.setInfo(picCount(tempGalleryList.getAid()));
                    tempList.add(tempGalleryList);
                }
                // Rows are gathered first and handed over in one call, so ad positions are worked
                // out across the whole batch.
                updateList(tempList);
            } else {
                no_result.setVisibility(View.VISIBLE);
            }
        }

        // The spinner stops after a refresh whatever the outcome, including zero rows.
        if (swipeRefresh) {
            hideSwipeRefresh();
        }

        if (cursor != null) {
            cursor.close();
        }
    }

    private void updateList(List<GalleryList> listItems) {

        if ((listItems != null) && (!listItems.isEmpty())) {
            // i counts albums already shown and j is the insert position at the end. Example: an
            // empty list with 13 new albums gives albums at 0-5, an ad at 6, albums at 7-12, an ad
            // at 13, an album at 14, and adCount 2.
            int i = galleryList.size() - adCount;
            int j = galleryList.size();
            for (GalleryList item : listItems) {
                galleryList.add(j, item);
                if (tabFragmentAdapter != null) {
                    tabFragmentAdapter.notifyItemInserted(j);
                }
                i++;
                j++;
                // An ad entry follows every sixth album
                if (i % 6 == 0) {
                    GalleryList ad = new GalleryList();
                    ad.setType("ad");
                    galleryList.add(j, ad);
                    if (tabFragmentAdapter != null) {
                        tabFragmentAdapter.notifyItemInserted(j);
                    }
                    adCount++;
                    j++;
                }
            }

            // When no ad has been placed since adCount was last zero, one ad is still put at the
            // end and adCount stays at zero. Example: 4 albums on an empty list sit at 0-3 with
            // the ad at 4.
            if (adCount == 0) {
                GalleryList ad = new GalleryList();
                ad.setType("ad");
                galleryList.add(j, ad);
                if (tabFragmentAdapter != null) {
                    tabFragmentAdapter.notifyItemInserted(j);
                }
            }
        }
    }

    /**
     * Returns "Found N Photos" from the album's row count, or null when it has no photos or the
     * database field is null.
     */
    private String picCount(String aid) {
        String pics = null;
        Cursor cursor = null;
        if (database != null) {
            cursor = database.rawQuery("select id from photos where aid=?", new String[]{aid});
        }

        if (cursor != null && cursor.getCount() > 0) {
            pics = "Found " + String.valueOf(cursor.getCount()) + " Photos";
        }
        if(cursor != null) {
            cursor.close();
        }

        return pics;
    }

    /**
     * Sets the given view's visibility to val, such as View.GONE; a null view is ignored.
     */
    public final void progress(View view, int val) {
        if(view != null) {
            view.setVisibility(val);
        }
    }

    /**
     * swipeRefresh is cleared only when the layout exists, so before onCreateView the flag stays
     * set.
     */
    public final void hideSwipeRefresh() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefresh = false;
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Cancels any subscription set through setSubscription when the view is torn down.
        if(subscription != null) {
            subscription.unsubscribe();
        }
    }

    @Override
    public final void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_in_button:
                signIn();
                break;
        }
    }

    private void signIn(){
        FragmentTransaction fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
        // The login screen is added over this one in frame_holder and put on the back stack, so
        // Back removes it.
        fragmentTransaction.add(R.id.frame_holder, LoginFragment.Companion.newInstance(new LoginFragment.LoginListener() {
            @Override
            public void onFinish() {
                MySharedPreferences mySharedPreferences = FavoritesPageFragment.this.mySharedPreferences;
                if (mySharedPreferences == null) {
                    // Throws a NullPointerException when the preferences field is null.
                    Intrinsics.throwNpe();
                }
                // Re-reads the login state and clears the loaded flag so loadFragment runs again;
                // if the user is still logged out, it does nothing.
                isLogged = mySharedPreferences.getBoolean("isLogged", false);
                isFragmentLoaded = false;
                loadFragment();
            }
        }));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult){
        // Only rejects a null result; a failed connection has no other effect here.
        Intrinsics.checkParameterIsNotNull(connectionResult, "connectionResult");
    }

    public interface Listener {

        /**
         * Receives the tapped album together with this fragment.
         */
        void onItemClick(GalleryList item, Fragment fragment);
    }

    public final void setListener(Listener li) {
        Intrinsics.checkParameterIsNotNull(li, "li");
        pageFragmentListener = li;
    }

    public final static class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }

        public final FavoritesPageFragment newInstance(Listener listener) {
            // A null listener is rejected before the fragment is built.
            Intrinsics.checkParameterIsNotNull(listener, "listener");
            FavoritesPageFragment favoritesPageFragment = new FavoritesPageFragment();
            favoritesPageFragment.setListener(listener);
            return favoritesPageFragment;
        }
    }

    public final boolean isFragmentLoaded$app_release() {
        return isFragmentLoaded;
    }

    /**
     * Setting this to false lets the next loadFragment run; since updateList appends, a reload
     * without clearing galleryList, as onRefresh does, adds the albums again after the existing
     * ones.
     */
    public final void setFragmentLoaded$app_release(boolean isFragmentLoaded) {
        this.isFragmentLoaded = isFragmentLoaded;
    }

    public final PageTab getPageTab$app_release() {
        return pageTab;
    }

    public final void setPageTab$app_release(PageTab pageTab) {
        Intrinsics.checkParameterIsNotNull(pageTab, "<set-?>");
        this.pageTab = pageTab;
    }

    public final RecyclerView getRecyclerView$app_release() {
        return recyclerView;
    }

    public final void setRecyclerView$app_release(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public final MainFavoritesFragmentAdapter getTabFragmentAdapter$app_release() {
        return tabFragmentAdapter;
    }

    public final void setTabFragmentAdapter$app_release(MainFavoritesFragmentAdapter tabFragmentAdapter) {
        this.tabFragmentAdapter = tabFragmentAdapter;
    }

    public final ArrayList<GalleryList> getGalleryList$app_release() {
        return galleryList;
    }

    /**
     * Replaces only the field; an adapter already built in onCreateView was given the previous
     * list.
     */
    public final void setGalleryList$app_release(ArrayList<GalleryList> galleryList) {
        Intrinsics.checkParameterIsNotNull(galleryList, "<set-?>");
        this.galleryList = galleryList;
    }

    public final GridLayoutManager getLayoutManager$app_release() {
        return layoutManager;
    }

    public final void setLayoutManager$app_release(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public final Listener getPageFragmentListener$app_release() {
        return pageFragmentListener;
    }

    public final void setPageFragmentListener$app_release(Listener pageFragmentListener) {
        this.pageFragmentListener = pageFragmentListener;
    }

    public final View getView$app_release() {
        return view;
    }

    public final void setView$app_release(View view) {
        this.view = view;
    }

    public final DBHelper getDbHelper$app_release() {
        return dbHelper;
    }

    public final void setDbHelper$app_release(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public final SQLiteDatabase getDatabase$app_release() {
        return database;
    }

    /**
     * loadFragment overwrites this field each time it opens the database.
     */
    public final void setDatabase$app_release(SQLiteDatabase database) {
        this.database = database;
    }

    public final SwipeRefreshLayout getSwipeRefreshLayout$app_release() {
        return swipeRefreshLayout;
    }

    public final void setSwipeRefreshLayout$app_release(SwipeRefreshLayout swipeRefreshLayout) {
        this.swipeRefreshLayout = swipeRefreshLayout;
    }

    public final boolean getSwipeRefresh$app_release() {
        return swipeRefresh;
    }

    public final void setSwipeRefresh$app_release(boolean swipeRefresh) {
        this.swipeRefresh = swipeRefresh;
    }

    public final TextView getNo_result$app_release() {
        return no_result;
    }

    public final void setNo_result$app_release(TextView no_result) {
        this.no_result = no_result;
    }

    public final CreateService getCreateService$app_release() {
        return createService;
    }

    public final void setCreateService$app_release(CreateService createService) {
        this.createService = createService;
    }

    public final DefaultObject getDefaultObject$app_release() {
        return defaultObject;
    }

    public final void setDefaultObject$app_release(DefaultObject defaultObject) {
        this.defaultObject = defaultObject;
    }

    public final Subscription getSubscription$app_release() {
        return subscription;
    }

    public final void setSubscription$app_release(Subscription subscription) {
        this.subscription = subscription;
    }

    public final MySharedPreferences getMySharedPreferences$app_release() {
        return mySharedPreferences;
    }

    public final void setMySharedPreferences$app_release(MySharedPreferences mySharedPreferences) {
        this.mySharedPreferences = mySharedPreferences;
    }

    public final boolean isLogged$app_release() {
        return isLogged;
    }

    public final void setLogged$app_release(boolean isLogged) {
        this.isLogged = isLogged;
    }

    public final SignInButton getSignInButton$app_release() {
        return signInButton;
    }

    public final void setSignInButton$app_release(SignInButton signInButton) {
        this.signInButton = signInButton;
    }

    public final int getAdCount() {
        return adCount;
    }

    /**
     * updateList treats the list size minus this value as the album count, so a value that differs
     * from the ad entries present shifts where ads go.
     */
    public final void setAdCount(int adCount) {
        this.adCount = adCount;
    }
}
