/*
 * Shows one card per leaderboard category in a RecyclerView. Each card shows the category title,
 * the user's rank, and a line placing that rank either as N out of M or as a rounded top or bottom
 * percentile. onCreateViewHolder inflates the card and hands the adapter's context to a
 * LeaderboardHolder. The holder keeps that context to load format strings when onBindViewHolder
 * calls bindLeaderboard.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.sdk.types.Leaderboard;

import java.util.List;

/**
 * Adapter for displaying leaderboard categories on the dashboard.
 */

public class LeaderboardRecyclerAdapter extends RecyclerView.Adapter<LeaderboardRecyclerAdapter.LeaderboardHolder> {
    /**
     * The item count and positions follow this list, which the adapter never changes.
     */
    private List<Leaderboard.Category> mLeaderboards;
    private Context mContext;

    public LeaderboardRecyclerAdapter(List<Leaderboard.Category> leaderboards, Context context) {
        mLeaderboards = leaderboards;
        mContext = context;
    }

    @Override
    public int getItemCount() {
        return mLeaderboards.size();
    }

    @Override
    public void onBindViewHolder(LeaderboardHolder holder, int position) {
        Leaderboard.Category leaderboard = mLeaderboards.get(position);
        holder.bindLeaderboard(leaderboard);
    }

    @Override
    public LeaderboardHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dash_leaderboard_item, parent, false);
        return new LeaderboardHolder(v, mContext);
    }


    public static class LeaderboardHolder extends RecyclerView.ViewHolder {
        private TextView mLeaderboardTitle;
        private TextView mLeaderboardRank;
        private TextView mLeaderboardPercentile;
        private Context mContext;

        public LeaderboardHolder(View itemView, Context context) {
            super(itemView);

            mLeaderboardTitle = itemView.findViewById(R.id.leaderboard_title);
            mLeaderboardRank = itemView.findViewById(R.id.leaderboard_rank);
            mLeaderboardPercentile = itemView.findViewById(R.id.leaderboard_percentile);

            mContext = context;
        }

        public void bindLeaderboard(Leaderboard.Category leaderboard){
            mLeaderboardTitle.setText(leaderboard.title);

            // User Ranking is empty
            if(leaderboard.userRank == null || leaderboard.userRank.rank == null) {
                mLeaderboardRank.setText(R.string.leaderboardRankingEmpty);
                mLeaderboardPercentile.setText(String.format(mContext.getString(R.string.leaderboardRankingCategoryPercentageTop),
                        mContext.getString(R.string.leaderboardRankingEmpty)));
                return;
            }

            mLeaderboardRank.setText(""+leaderboard.userRank.rank);
            // Count could be null
            int totalMembers = leaderboard.count != null ? leaderboard.count : 1;
            int rank = leaderboard.userRank.rank != null ? Integer.parseInt(leaderboard.userRank.rank) : 1;

            // if displayCount
            if(leaderboard.displayCount != null && leaderboard.displayCount == true) {
                mLeaderboardPercentile.setText(String.format(mContext.getString(R.string.leaderboardRankingCategoryNoutOfM), rank, totalMembers));
            } else {
                // Otherwise calc top percentile
                int percentage = Math.round(((float)rank/(float)totalMembers)*100);
                int percentile = 0;
                boolean isTop = false;

                // Rank 1 is forced to 1%, which maps to "top 10" below.
                if(rank == 1) {
                    percentage = 1;
                }

                // Top half
                if(percentage <= 50) {
                    isTop = true;
                    if(percentage == 0) {
                        percentile = 10;
                    } else {
                        percentile = percentage + 9;
                        percentile /= 10;
                        percentile *= 10;
                    }
                } else {
                    // Bottom 50%
                    // if 100, output 10
                    if(percentage == 100) {
                        percentile = 10;
                    } else {
                        percentile = percentage;
                        percentile = (100 - percentile) + 9;
                        percentile /= 10;
                        percentile *= 10;
                    }
                }

                // isTop chooses between the top and bottom format strings.
                mLeaderboardPercentile.setText(String.format(mContext.getString(isTop? R.string.leaderboardRankingCategoryPercentageTop : R.string.leaderboardRankingCategoryPercentageBottom), String.valueOf(percentile)));
            }
        }
    }
}
