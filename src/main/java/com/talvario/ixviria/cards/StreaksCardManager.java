/*
 * Shows a streaks card listing the distraction, speeding and braking streaks fetched from the app
 * server. On each dashboard resume it requests the streaks endpoint through PassThroughManager,
 * unless the account uses TW scoring, in which case it goes straight to the hidden state.
 * onStreaksResponse puts the kept streaks in a RecyclerView and wires the card's transparent
 * overlay either to a hint toast or to the streaks screen. Which one depends on whether any kept
 * streak has a best run with trips.
 */
package com.talvario.ixviria.cards;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.StreaksRecyclerAdapter;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.PassThroughManager;
import com.talvario.ixviria.types.v2.GetStreaksResponse;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Streak;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;

public class StreaksCardManager extends DashboardCardManager {
         public static String TAG = "StreaksCardManager";
         public StreaksCardManager() {
             super(R.layout.streaks_layout);
         }

         /**
          * Forwards each emitted response to onStreaksResponse; subscription, errors and
          * completion are ignored, so a failed request leaves the card as it was.
          */
         private Observer<GetStreaksResponse> getStreaksResponseHandler() {
             return new Observer<GetStreaksResponse>() {
                 @Override
                 public void onSubscribe(Disposable d) {
                 }

                 @Override
                 public void onNext(GetStreaksResponse data) {
                     onStreaksResponse(data);
                 }

                 @Override
                 public void onError(Throwable e) {
                 }

                 @Override
                 public void onComplete() {
                 }
             };
         }

         @Override
         public View createView() {
             super.createView();
             TextView header = mCardView.findViewById(R.id.card_title);
             header.setTypeface(header.getTypeface(), Typeface.BOLD);
             return mCardView;
         }

         @Override
         public void onDashboardResumed() {
             super.onDashboardResumed();
             if (!mModel.getAccountManager().isTwScoring()) {
                 PassThroughManager.get().requestAppServerData(PassThroughManager.EndpointSpec.STREAKS, getStreaksResponseHandler());
             } else {
                 // Passing null takes the hidden branch of onStreaksResponse.
                 onStreaksResponse(null);
             }
         }

         public void onStreaksResponse(GetStreaksResponse response) {
             // Every condition must hold for the list to be drawn; a null response, TW scoring, or
             // a null or empty streak list hides the card instead.
             if ((response != null) && !mModel.getAccountManager().isTwScoring() && (response.streaks != null) && (response.streaks.size() > 0)) {

                 ArrayList<Streak> streaks = (ArrayList<Streak>) response.streaks;
                 boolean presentBestStreak = false; // if best streak is present or not
                 View transparentOverlay = mCardView.findViewById(R.id.transparent_overlay);

                 ArrayList<Streak> validStreaks = new ArrayList<>();
                 for (Streak streak : streaks) {
                     // Only these three handles are kept, in the server's order; any other handle
                     // is dropped and doesn't count toward presentBestStreak.
                     switch (streak.handle) {
                         case DISTRACTION:
                         case SPEEDING:
                         case BRAKING:
                             validStreaks.add(streak);
                             // A single kept streak whose best run has at least one trip is enough
                             // to make the card open the full streaks screen.
                             if (streak.best != null && streak.best.tripCount > 0) {
                                 presentBestStreak = true;
                             }
                             break;
                     }
                 }
                 RecyclerView streaksList = mCardView.findViewById(R.id.streaks_list);
                 // A new layout manager and adapter are set on every response, replacing the
                 // previous ones.
                 LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity.getApplicationContext(), RecyclerView.VERTICAL, false);
                 streaksList.setLayoutManager(linearLayoutManager);
                 streaksList.setNestedScrollingEnabled(false);

                 DividerItemDecoration divider = new DividerItemDecoration(streaksList.getContext(), linearLayoutManager.getOrientation());
                 divider.setDrawable(ContextCompat.getDrawable(mActivity.getApplicationContext(), R.drawable.horizontal_divider));
                 // The divider is added only when none exists, since a response arrives on every
                 // resume and each added decoration would draw another divider.
                 if (streaksList.getItemDecorationCount() == 0) {
                     streaksList.addItemDecoration(divider);
                 }

                 boolean milesPreferred = mActivity.isMilesPreferred();
                 StreaksRecyclerAdapter streaksRecyclerAdapter = new StreaksRecyclerAdapter(validStreaks, mActivity.getApplicationContext(), true, milesPreferred);
                 streaksList.setAdapter(streaksRecyclerAdapter);

                 // Both overlay listeners send the same tap analytics event; they differ only in
                 // showing a hint or opening StreaksFragment.
                 if (!presentBestStreak) { // no best streak yet: only show a hint
                     transparentOverlay.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View view) {
                             mActivity.toast(TAG, mDashboard.getString(R.string.dash_no_streaks), Toast.LENGTH_LONG);
                             DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "Streaks-Tile", 0);
                         }
                     });
                 } else { // enable clicking on streaks card
                     transparentOverlay.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View view) {
                             mActivity.showFragment("StreaksFragment");
                             // analytics
                             DwApplication.AppAnalyticsSingleton.sendAnalytics(R.string.analytics_category_dashboard, R.string.analytics_action_tap, "Streaks-Tile", 0);
                         }
                     });
                 }

             } else {
                 CLog.v(TAG, "No streaks");
                 // GONE removes the card from the dashboard layout, not just its contents.
                 mCardView.setVisibility(View.GONE);
             }
         }
     }
