/*
 * Shows a rewards screen with a driving-points bar chart, three reward wallet tiers and an
 * optional distance-driven card. onCreate picks the layout, onViewCreated binds the views and
 * fonts and sets default point limits, onActivityCreated wires the buttons and reads the fleet
 * flag, and onResume chooses what to load from the driver type. loadPrimaryDriverData fetches
 * rewards and driving points off the main thread and passes the points, on the main thread, to
 * updateDrivingPoints. That method turns scores into layout weights inside containers whose
 * weightSum is maxPoints, so each bar segment's share of the width is its score over maxPoints.
 */
package app.ixviria.screens

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.talvario.ixviria.R
import com.talvario.ixviria.adapters.RedeemableRewardsAdapter
import com.talvario.ixviria.adapters.WalletsHorizontalAdapter
import com.talvario.ixviria.api.LanteTraApi
import com.talvario.ixviria.api.model.AchievableReward
import com.talvario.ixviria.api.model.ClaimedVoucher
import com.talvario.ixviria.api.model.DrivingPointsInfo
import com.talvario.ixviria.app.DwFragment
import com.talvario.ixviria.ui.WalletSuccessFragment
import com.talvario.ixviria.util.CommonUtils
import com.talvario.ixviria.util.FontUtils
import com.talvario.ixviria.util.PreferencesHelper
import com.talvario.sdk.PassThruRequester
import com.talvario.sdk.types.Delay
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import kotlin.math.roundToInt

class RewardsFragment : DwFragment(), RedeemableRewardsAdapter.OpenRedeemableReward {
    lateinit var drivingScoreValue: TextView
    lateinit var drivingPointsLine: View
    lateinit var boosterPointsLine: View
    lateinit var otherPointsLine: View
    lateinit var valuesContainer: LinearLayout
    lateinit var lineContainer: LinearLayout
    lateinit var distanceDrivenContainer: LinearLayout
    lateinit var distanceDrivenValue: TextView
    lateinit var distanceDrivenMessage: TextView
    lateinit var distanceDrivenGoalValue: TextView
    lateinit var distanceDrivenGoalIcon: ImageView
    lateinit var maxValue: TextView
    lateinit var minValue: TextView
    /**
     * Upper and middle limits of the chart. They start from resources in onViewCreated, and
     * updateDrivingPoints replaces maxPoints with the summary's maxScore for fleet users.
     */
    var maxPoints = 0
    var midPoints = 0
    /**
     * Backgrounds captured from the layout, so updateDrivingPoints can restore them after swapping
     * in the max or all-other drawables.
     */
    private var defaultBoosterBackground: Drawable? = null
    private var defaultOtherBackground: Drawable? = null
    lateinit var rewardsAdapter: RedeemableRewardsAdapter
    lateinit var walletsAdapter: WalletsHorizontalAdapter
    lateinit var sansTypeface: Typeface
    lateinit var sansBoldTypeface: Typeface
    /**
     * Stays false until onActivityCreated reads the configuration, so every branch on it depends
     * on that call having run first.
     */
    var fleetUser = false
    /**
     * Collects subscriptions so onDestroyView can dispose them with clear(), which leaves the
     * container usable if the view is created again.
     */
    val disposables = CompositeDisposable()
    val dateFormat = SimpleDateFormat("dd/MM/yyyy")

