/*
 * Fragment with a search box over a two-column grid of gallery results fetched from the server.
 * onCreate builds the reusable request object and enables the options menu, and onCreateView
 * builds the views, binds SearchAdapter to the shared list field and sends each submitted query to
 * makeServerCall. The request runs on an IO thread and its callbacks run on the main thread, where
 * results are appended through updateList or the no-result text is shown. On failure retry offers
 * an indefinite snackbar that repeats the same query. Item taps go from adapterListener to the
 * Listener given to Companion.newInstance.
 */
package com.telriza.bollywoodactressalbum.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kotlin.jvm.internal.DefaultConstructorMarker;

import com.telriza.bollywoodactressalbum.R;
import com.telriza.bollywoodactressalbum.adapter.main.SearchAdapter;
import com.telriza.bollywoodactressalbum.models.GalleryList;
import com.telriza.bollywoodactressalbum.models.GalleryListResponse;
import com.telriza.bollywoodactressalbum.network.CreateService;
import com.telriza.bollywoodactressalbum.network.DefaultObject;
import com.telriza.bollywoodactressalbum.network.ServiceGenerator;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.Subscriber;
import rx.Subscription;

import java.util.ArrayList;
import java.util.List;

public final class SearchFragment extends Fragment {

    public static final Companion Companion = new Companion(null);

    /**
     * Passed to SearchAdapter when the view is built; makeServerCall empties it in place and then
     * notifies the adapter, instead of assigning a new list.
     */
    private ArrayList<GalleryList> list;

    public RecyclerView recyclerView;

    private Listener listener;

    private SearchAdapter searchAdapter;
    private TextView no_result;
    private RelativeLayout main_progress;

    public GridLayoutManager layoutManager;

    private CreateService createService;

    private SearchView searchView;

    public DefaultObject defaultObject;

    private Snackbar retrySnack;

    /**
     * Handle to the request in flight, kept so that a new query or onDestroyView can unsubscribe
     * it and a late response from it never reaches the views.
     */
    private Subscription subscription;

