/*
 * Shows reward rows in a RecyclerView, fed from the local reward table and refreshed from the
 * network. onViewCreated builds the adapter and the empty-state views, onActivityCreated obtains
 * the reward DAO, and onResume starts the network request plus a subscription to the DAO's getAll
 * stream, whose lists reach updateRewards. updateRewards sorts each non-empty list with
 * StatusDescComparator and inserts header rows before handing it to the adapter; a null or empty
 * list shows an empty state chosen by driver type. The network and DAO subscriptions share one
 * CompositeDisposable, which is cleared on pause and on view destruction and disposed on destroy.
 */
package com.talvario.ixviria.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.RewardsAdapter;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.response.Current;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.nointernet.NoInternetConnectionFragment;
import com.talvario.ixviria.dao.RewardDao;
import app.ui.handlers.ActiveRewardsErrorHandler;
import app.ui.handlers.RewardsResponseHandler;
import app.ui.handlers.StatusDescComparator;
import com.talvario.ixviria.util.ErrorDialog;
import com.talvario.sdk.CLog;

import io.reactivex.Observable;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.List;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link ActiveRewardsFragment#newInstance} factory method
 */
public class ActiveRewardsFragment extends DwFragment implements RewardsAdapter.ActiveRewardListener, NoInternetConnectionFragment.RetryListener {
    public static final String TAG = ActiveRewardsFragment.class.getSimpleName();

    private RewardsAdapter rewardsAdapter;
    private TextView emptyRewardsHeader;
    private ImageView emptyRewardsImage;
    private TextView emptyRewardsMessage;

    /**
     * Cleared rather than disposed on pause and view destruction so onResume can add new
     * subscriptions to it; once onDestroy disposes it, anything added afterwards is disposed at
     * once.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private RewardDao rewardDao;

    public ActiveRewardsFragment() {
        // Required empty public constructor
    }

    /**
     * Expects a non-empty, modifiable list: get(0) fails on an empty one and add throws on an
     * unmodifiable one, and updateRewards guarantees non-empty. Example: sorted statuses [7, 5, 5]
     * become [0, 7, 5, 5] after the top header; the first 5 is then found at index 2 and a
     * status-1 header goes there, giving [0, 7, 1, 5, 5].
     */
    private List<Current> addHeaders(List<Current> rewards) {
        Current header1 = new Current();
        // The status of the top header depends on the status of the first reward
        if (rewards.get(0).statusCd == 7) {
            header1.statusCd = 0;
        } else {
            header1.statusCd = 9;
        }
        // The top header goes in before the search, so the returned index already counts it; its
        // status is 0 or 9, never 5, so it cannot match.
        rewards.add(0, header1);
        int firstUnclaimedPosition = getUnclaimedRewardsFirstPosition(rewards);
        if (firstUnclaimedPosition >= 0) {
            Current header2 = new Current();
            header2.statusCd = 1;
            rewards.add(firstUnclaimedPosition, header2);
        }
        return rewards;
    }

    /**
     * Linear scan returning the index of the first status-5 entry, or -1 when there is none, in
     * which case no second header is added.
     */
    private int getUnclaimedRewardsFirstPosition(List<Current> rewards) {
        for (int i = 0; i < rewards.size(); i++) {
            if (rewards.get(i).statusCd == 5) {
                return i;
            }
        }
        return -1;
    }