    /**
     * Redraws the chart from the fetched info. Fleet users need the account summary: when it is
     * missing, the method asks for it with no delay, hands this fragment and info to
     * UserSummaryCallback, and returns without drawing anything.
     */
    fun updateDrivingPoints(info: DrivingPointsInfo) {
        if (fleetUser) {
            if (mModel.accountManager.userSummary == null) {
                mModel.accountManager.pullUserSummary(com.talvario.sdk.types.Delay.NONE, UserSummaryCallback(this, info))
                return
            }
        }
        maxPoints = if (fleetUser)
            mModel.accountManager.userSummary.maxScore
        else
            mActivity.resources.getInteger(R.integer.max_driving_points)
        midPoints = mActivity.resources.getInteger(R.integer.mid_driving_points)

        lineContainer.weightSum = maxPoints.toFloat()
        valuesContainer.weightSum = maxPoints.toFloat()
        maxValue.text = CommonUtils.replaceArabicDigits(mActivity.getString(R.string.number, maxPoints))

        // Weight used for empty segments: a zero weight gives a segment no width inside the
        // weighted containers.
        val chartMinWidth = 0.0f

        val summary = mModel.accountManager.userSummary

        val newUserScore: Float
        // For fleet users this is the summary score, with a negative score clamped to 0. Otherwise
        // it is 0.
        val oldUserScore: Float = when {
            fleetUser -> {
                if (summary.score >= 0) {
                    summary.score.toFloat()
                } else {
                    chartMinWidth
                }
            }
            else -> {
                chartMinWidth
            }
        }
        val boosterScore: Float
        // Distance comes from the summary's trip metrics for fleet users, or 0.0 when any link is
        // null, and from info for everyone else.
        val userScoreKm: Double = when {
            fleetUser -> summary.tripMetrics?.userScoreKm?.toDouble() ?: 0.0
            else -> info.user_score_km
        }
        // Fleet users get a single booster segment equal to their summary score, with an empty
        // driving segment. For others, info.score is the booster segment and info.max_score the
        // driving segment, and score is their sum. Example: score 40 and max_score 20 give score
        // 60, weights 20 and 40, and an other segment of maxPoints minus 60.
        val score: Int = when {
            fleetUser -> {
                newUserScore = chartMinWidth
                boosterScore = oldUserScore
                boosterScore.toInt()
            }
            else -> {
                val scorew = info.score.toDouble() + info.max_score.toDouble()
                boosterScore = info.score.toFloat()
                newUserScore = info.max_score.toFloat()
                scorew.toInt()
            }
        }

        // Fleet users earn one wallet tier by score. All three tiers are reset first so that
        // exactly one stays enabled. Example: 75 enables the middle tier, and a negative score,
        // clamped to 0, enables the lowest.
        if (fleetUser) {
            val rounded = oldUserScore.toInt()
            val minWallet = requireView().findViewById<TextView>(R.id.min_wallet)
            val midWallet = requireView().findViewById<TextView>(R.id.mid_wallet)
            val maxWallet = requireView().findViewById<TextView>(R.id.max_wallet)
            val minWalletRange = requireView().findViewById<TextView>(R.id.min_wallet_range)
            val midWalletRange = requireView().findViewById<TextView>(R.id.mid_wallet_range)
            val maxWalletRange = requireView().findViewById<TextView>(R.id.max_wallet_range)
            styleInactiveWallet(minWallet, minWalletRange)
            styleInactiveWallet(midWallet, midWalletRange)
            styleInactiveWallet(maxWallet, maxWalletRange)
            if (rounded in 0..69) {
                minWallet.isEnabled = true
                minWalletRange.setTypeface(sansBoldTypeface, Typeface.BOLD)
            } else if (rounded in 70..89) {
                midWallet.isEnabled = true
                midWalletRange.setTypeface(sansBoldTypeface, Typeface.BOLD)
            } else {
                maxWallet.isEnabled = true
                maxWalletRange.setTypeface(sansBoldTypeface, Typeface.BOLD)
            }
        }

        val preferencesHelper = PreferencesHelper()
        preferencesHelper.putScore(boosterScore.toDouble())
        preferencesHelper.putUserScoreKm(userScoreKm)
        // The max score is taken from info in both branches, not from the fleet summary.
        preferencesHelper.putMaxScore(info.max_score.toInt())

        drivingScoreValue.text = mActivity.getString(R.string.out_of, score, maxPoints)
        drivingPointsLine.layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                newUserScore
        )
        // A score at or above the limit swaps the booster segment to the end-of-bar drawable.
        // Otherwise the background captured in onViewCreated is restored, so a later lower score
        // does not keep the max look.
        if (score >= maxPoints) {
            boosterPointsLine.setBackgroundResource(R.drawable.end_points_max_background)
        } else {
            boosterPointsLine.background = defaultBoosterBackground
        }
        // This holds only when score is 0, when the other segment fills the whole bar and takes
        // the all-other drawable.
        if (maxPoints - score == maxPoints) {
            otherPointsLine.setBackgroundResource(R.drawable.other_points_all_background)
        } else {
            otherPointsLine.background = defaultOtherBackground
        }
        boosterPointsLine.layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                boosterScore
        )
        // The remainder of the bar. It turns negative if score exceeds maxPoints, and the check
        // above already styles that case as full.
        otherPointsLine.layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                (maxPoints - score).toFloat()
        )
        // Places the min and max labels by splitting the values row at midPoints. Example: with
        // mid 70 and max 100 the labels get weights 70 and 30.
        minValue.layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                midPoints.toFloat()
        )
        maxValue.layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                (maxPoints - midPoints).toFloat()
        )
    }

    /**
     * Greys out one wallet tier: disabled, subheading colour and regular font. bindWallet and the
     * fleet branch above enable tiers again.
     */
    fun styleInactiveWallet(wallet: TextView, walletRange: TextView) {
        wallet.isEnabled = false
        walletRange.setTextColor(resources.getColor(R.color.subheading))
        walletRange.setTypeface(sansTypeface, Typeface.NORMAL)
    }

    /**
     * Click targets are wired here, after the view exists. fleetUser is set here too, before
     * onResume can call updateDrivingPoints.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mFragmentView.findViewById<View>(R.id.view_rewards_history).setOnClickListener(
                ClickHandler(ClickHandler.HISTORY, this)
        )
        mFragmentView.findViewById<View>(R.id.wallet_button).setOnClickListener(
                ClickHandler(ClickHandler.WALLET, this)
        )
        fleetUser = mModel.configuration.isFleetUser
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The base class is expected to inflate this layout and title, so both must be set before
        // the view is created.
        mLayoutResId = R.layout.fragment_rewards_taw
        mTitleResId = R.string.rewards
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposables.clear()
    }

    override fun onResume() {
        super.onResume()
        // Primary and fleet drivers load the full chart. Additional drivers and plan holders query
        // the dashboard only when the resource flag allows it, and otherwise see the empty state.
        // Any other driver type changes nothing.
        when (spService.driverType) {
            "PLANHOLDER_AND_PRIMARY_DRIVER",
            "PRIMARY_DRIVER",
            "FLEET_DRIVER" -> loadPrimaryDriverData()
            "ADDITIONAL_DRIVER",
            "PLANHOLDER" -> {
                if (resources.getBoolean(R.bool.useRewardsAvailableInd)) {
                    LanteTraApi.getInstance().getLanteTraApiService()
                            .getDashboardMain()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe(DashboardObserver(this))
                } else {
                    showEmptyState()
                }
            }
            else -> {
            }
        }

        // The distance card needs the fleet flag from the configuration and a resource switch, and
        // is hidden otherwise.
        if (mModel.configuration.isFleetUser && resources.getBoolean(R.bool.showDistanceDrivenRewardCard)) {
            distanceDrivenContainer.visibility = View.VISIBLE

            val km = mModel.accountManager.userSummary?.tripMetrics?.userScoreKm?.toDouble() ?: 0.0
            if (mActivity.isMilesPreferred) {
                // Converts to miles and rounds. Example: 50 km becomes 31.07 and shows as 31. Only
                // the miles branch sets the message text, so the km branch keeps whatever the
                // layout holds.
                val miles = (km.toDouble() * 0.62137)
                val param = getString(R.string.distance_driven_value_in_miles)
                distanceDrivenValue.text = CommonUtils.replaceArabicDigits(String.format(param, miles.roundToInt()))
                distanceDrivenMessage.setText(R.string.distance_driven_message_in_miles)
            } else {
                val param = getString(R.string.distance_driven_value_in_km)
                distanceDrivenValue.text = CommonUtils.replaceArabicDigits(String.format(param, km.toDouble().roundToInt()))
            }

            // The goal is tested in kilometres whatever unit is shown. Example: 100 km shows as 62
            // miles and counts as achieved.
            if (km >= 100) {
                distanceDrivenGoalValue.setText(R.string.distance_driven_goal_is_achieved)
                distanceDrivenGoalIcon.setImageResource(R.drawable.ic_driven_section_achieved_goal)
            } else {
                distanceDrivenGoalValue.setText(R.string.distance_driven_goal_is_not_achieved)
                distanceDrivenGoalIcon.setImageResource(R.drawable.ic_driven_section_not_achieved_goal)
            }
        } else {
            distanceDrivenContainer.visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val drivingScoreTitle = view.findViewById<TextView>(R.id.driving_score_title)
        drivingScoreValue = view.findViewById(R.id.driving_score_value)
        minValue = view.findViewById(R.id.min_value)
        maxValue = view.findViewById(R.id.max_value)
        drivingPointsLine = view.findViewById(R.id.driving_point_sum)
        boosterPointsLine = view.findViewById(R.id.booster_point_sum)
        otherPointsLine = view.findViewById(R.id.other_sum)
        // Read before updateDrivingPoints ever replaces them, so these hold the layout's own
        // backgrounds.
        defaultBoosterBackground = boosterPointsLine.background
        defaultOtherBackground = otherPointsLine.background
        lineContainer = view.findViewById(R.id.line_container)
        valuesContainer = view.findViewById(R.id.values_layout)
        distanceDrivenContainer = view.findViewById(R.id.distance_driven_view)
        distanceDrivenMessage = view.findViewById(R.id.distance_driven_message)
        distanceDrivenValue = view.findViewById(R.id.distance_driven_value)
        distanceDrivenGoalValue = view.findViewById(R.id.distance_driven_goal)
        distanceDrivenGoalIcon = view.findViewById(R.id.icon_distance_driven_goal)

        sansTypeface = FontUtils.getSansTypeface(requireContext())
        sansBoldTypeface = FontUtils.getSansBoldTypeface(requireContext())
        drivingScoreValue.typeface = sansBoldTypeface
        distanceDrivenValue.typeface = sansBoldTypeface
        drivingScoreTitle.typeface = sansTypeface
        minValue.typeface = sansTypeface
        maxValue.typeface = sansTypeface
        // These are the resource defaults used before data arrives. updateDrivingPoints overrides
        // maxPoints for fleet users, and the maxValue label with it.
        maxPoints = requireContext().resources.getInteger(R.integer.max_driving_points)
        midPoints = requireContext().resources.getInteger(R.integer.mid_driving_points)
        maxValue.text = CommonUtils.replaceArabicDigits(requireContext().getString(R.string.number, maxPoints))
    }

    override fun openRedeemableReward(redeemableReward: ClaimedVoucher) {
        // Opens the wallet success screen for the chosen voucher. The adapter calls this through
        // the OpenRedeemableReward interface.
        mActivity.showFragment("WalletSuccessFragment", WalletSuccessFragment.newInstance(redeemableReward))
    }

    /**
     * Swaps the primary-driver content for the empty layout. loadPrimaryDriverData does the
     * reverse.
     */
    fun showEmptyState() {
        val emptyLayout = mFragmentView.findViewById<View>(R.id.empty_layout)
        emptyLayout.visibility = View.VISIBLE
        val primaryDriverLayout = mFragmentView.findViewById<View>(R.id.primary_driver_layout)
        primaryDriverLayout.visibility = View.GONE
    }

    /**
     * Fills one wallet tier from a reward. Example: min 70, max 89 and value 5 show "70-89" and
     * "+5". The tier's enabled state follows reward.achieved, and enabled tiers get heading colour
     * and bold type.
     */
    fun bindWallet(walletId: Int, rangeId: Int, reward: AchievableReward) {
        val walletView = mFragmentView.findViewById<TextView>(walletId)
        val walletRangeView = mFragmentView.findViewById<TextView>(rangeId)
        walletRangeView.text = reward.min.toString() + "-" + reward.max.toString()
        walletView.text = "+" + reward.rewardValue
        walletView.isEnabled = reward.achieved
        if (walletView.isEnabled) {
            walletRangeView.setTextColor(resources.getColor(R.color.headings))
            walletRangeView.setTypeface(sansBoldTypeface, Typeface.BOLD)
        } else {
            walletRangeView.setTextColor(resources.getColor(R.color.subheading))
            walletRangeView.setTypeface(sansTypeface, Typeface.NORMAL)
        }
    }

    fun loadPrimaryDriverData() {
        val emptyLayout = mFragmentView.findViewById<View>(R.id.empty_layout)
        emptyLayout.visibility = View.GONE
        val primaryDriverLayout = mFragmentView.findViewById<View>(R.id.primary_driver_layout)
        primaryDriverLayout.visibility = View.VISIBLE

        // Two independent requests run here. Rewards go to RewardWalletObserver, and driving
        // points go to the observer below, with no ordering between the two results.
        val api = lanteTraApiService
        api.rewards
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(RewardWalletObserver(this))

        val calls = object : Observer<Any> {
            override fun onSubscribe(d: Disposable) {

            }

            override fun onNext(o: Any) {
                // The mapper upstream must emit a DrivingPointsInfo, because this cast fails on
                // any other type.
                val info = o as DrivingPointsInfo
                updateDrivingPoints(info)
            }

            override fun onError(e: Throwable) {
                // Errors are only printed, so the chart keeps its defaults from onViewCreated.
                e.printStackTrace()
            }

            override fun onComplete() {

            }
        }
        val passThruRequester = PassThruRequester(requireContext())
        // GET for the current user's points, with two empty maps. The request runs on the io
        // scheduler, the mapper converts the response, and the result reaches updateDrivingPoints
        // on the main thread.
        passThruRequester
                .get(
                        StringBuilder("/api/v1/didriverpoints/")
                                .append(mUserManager.userID)
                                .toString(),
                        LinkedHashMap(), LinkedHashMap())
                .doOnSubscribe(DisposableCollector<Any>(this))
                .subscribeOn(Schedulers.io())
                .map(DrivingPointsMapper<Any, Any>())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(calls)
    }

    /**
     * A single listener class serves both buttons, and index selects the fragment tag to show.
     */
    private class ClickHandler(
            private val index: Int,
            private val owner: RewardsFragment
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            when (index) {
                // Opens screens by tag only, with no arguments, unlike openRedeemableReward.
                HISTORY -> owner.mActivity.showFragment("RewardsHistoryFragment")
                WALLET -> {
                    val tag = "WalletFragment"
                    owner.mActivity.showFragment(tag)
                }
                else -> throw NullPointerException()
            }
        }

        companion object {
            internal const val HISTORY = 0x0
            internal const val WALLET = 0x1
        }
    }
}