    public SearchFragment() {
        list = new ArrayList<>();
        // One service instance per fragment, built at construction so it exists before any search
        // can be submitted.
        createService = ServiceGenerator.getClient().create(CreateService.class);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public ArrayList<GalleryList> getList$app_release() {
        return list;
    }

    public void setList$app_release(ArrayList<GalleryList> list) {
        this.list = list;
    }

    public SearchAdapter getSearchAdapter() {
        return searchAdapter;
    }

    public void setSearchAdapter(SearchAdapter searchAdapter) {
        this.searchAdapter = searchAdapter;
    }

    public TextView getNo_result$app_release() {
        return no_result;
    }

    public void setNo_result$app_release(TextView no_result) {
        this.no_result = no_result;
    }

    public GridLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public CreateService getCreateService$app_release() {
        return createService;
    }

    public void setCreateService$app_release(CreateService createService) {
        this.createService = createService;
    }

    public DefaultObject getDefaultObject() {
        return defaultObject;
    }

    public void setDefaultObject(DefaultObject defaultObject) {
        this.defaultObject = defaultObject;
    }

    public Snackbar getRetrySnack() {
        return retrySnack;
    }

    public void setRetrySnack(Snackbar retrySnack) {
        this.retrySnack = retrySnack;
    }

    public void setListener(@NonNull Listener li) {
        listener = li;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the activity, so it is built here rather than in the constructor; onCreate runs
        // before onCreateView, so it exists before any query can be submitted.
        defaultObject = new DefaultObject(getActivity());

        // Without this flag onCreateOptionsMenu below would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu must already hold search, rate and feedback items; findItem returns null for a
        // missing id and the call would throw.
        menu.findItem(R.id.search).setVisible(false);
        menu.findItem(R.id.rate).setVisible(false);
        menu.findItem(R.id.feedback).setVisible(false);
    }

    /**
     * Forwards adapter taps to the fragment's Listener together with this fragment; with no
     * Listener set, a tap is dropped.
     */
    private final SearchAdapter.Listener adapterListener =
            new SearchAdapter.Listener() {

                @Override
                public void onItemClick(@NonNull GalleryList obj) {
                    if (listener != null) {
                        listener.ItemClick(obj, SearchFragment.this);
                    }
                }
            };

    public SearchAdapter.Listener getAdapterListener() {
        return adapterListener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search, container, false);
        no_result = (TextView) view.findViewById(R.id.no_result);
        main_progress = (RelativeLayout) view.findViewById(R.id.main_progress);
        searchView = (SearchView) view.findViewById(R.id.search_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.listview);

        // Two spans per row, so ordinary cells sit two across.
        layoutManager = new GridLayoutManager(getActivity(), 2);

        searchAdapter = new SearchAdapter(getActivity(), list, adapterListener);

        // Example: a position whose view type is 1 returns 2 and takes both spans; any other type
        // returns 1 and shares the row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                // View type 1 spans the full row
                return (searchAdapter != null && searchAdapter.getItemViewType(position) == 1) ? 2 : 1;
            }

        });

        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Passing true drops views held for any previous adapter instead of reusing them.
        recyclerView.swapAdapter(searchAdapter, true);

        if (searchView != null) {
            // Opens the search field expanded instead of as an icon.
            searchView.setIconified(false);
        }

        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (searchView != null) {
                        // Dropping focus from the query field stops further editing until the user
                        // taps it again.
                        searchView.clearFocus();
                    }
                    makeServerCall(searchView.getQuery().toString());
                    // Returning false leaves SearchView free to run its own default submit
                    // handling after this search starts.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Typing triggers nothing; a search only runs when the query is submitted.
                    return true;
                }
            });
        }

        return view;
    }

    /**
     * Results come only from this call. Old results are cleared, and a request still pending is
     * cancelled, first so they never mix with the new ones. The views must exist, so call this
     * only after onCreateView. defaultObject is reused, and its type, q and action are overwritten
     * on every call.
     */
    public void makeServerCall(@NonNull final String q) {
        if (subscription != null) {
            subscription.unsubscribe();
        }
        list.clear();
        if (searchAdapter != null) {
            searchAdapter.notifyDataSetChanged();
        }

        // Throws if the views do not exist yet, which is why this must follow onCreateView.
        main_progress.setVisibility(View.VISIBLE);

        defaultObject.setType("celebs");
        defaultObject.setQ(q);
        defaultObject.setAction("search");

        subscription = createService.getSearch(defaultObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<GalleryListResponse>() {

                    // Nothing to do here; onNext and onError already hide the progress view.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        if (main_progress != null) {
                            main_progress.setVisibility(View.GONE);
                        }
                        // Reuses the same query, so the snackbar's RETRY repeats exactly this
                        // search.
                        retry(q);
                    }

                    @Override
                    public void onNext(GalleryListResponse galleryListResponse) {
                        // This local list shadows the field; results reach the adapter only
                        // through updateList.
                        List<GalleryList> list = galleryListResponse.getResult().getList();
                        // A null or empty result shows the no-result text and leaves the grid
                        // empty, since it was cleared before the request.
                        if (list != null && list.size() > 0) {
                            if (no_result != null) {
                                no_result.setVisibility(View.GONE);
                            }

                            updateList(list);
                        } else {
                            if (no_result != null) {
                                no_result.setVisibility(View.VISIBLE);
                            }
                        }

                        if (main_progress != null) {
                            main_progress.setVisibility(View.GONE);
                        }
                    }
                });
    }

    public void updateList(List<GalleryList> updatedList) {
        // Null, empty input, or no adapter yet, makes this a no-op.
        if (updatedList != null && !updatedList.isEmpty() && searchAdapter != null) {
            searchAdapter.addItems(updatedList);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a response that arrives after the view is gone from touching
        // released views.
        if (subscription != null) {
            subscription.unsubscribe();
        }

        if (retrySnack != null) {
            retrySnack.dismiss();
        }
        super.onDestroyView();
    }

    public void retry(@NonNull final String q) {
        if (getActivity() != null) {
            // Anchored to the activity's R.id.parent view and stays up until dismissed or
            // replaced; each failure builds a new snackbar.
            retrySnack = Snackbar.make(getActivity().findViewById(R.id.parent), "Connection error!", Snackbar.LENGTH_INDEFINITE);
            retrySnack.setAction("RETRY", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    makeServerCall(q);
                }
            });
        }
        // If the activity is gone no new snackbar is built, but an earlier one stored in
        // retrySnack is shown again.
        if (retrySnack != null) {
            retrySnack.show();
        }
    }

    public interface Listener {

        void ItemClick(GalleryList item, Fragment fragment);

    }

    public static final class Companion {

        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * The Listener is set before the fragment is returned, so taps are delivered from the
         * first one on.
         */
        public SearchFragment newInstance(@NonNull Listener listener) {
            SearchFragment fragment = new SearchFragment();
            fragment.setListener(listener);
            return fragment;
        }
    }
}