    private void initializeRewardsAdapter(View v) {
        DividerItemDecoration divider = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider_rv));

        RecyclerView recyclerView = v.findViewById(R.id.rewards_list);
        recyclerView.addItemDecoration(divider);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        rewardsAdapter = new RewardsAdapter();
        rewardsAdapter.setActiveRewardListener(this);
        recyclerView.setAdapter(rewardsAdapter);
    }


    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment ActiveRewardsFragment.
     */
    public static ActiveRewardsFragment newInstance() {
        return new ActiveRewardsFragment();
    }

    /**
     * Sorts in place, so the caller's own list is reordered and then gains the headers.
     */
    private List<Current> prepareList(List<Current> currents) {
        Collections.sort(currents, StatusDescComparator.instance);
        return addHeaders(currents);
    }

    /**
     * spService is looked up lazily if the field is still null. Two driver types show the default
     * empty texts set in onViewCreated; every other type gets the non-primary texts.
     */
    private void setEmpty() {
        if (spService == null) {
            spService = SPService.getSPService(DwApplication.getApplication());
        }
        if (spService.getDriverType().equals("PRIMARY_DRIVER") || spService.getDriverType().equals("PLANHOLDER_AND_PRIMARY_DRIVER")) {

            emptyRewardsMessage.setVisibility(View.VISIBLE);
            emptyRewardsHeader.setVisibility(View.VISIBLE);
            emptyRewardsImage.setVisibility(View.VISIBLE);
        } else {
            setNonPrimaryDriver();
        }
    }


    public void loadRewards() {
        String token = spService.getToken();
        String userId = spService.getAppUserId();
        String ver = getString(R.string.get_rewards);

        // Without both a token and a user ID no request is made, and the screen keeps whatever the
        // DAO supplies.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId)) {
            // subscribeOn runs the request on the IO scheduler and observeOn delivers results on
            // the main thread, so the handlers may touch views; the same ver string goes to
            // getRewards and to both handlers.
            Disposable disposable = lanteTraApiService
                    .getRewards(new Object(), ver)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe(new RewardsResponseHandler(this, userId, token, ver),
                            new ActiveRewardsErrorHandler(this, userId, token, ver),
                            io.reactivex.internal.functions.Functions.EMPTY_ACTION,
                            io.reactivex.internal.functions.Functions.emptyConsumer());
            // Tracked so that onPause can cancel a request still in flight.
            compositeDisposable.add(disposable);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // rewardDao is taken from the activity's database here, which runs before onResume, the
        // first place it is used.
        rewardDao = mActivity.getAppDatabase().rewardDao();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleResId = R.string.menu_active_rewards;
        mLayoutResId = R.layout.fragment_active_rewards;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        CLog.v(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        // The help item appears only when the active_rewards_help boolean resource is true.
        if (getResources().getBoolean(R.bool.active_rewards_help)) {
            inflater.inflate(R.menu.menu_item_question, menu);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        compositeDisposable.dispose();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        compositeDisposable.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_question) {
            mActivity.showFragment(HowActiveRewardsWorkFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        removeLoadingErrorFragment();
        compositeDisposable.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the adapter the localized context and redraws the rows before any new data
        // arrives.
        rewardsAdapter.context = DwApplication.getApplication().getLocalizedContext();
        rewardsAdapter.notifyDataSetChanged();

        loadRewards();
        // Every list emitted by getAll goes to updateRewards on the main thread, so stored rewards
        // are shown whatever the network call does.
        Disposable disposable = rewardDao
                .getAll()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateRewards);

        compositeDisposable.add(disposable);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initializeRewardsAdapter(view);

        emptyRewardsHeader = view.findViewById(R.id.emptyRewardsHeader);
        emptyRewardsMessage = view.findViewById(R.id.emptyRewardsMessage);
        emptyRewardsImage = view.findViewById(R.id.emptyRewardsImage);

        emptyRewardsHeader.setText(getString(R.string.empty_rewards_header));
        emptyRewardsMessage.setText(getString(R.string.empty_rewards_message_text));
    }

    @Override
    public void openActiveRewardsURL(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void openChooseRewardFragment(int points) {
        // The points value reaches VoucherActivity as the REWARD_NO extra.
        Intent intent = new Intent(mActivity, VoucherActivity.class);
        intent.putExtra(VoucherActivity.REWARD_NO, points);
        startActivity(intent);
    }

    @Override
    public void retry() {
        // Removes the error screen first, then repeats the same request that onResume makes.
        removeLoadingErrorFragment();
        loadRewards();
    }

    public void saveRewardsToDao(List<Current> rewards) {
        // deleteAll runs before insert because map steps execute in order on the IO thread, so the
        // table ends up holding just this list.
        Observable.just(rewardDao)
                .map(RewardDao::deleteAll)
                .map(integer -> rewardDao.insert(rewards))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    public void setNonPrimaryDriver() {
        emptyRewardsMessage.setVisibility(View.VISIBLE);
        emptyRewardsHeader.setVisibility(View.VISIBLE);
        emptyRewardsImage.setVisibility(View.VISIBLE);

        // Overwrites the default texts set in onViewCreated; setEmpty does not set them back.
        emptyRewardsMessage.setText(R.string.rewards_non_primary_body);
        emptyRewardsHeader.setText(R.string.rewards_no_primary_title);

    }

    @Override
    public void showErrorDialog() {
        showErrorDialog(new ErrorDialog(getString(R.string.something_went_wrong), getString(R.string.please_try_again_later)));
    }

    public void updateRewards(List<Current> rewards) {
        // Null or empty lists go to setEmpty; otherwise the empty-state views become INVISIBLE,
        // which keeps their layout space rather than removing it.
        if (rewards != null && rewards.size() > 0) {
            List<Current> preparedList = prepareList(rewards);
            rewardsAdapter.setRewards(preparedList);
            emptyRewardsMessage.setVisibility(View.INVISIBLE);
            emptyRewardsHeader.setVisibility(View.INVISIBLE);
            emptyRewardsImage.setVisibility(View.INVISIBLE);
        } else {
            setEmpty();
        }
    }
}
