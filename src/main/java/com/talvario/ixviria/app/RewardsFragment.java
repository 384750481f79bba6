/*
 * Shows the user's reward points balance and a catalogue of reward brands fetched from the app
 * server, lets them pick a brand and a value, and posts a claim for it. One RecyclerView shows two
 * lists in turn: a two-column grid of brand tiles filtered by the selected tab (RewardsAdapter),
 * then a single column of value buttons for one brand (BrandAdapter). Choosing an enabled value
 * opens RewardsDialog, whose Continue button sends the claim. mBalance decides which tiles and
 * values are enabled. onResume is the reset point: it returns to the grid, reloads the balance,
 * and reuses or refetches the brand list. Server paths are registered with PassThroughManager in
 * onActivityCreated, before onResume issues any request.
 */
package com.talvario.ixviria.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.RewardsHelper;
import com.talvario.ixviria.types.v2.ClaimRewardRequest;
import com.talvario.ixviria.types.v2.ClaimRewardResponse;
import com.talvario.ixviria.types.v2.GetRewardsBalanceV2Response;
import com.talvario.ixviria.types.v2.GetRewardsSpecV2Response;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppAnalyticsScreenDefault;
import com.google.android.material.tabs.TabLayout;

import com.bumptech.glide.Glide;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RewardsFragment extends DwFragment  {

    public static final String TAG = "RewardsFragment";
    /**
     * Minimum used for a variable-value brand whose first item's minValue exceeds
     * MIN_REWARD_VALUE; it equals the first step VARIABLE_REWARD_VALUE_INCREMENT, which is then
     * the lowest value BrandAdapter offers.
     */
    private static final float ALT_MIN_REWARD_VALUE = 5;
    /**
     * Tab positions; they also index RewardsAdapter.mBrands and must match the order in which
     * onActivityCreated adds the tabs.
     */
    public static final int GIFT_CARD_INDEX = 0;
    public static final int DONATION_INDEX = 1;
    public static final int CASH_EQUIVALENT_INDEX = 2;
    public static final int TAB_COUNT = 3;
    /**
     * Which list mListView shows, the brand grid or one brand's values; onBackPressed consumes
     * back only in STATE_SELECT_VALUE.
     */
    public static final int STATE_LIST_REWARDS = 0;
    public static final int STATE_SELECT_VALUE = 1;
    public static final int STATE_CONFIRM_REWARD = 2;
    private static final float MIN_REWARD_VALUE = 2.5F; // the actual min variable reward
    private static final float MAX_VARIABLE_REWARD_VALUE = 50; // the actual max variable reward
    private static final float VARIABLE_REWARD_VALUE_INCREMENT = 5; // the increment between variable rewards
    private static final float GOLDEN_RATIO = 1.618F;
    private static final String VALUE_TYPE_FIXED = "FIXED_VALUE";
    private static final String VALUE_TYPE_VARIABLE = "VARIABLE_VALUE";
    /**
     * Brand catalogue from the last successful fetch. It is kept while resumed, so returning from
     * the value list redraws without a request, and cleared in onPause so the next resume fetches
     * again.
     */
    private GetRewardsSpecV2Response mCachedResponse;

    /**
     * Read by RewardsAdapter on every count and bind, so changing it and then notifying the
     * adapter switches the grid's contents.
     */
    public int mSelectedTab = GIFT_CARD_INDEX;

    /**
     * Static, so every instance and the static setImageViewDimensions share the last computed
     * width; onActivityCreated overwrites it with half the screen width, capped at
     * MAX_IMAGE_WIDTH.
     */
    private static int mImageWidthDp = 200; // dp. min # of columns = 2.  will modify later.
    public final int MAX_IMAGE_WIDTH = 300;

    /**
     * Screen density from onActivityCreated, used to turn dp widths into pixels.
     */
    private static float mDpScale;
    /**
     * Static cache of the chosen image URL per brandKey, filled lazily by getImageUrl and never
     * cleared, so entries persist for as long as the class is loaded.
     */
    private static Map<String, String> brandKey2imageUrl = new HashMap<>();

    public RewardsAdapter mAdapter;
    public TextView mBalanceView;
    public TextView mSelectedBrandTitle;
    public TextView mSelectedBrandType;
    public ImageView mSelectedBrandImage;
    public TextView mGeneralTerms;
    public TabLayout mTabLayout;

    public RecyclerView mListView;
    public int mState = STATE_LIST_REWARDS;
    /**
     * Last known balance; it starts at 0, so no tile with a positive minimum is enabled until
     * displayBalance or a claim response sets it.
     */
    private float mBalance = 0f;
    /**
     * Value dialog currently shown, kept so onResume can dismiss it.
     */
    public AppCompatDialogFragment mSelectedValueDialog;
    public BrandAdapter mBrandAdapter;

    public static RewardsFragment newInstance() {
        RewardsFragment result = new RewardsFragment();
        return result;
    }

    /**
     * Shows the shared app-server error dialog; RewardsDialog also calls it when a claim fails.
     */
    private void showGenericFailure() {
        mActivity.showDialog(0, R.string.appserver_error_code_8, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the layout, title and analytics fields inherited from DwFragment.
        mLayoutResId = R.layout.fragment_rewards;
        mTitleResId = R.string.menu_rewards;
        mAnalyticsTitle = getString(R.string.analytics_rewards);
        mScreen = AppAnalyticsScreenDefault.REWARDS;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mListView = (RecyclerView) mFragmentView.findViewById(R.id.rewards_list);
        mBalanceView = (TextView) mFragmentView.findViewById(R.id.rewards_point_balance);
        // Starts with an empty adapter so mAdapter is not null if the tab listener or the balance
        // callback notifies it before the catalogue arrives; displayRewards later replaces it.
        mAdapter = new RewardsAdapter(mActivity, new ArrayList<GetRewardsSpecV2Response.Brand>());

        mSelectedBrandTitle = (TextView) mFragmentView.findViewById(R.id.rewards_selected_title);
        mSelectedBrandImage = (ImageView) mFragmentView.findViewById(R.id.rewards_selected_image);
        mSelectedBrandType = (TextView) mFragmentView.findViewById(R.id.rewards_selected_type);
        mGeneralTerms = (TextView) mFragmentView.findViewById(R.id.rewards_general_terms);

        // Example: a 411 dp wide screen gives 205 dp per tile, while a 720 dp tablet gives 360,
        // which is capped to 300.
        mImageWidthDp = getResources().getConfiguration().screenWidthDp / 2; // 2 columns
        if (mImageWidthDp > MAX_IMAGE_WIDTH) {
            mImageWidthDp = MAX_IMAGE_WIDTH;
        }
        mDpScale = getResources().getDisplayMetrics().density;

        mTabLayout = (TabLayout) mFragmentView.findViewById(R.id.rewards_tabs);

        // Tabs are added in GIFT_CARD_INDEX, DONATION_INDEX, CASH_EQUIVALENT_INDEX order, so each
        // tab's position equals its index constant.
        TabLayout.Tab tab = mTabLayout.newTab();
        tab.setText(R.string.rewards_tab_gift_card);
        mTabLayout.addTab(tab);
        tab = mTabLayout.newTab();
        tab.setText(R.string.rewards_tab_donations);
        mTabLayout.addTab(tab);
        tab = mTabLayout.newTab();
        tab.setText(R.string.rewards_tab_cash_equivalent);
        mTabLayout.addTab(tab);

        TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The listener reads the mAdapter field at call time, so it notifies whichever
                // adapter displayRewards last installed.
                mSelectedTab = tab.getPosition();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };
        // register the listener only once
        mTabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Each server path is tied to its response class, and later requests name only the class,
        // so these must be registered before onResume starts fetching.
        PassThroughManager.get().registerEndpoint(new PassThroughManager.EndpointConfiguration("/mobile/v3/get_rewards_balance_v2", GetRewardsBalanceV2Response.class));
        PassThroughManager.get().registerEndpoint(new PassThroughManager.EndpointConfiguration("/mobile/v3/get_rewards_spec_v2", GetRewardsSpecV2Response.class));
        PassThroughManager.get().registerEndpoint(new PassThroughManager.EndpointConfiguration("/mobile/v3/claim_reward_v2", ClaimRewardResponse.class));
    }

    /**
     * Requests the balance; on arrival it stores it, shows it and rebinds the tiles. Failures are
     * only logged, leaving the previous balance and text in place.
     */
    private void displayBalance() {
        PassThroughManager.get().requestAppServerData(GetRewardsBalanceV2Response.class, new Observer<GetRewardsBalanceV2Response>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(GetRewardsBalanceV2Response response) {
                CLog.v(TAG, "response=" + response);
                // Stored before the context check so the value is kept even when the fragment has
                // been detached.
                mBalance = response.balance;
                if (getContext() == null) {
                    return;
                }
                mBalanceView.setText(getFormattedCurrency(response.balance, getContext()));
                // Tiles bound before the balance arrived were gated on the old balance.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable error) {
                CLog.i(TAG, "get_rewards_balance_v2 failed " + error.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Confirmation dialog for one brand and value; it reads and writes the owning fragment's
     * balance and views and calls back into the fragment after a claim.
     */
    public static class RewardsDialog extends AppCompatDialogFragment {
        public final static String TAG = "RewardsDialog";

        private ValueToken mValueToken;
        private GetRewardsSpecV2Response.Brand mBrand;
        private RewardsFragment mFragment;
        /**
         * Set on the first Continue click and cleared when the claim returns, so repeated taps
         * send a single request.
         */
        private boolean mIsClaiming = false;

        public static RewardsDialog newInstance(RewardsFragment fragment, ValueToken valueToken, GetRewardsSpecV2Response.Brand brand) {
            RewardsDialog result = new RewardsDialog();
            result.mValueToken = valueToken;
            result.mBrand = brand;
            result.mFragment = fragment;
            return result;
        }

        /**
         * A dialog that the system re-creates (rotation, process restore) has none of the fields
         * newInstance sets, so it closes instead of being shown again.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (mFragment == null) {
                setShowsDialog(false);
                dismissAllowingStateLoss();
            }
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Resources resources = getContext().getResources();

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // The content views are looked up in onShow, because the dialog builds its view
            // hierarchy only once it is shown.
            builder.setView(inflater.inflate(R.layout.rewards_dialog_confirm, null));

            TextView textView = new TextView(getActivity());
            textView.setText(mBrand.brandName + " " + getString(getSelectedTabResId(mFragment.mSelectedTab)));
            textView.setPadding(20, 20, 20, 20);
            textView.setGravity(Gravity.LEFT);
            textView.setTextColor(Color.WHITE);
            textView.setBackgroundColor(resources.getColor(R.color.tool_bar));
            textView.setTextSize(20);

            // custom title view
            builder.setCustomTitle(textView);

            // Passing a null listener here and attaching the real one in onShow stops AlertDialog
            // from dismissing itself on Continue, so the dialog and its progress bar stay up while
            // the claim runs.
            builder.setPositiveButton(R.string.Continue, null);
            // Cancel's empty listener keeps the default behaviour: the dialog closes and nothing
            // is claimed.
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            final AlertDialog dialog = builder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {

                    final ProgressBar loading = dialog.findViewById(R.id.rewards_loading);
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!mIsClaiming) {
                                mIsClaiming = true;
                                loading.setVisibility(View.VISIBLE);
                                claim(dialog, loading);
                            }
                            // else, ignore the second click
                        }
                    });

                    Drawable d = new ColorDrawable(Color.WHITE);
                    dialog.getWindow().setBackgroundDrawable(d);
                    ImageView imageView = (ImageView) dialog.findViewById(R.id.rewards_selected_image);
                    // Gives the image the same size as a grid tile.
                    setImageViewDimensions(imageView);
                    Glide.with(requireContext()).load(getImageUrl(mBrand)).into(imageView);

                    TextView valueSelectedTextView = (TextView) dialog.findViewById(R.id.rewards_selected_value_selected);
                    valueSelectedTextView.setText(Html.fromHtml(String.format(Locale.US, getString(R.string.rewards_selected_value),
                            getFormattedCurrency(mValueToken.value, getContext())
                    )));

                    TextView balanceTextView = dialog.findViewById(R.id.rewards_selected_new_balance);
                    // Shows the balance after the claim, computed locally: a balance of 30 less a
                    // value of 25 shows 5. The server's figure replaces it only after a successful
                    // claim.
                    balanceTextView.setText(Html.fromHtml(String.format(Locale.US, getString(R.string.rewards_selected_new_balance),
                            getFormattedCurrency(mFragment.mBalance - mValueToken.value, getContext())
                    )));

                    TextView infoTextView = (TextView) dialog.findViewById(R.id.rewards_selected_info);
                    // description and disclaimer must be non-null, since getNoHtmlParagraphs calls
                    // replace on them; LinkMovementMethod makes their links tappable.
                    infoTextView.setText(Html.fromHtml(getNoHtmlParagraphs(mBrand.description)));
                    infoTextView.setMovementMethod(LinkMovementMethod.getInstance());

                    TextView restrictionsTextView = (TextView) dialog.findViewById(R.id.rewards_selected_restrictions);
                    restrictionsTextView.setText(Html.fromHtml(getNoHtmlParagraphs(mBrand.disclaimer)));
                    restrictionsTextView.setMovementMethod(LinkMovementMethod.getInstance());
                }
            });
            return dialog;
        }

        /**
         * Posts the token, the value and the balance the client holds. Both outcomes hide the
         * progress bar, close the dialog and clear mIsClaiming.
         */
        private void claim(final AlertDialog dialog, final ProgressBar loading) {
            // Reads the first item; brands reach this point only through the grid, which drops
            // brands with no items.
            CLog.i(TAG, "claim rewardName=" + mBrand.items.get(0).rewardName + " value=" + mValueToken.value + " balance=" + mFragment.mBalance);
            PassThroughManager.get().postAppServerData(ClaimRewardResponse.class, new ClaimRewardRequest(mValueToken.token, mValueToken.value, mFragment.mBalance), null, null, new Observer<ClaimRewardResponse>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(ClaimRewardResponse response) {
                    mIsClaiming = false;
                    loading.setVisibility(View.GONE);
                    dialog.dismiss();
                    mFragment.mActivity.showDialog(R.string.rewards_confirm_success_title, R.string.rewards_confirm_success_body, true);
                    CLog.i(TAG, "claim succeeded balance=" + response.balance);
                    // The server's new balance replaces the local one. Calling the fragment's
                    // onResume then resets to the grid, refetches the balance and re-evaluates
                    // which tiles are enabled.
                    mFragment.mBalance = response.balance;
                    mFragment.mBalanceView.setText(getFormattedCurrency(response.balance, getContext()));
                    mFragment.onResume();
                }

                @Override
                public void onError(Throwable error) {
                    mIsClaiming = false;
                    loading.setVisibility(View.GONE);
                    dialog.dismiss();
                    CLog.e(TAG, "claim reward failed " + error.getMessage());
                    mFragment.showGenericFailure();
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    @Override
    public void onResume() {
        // Resets to the brand grid: it closes any value dialog, hides the brand header, reloads
        // the balance and redraws the catalogue from the cache or the server. onBackPressed and a
        // successful claim also call it directly.
        super.onResume();

        if (mSelectedValueDialog != null) {
            mSelectedValueDialog.dismiss();
            mSelectedValueDialog = null;
        }

        // Null hides the brand header and shows the general terms.
        showBrandHeader(null);
        displayBalance();
        fetchRewards();
        mState = STATE_LIST_REWARDS;
        mTabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the cache means each return to the screen shows a freshly fetched catalogue.
        mCachedResponse = null;
    }

    @Override
    public boolean onBackPressed() {
        // In the value list, back returns to the grid through onResume and is consumed; otherwise
        // false leaves it to the caller.
        if (mState == STATE_SELECT_VALUE) {
            onResume();
            return true;
        }
        return false;
    }

    private void displayRewards(GetRewardsSpecV2Response response) {
        // A new adapter regroups the brands by tab each time, and the grid layout manager replaces
        // the linear one used by BrandAdapter.
        mAdapter = new RewardsAdapter(mActivity, response.brands);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2 /* columns */);
        mListView.setLayoutManager(gridLayoutManager);
        mListView.setAdapter(mAdapter);
    }

    private void fetchRewards() {

        // Uses the cached catalogue when present. Otherwise it requests the catalogue, caches it
        // on success, and on failure shows a toast and leaves the list as it was.
        if (mCachedResponse != null) {
            displayRewards(mCachedResponse);
            return;
        }

        PassThroughManager.get().requestAppServerData(GetRewardsSpecV2Response.class, new Observer<GetRewardsSpecV2Response>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(GetRewardsSpecV2Response response) {
                CLog.v(TAG, "response=" + response);
                mCachedResponse = response;
                displayRewards(response);
            }

            @Override
            public void onError(Throwable error) {
                mActivity.toast("RewardsFragment", "There was an error showing your rewards.  Please try again later", Toast.LENGTH_LONG);
                CLog.i(TAG, "get_rewards_spec_v2 failed " + error.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private static String getFormattedCurrency(float currency, Context context) {
        // Fills the rewards_value_format resource with the reward units from RewardsHelper and the
        // amount, formatting with the US locale so digits and separators don't vary by device.
        return String.format(Locale.US, context.getResources().getString(R.string.rewards_value_format),
                RewardsHelper.settings().rewardUnits, currency
        );
    }

    private static String getImageUrl(GetRewardsSpecV2Response.Brand brand) {

        // Picks one image URL per brand and caches it by brandKey. The first entry seen is taken,
        // then any entry whose key starts with "1200" overrides it, and the last such entry in the
        // map's iteration order wins. An empty imageUrls map caches null.
        if (!brandKey2imageUrl.containsKey(brand.brandKey)) {

            String url = null;

            for (Map.Entry<String, String> entry : brand.imageUrls.entrySet()) {
                if (url == null || entry.getKey().startsWith("1200")) {
                    url = entry.getValue();
                }
            }
            brandKey2imageUrl.put(brand.brandKey, url);
        }

        return brandKey2imageUrl.get(brand.brandKey);
    }

    private static int getSelectedTabResId(int selectedTab) {
        // Any index other than gift card or donation, including out-of-range ones, maps to the
        // cash-equivalent label.
        switch (selectedTab) {
            case GIFT_CARD_INDEX:
                return R.string.rewards_tab_gift_card;
            case DONATION_INDEX:
                return R.string.rewards_tab_donations;
            default:
                return R.string.rewards_tab_cash_equivalent;
        }
    }

    private void showBrandHeader(GetRewardsSpecV2Response.Brand brand) {
        // Null shows the catalogue header with only the general terms; a brand shows its name, the
        // current tab label and its image in place of the terms.
        if (brand == null) {
            mSelectedBrandTitle.setVisibility(View.INVISIBLE);
            mSelectedBrandImage.setVisibility(View.INVISIBLE);
            mSelectedBrandType.setVisibility(View.INVISIBLE);
            mGeneralTerms.setVisibility(View.VISIBLE);
        } else {
            mSelectedBrandTitle.setText(brand.brandName);
            mSelectedBrandType.setText(getString(getSelectedTabResId(mSelectedTab)));
            mSelectedBrandTitle.setVisibility(View.VISIBLE);
            mSelectedBrandImage.setVisibility(View.VISIBLE);
            mSelectedBrandType.setVisibility(View.VISIBLE);
            mGeneralTerms.setVisibility(View.GONE);
            Glide.with(getContext()).load(getImageUrl(brand)).into(mSelectedBrandImage);
        }
    }

    private static void setImageViewDimensions(View imageItemView) {
        // Width is mImageWidthDp times density in pixels and height is width divided by the golden
        // ratio, both truncated. Example: 205 dp at density 2.625 gives 538 pixels wide, and 538 /
        // 1.618 ≈ 332.5 gives 332 high. The view must already have layout params.
        imageItemView.getLayoutParams().width = (int) (mImageWidthDp * mDpScale);
        imageItemView.getLayoutParams().height = (int) (imageItemView.getLayoutParams().width / GOLDEN_RATIO);
    }

    private static String getNoHtmlParagraphs(String html) {
        // Strips only the exact tags <P>, </P>, <p> and </p>, so Html.fromHtml adds no paragraph
        // spacing for them; tags with attributes stay.
        html = html.replace("<P>", "");
        html = html.replace("</P>", "");
        html = html.replace("<p>", "");
        html = html.replace("</p>", "");
        return html;
    }

    /**
     * Splits the catalogue into one list per tab and serves the list for mSelectedTab.
     */
    public class RewardsAdapter extends RecyclerView.Adapter<RewardsHolder> {

        /**
         * Indexed by tab constant; the constructor creates all TAB_COUNT lists, so get for
         * positions 0 to 2 always finds a list.
         */
        public final List<List<GetRewardsSpecV2Response.Brand>> mBrands = new ArrayList<>();
        public final Context mContext;

        public RewardsAdapter(Context context, List<GetRewardsSpecV2Response.Brand> brands) {
            mContext = context.getApplicationContext();

            for (int i = 0; i < TAB_COUNT; i++) {
                mBrands.add(new ArrayList<GetRewardsSpecV2Response.Brand>());
            }

            for (GetRewardsSpecV2Response.Brand brand : brands) {

                // A set, so a brand with several items of the same reward type is added to that
                // tab once.
                HashSet<Integer> tabFilter = new HashSet<>();

                // Brands with no items, or with an unrecognised first valueType, are skipped, so
                // later code can read items.get(0) and rely on its valueType.
                if (brand.items == null || brand.items.size() == 0) {
                    CLog.w(TAG, brand.brandName + " contains no items");
                    continue;
                }

                if (brand.items.get(0).valueType == null || (
                        (!VALUE_TYPE_VARIABLE.equalsIgnoreCase(brand.items.get(0).valueType)) &&
                        (!VALUE_TYPE_FIXED.equalsIgnoreCase(brand.items.get(0).valueType))
                )) {
                    CLog.w(TAG, brand.brandName + " contains bad valueType " + brand.items.get(0).valueType);
                    continue;
                }

                // Each item's rewardType adds a tab. A brand with items of several types appears
                // in several tabs, and a brand whose types are all unrecognised appears in none.
                for (GetRewardsSpecV2Response.BrandItem brandItem : brand.items) {

                    if ("cash equivalent".equalsIgnoreCase(brandItem.rewardType)) {
                        tabFilter.add(CASH_EQUIVALENT_INDEX);
                    } else if ("gift card".equalsIgnoreCase(brandItem.rewardType)) {
                        tabFilter.add(GIFT_CARD_INDEX);
                    } else if ("donation".equalsIgnoreCase(brandItem.rewardType)) {
                        tabFilter.add(DONATION_INDEX);
                    }
                }

                for (Integer tabTitle : tabFilter) {
                    mBrands.get(tabTitle).add(brand);
                }
            }
        }

        @NonNull
        @Override
        public RewardsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.reward_item, parent, false);

            // Sizes the whole item view with the tile dimensions.
            setImageViewDimensions(view);

            return new RewardsHolder(mContext, view);
        }

        @Override
        public void onBindViewHolder(RewardsHolder holder, int position) {
            // Position indexes the current tab's list, so switching tabs needs a notify to keep
            // the count and the binds in step.
            holder.bindBrand(mBrands.get(mSelectedTab).get(position));
        }

        @Override
        public int getItemCount() {
            return mBrands.get(mSelectedTab).size();
        }
    }

    public class RewardsHolder extends RecyclerView.ViewHolder {

        private final ImageView mImage;
        private final ImageView mDisabled;
        private final Context mContext;

        public RewardsHolder(Context context, View view) {
            super(view);
            mImage = (ImageView) view.findViewById(R.id.image);
            mDisabled = (ImageView) view.findViewById(R.id.disabled);
            mContext = context.getApplicationContext();
        }

        /**
         * Holders are recycled, so both branches set the overlay visibility and the click listener
         * explicitly.
         */
        public void bindBrand(final GetRewardsSpecV2Response.Brand brand) {
            Glide.with(mContext).load(getImageUrl(brand)).into(mImage);
            // A tile is enabled only when the balance reaches the brand's minimum.
            boolean diff = mBalance >= getMinValue(brand);
            if (diff) {
                mDisabled.setVisibility(View.INVISIBLE);
                mImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (brand.items.size() == 0) {
                            return;
                        }
                        onBrandSelected(brand);
                    }
                });
            } else {
                mDisabled.setVisibility(View.VISIBLE);
                mImage.setOnClickListener(null);
            }
        }
    }

    /**
     * Smallest amount a brand can be claimed for. Variable: a first-item minValue of 10 gives 5
     * and a minValue of 2 gives 2.5, matching the first value BrandAdapter lists. Fixed: the
     * lowest faceValue, so items of 25, 10 and 50 give 10.
     */
    private float getMinValue(final GetRewardsSpecV2Response.Brand brand) {
        float result;
        GetRewardsSpecV2Response.BrandItem firstItem = brand.items.get(0);
        if (VALUE_TYPE_VARIABLE.equalsIgnoreCase(firstItem.valueType)) {
            if (firstItem.minValue > MIN_REWARD_VALUE) {
                result = ALT_MIN_REWARD_VALUE;
            } else {
                result = MIN_REWARD_VALUE;
            }
        } else {
            result = brand.items.get(0).faceValue;
            for (GetRewardsSpecV2Response.BrandItem item : brand.items) {
                if (item.faceValue < result) {
                    result = item.faceValue;
                }
            }
        }
        return result;
    }

    private void onBrandSelected(GetRewardsSpecV2Response.Brand brand) {
        // Switches mListView to one brand's values by setting the state, hiding the tabs,
        // installing a linear layout and a new BrandAdapter, and showing the brand header;
        // onResume reverses each step.
        mState = STATE_SELECT_VALUE;
        mTabLayout.setVisibility(View.GONE);
        mBrandAdapter = new BrandAdapter(brand);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mListView.setLayoutManager(linearLayoutManager);
        mListView.setAdapter(mBrandAdapter);
        showBrandHeader(brand);
    }

    /**
     * One selectable amount with the item token the claim request sends; ordering by value lets
     * fixed values be sorted ascending.
     */
    public class ValueToken implements Comparable<ValueToken> {
        public final float value;
        public final String token;

        public ValueToken(float value, String token) {
            this.value = value;
            this.token = token;
        }

        @Override
        public int compareTo(@NonNull ValueToken valueToken) {
            return Float.compare(this.value, valueToken.value);
        }
    }

    public class BrandAdapter extends RecyclerView.Adapter<ValueHolder> {

        public final GetRewardsSpecV2Response.Brand mBrand;
        public final List<ValueToken> mValues = new ArrayList<>();

        public BrandAdapter(GetRewardsSpecV2Response.Brand brand) {
            mBrand = brand;
            // Variable brands use the first item's utid for every value: 2.5 first if minValue is
            // at most 2.5, then 5, 10 and so on up to 50, giving 11 or 10 entries. Fixed brands
            // get one entry per item, each with its own faceValue and utid.
            GetRewardsSpecV2Response.BrandItem brandItem = brand.items.get(0);

            if (VALUE_TYPE_VARIABLE.equalsIgnoreCase(brandItem.valueType)) {
                if (brandItem.minValue <= MIN_REWARD_VALUE) {
                    mValues.add(new ValueToken(MIN_REWARD_VALUE, brandItem.utid));
                }
                for (float i = VARIABLE_REWARD_VALUE_INCREMENT; i <= MAX_VARIABLE_REWARD_VALUE; i += VARIABLE_REWARD_VALUE_INCREMENT) {
                    mValues.add(new ValueToken(i, brandItem.utid));
                }
            } else {
                // fixed values
                for (GetRewardsSpecV2Response.BrandItem item : brand.items) {
                    mValues.add(new ValueToken(item.faceValue, item.utid));
                    Collections.sort(mValues);  //  we want ascending order
                }
            }
        }

        @NonNull
        @Override
        public ValueHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.reward_value_item, parent, false);
            return new ValueHolder(view);
        }

        @Override
        public void onBindViewHolder(ValueHolder holder, int position) {
            holder.bindValue(mValues.get(position), mBrand);
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }
    }

    private void onValueSelected(final ValueToken valueToken, final GetRewardsSpecV2Response.Brand brand) {
        CLog.i(TAG, "onValueSelected value=" + valueToken.value + " brand=" + brand.brandName);
        // Kept in mSelectedValueDialog so onResume can dismiss it; the fragment passes itself so
        // the dialog can update the balance after a claim.
        mSelectedValueDialog = RewardsDialog.newInstance(this, valueToken, brand);
        mSelectedValueDialog.show(mActivity.getSupportFragmentManager(), RewardsDialog.TAG);
    }

    public class ValueHolder extends RecyclerView.ViewHolder {
        private final TextView mText;
        private final Button mButton;

        public ValueHolder(@NonNull View itemView) {
            super(itemView);
            mButton = (Button) itemView.findViewById(R.id.button);
            mText = (TextView) itemView.findViewById(R.id.text);
        }

        public void bindValue(final ValueToken valueToken, final GetRewardsSpecV2Response.Brand brand) {
            String value;

            // Values above 2.5 show without decimals and values of 2.5 or below show two, so 50
            // becomes the units followed by "50" and 2.5 becomes the units followed by "2.50".
            if (valueToken.value > MIN_REWARD_VALUE) {
                value = String.format(Locale.US, "%s%.0f", RewardsHelper.settings().rewardUnits, valueToken.value);
            } else {
                value = String.format(Locale.US, "%s%.2f", RewardsHelper.settings().rewardUnits, valueToken.value);
            }

            mButton.setText(value);

            // Here the balance may equal the value, as in the check that enables brand tiles.
            if (mBalance >= valueToken.value) {
                mText.setText(String.format(Locale.US, getString(R.string.rewards_reward_item), value));
                mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onValueSelected(valueToken, brand);
                    }
                });
                mButton.setEnabled(true);
                mText.setEnabled(true);
            } else {
                mButton.setEnabled(false);
                mText.setEnabled(false);
                mText.setText(R.string.rewards_insufficient_funds);
            }
        }
    }
}
