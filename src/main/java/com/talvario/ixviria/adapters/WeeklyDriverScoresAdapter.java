/*
 * Shows one row per weekly driver score, with the score as points out of a maximum and the week's
 * date range. setWeeklyDriverScores replaces the list and redraws it. Each bind chooses between
 * the score text and an empty view, then formats the range so the start date drops the year and
 * month it shares with the end date. Both texts pass through CommonUtils.replaceArabicDigits after
 * their string resources are filled.
 */
package com.talvario.ixviria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.WeeklyDriverScore;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.ixviria.util.FontUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeeklyDriverScoresAdapter extends RecyclerView.Adapter<WeeklyDriverScoresAdapter.ViewHolder> {

    private List<WeeklyDriverScore> weeklyDriverScores = new ArrayList<>();
    /**
     * All four formats take the default locale at the time the adapter is created.
     * SimpleDateFormat instances are not thread-safe, and these are private to this adapter's
     * binds.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
    private final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
    private final SimpleDateFormat dayShortMonthYearFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    private final SimpleDateFormat dayMonthYearFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

    @Override
    public int getItemCount() {
        return weeklyDriverScores.size();
    }

    public void setWeeklyDriverScores(List<WeeklyDriverScore> weeklyDriverScores) {
        this.weeklyDriverScores = weeklyDriverScores;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        WeeklyDriverScore weeklyDriverScore = weeklyDriverScores.get(position);
        holder.bind(weeklyDriverScore);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_weekly_driver_score,
                parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView dateView, scoreView, emptyView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.dateView = itemView.findViewById(R.id.date);
            this.scoreView = itemView.findViewById(R.id.score);
            this.emptyView = itemView.findViewById(R.id.empty_weekly_score);

            // Fonts come from the application object rather than the row's context and are set
            // once per holder.
            dateView.setTypeface(FontUtils.getSansTypeface(DwApplication.getApplication()));
            scoreView.setTypeface(FontUtils.getSansBoldTypeface(DwApplication.getApplication()));
        }

        public void bind(WeeklyDriverScore weeklyDriverScore) {
            Context context = scoreView.getContext();
            // Zero points with a zero maximum counts as no score for the week, so the score is
            // hidden and the empty view shown. Any other pair, for example 0 and 10, is shown
            // through the out_of string.
            if (weeklyDriverScore.points == 0 && weeklyDriverScore.maxPoints == 0) {
                scoreView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            } else {
                scoreView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                scoreView.setText(CommonUtils.replaceArabicDigits(context.getString(R.string.out_of, weeklyDriverScore.points, weeklyDriverScore.maxPoints)));
            }
            Date cycleStartDate = weeklyDriverScore.cycleStartDate;
            Date cycleEndDate = weeklyDriverScore.cycleEndDate;
            // If either date is missing the date text is left untouched, so a recycled row keeps
            // whatever range it showed before.
            if (cycleStartDate != null && cycleEndDate != null) {
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTime(weeklyDriverScore.cycleStartDate);

                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(weeklyDriverScore.cycleEndDate);

                // the start date omits the parts it shares with the end date
                if (endCalendar.get(Calendar.YEAR) != startCalendar.get(Calendar.YEAR)) {
                    // Different years: both dates use day, short month and year ("dd MMM yyyy").
                    dateView.setText(CommonUtils.replaceArabicDigits(context.getString(R.string.from_to, dayShortMonthYearFormat.format(startCalendar.getTime()), dayShortMonthYearFormat.format(endCalendar.getTime()))));
                } else if (endCalendar.get(Calendar.MONTH) != startCalendar.get(Calendar.MONTH)) {
                    // Same year, different month: the start shows day and full month, and the end
                    // adds the year.
                    dateView.setText(CommonUtils.replaceArabicDigits(context.getString(R.string.from_to, dayMonthFormat.format(startCalendar.getTime()), dayMonthYearFormat.format(endCalendar.getTime()))));
                } else {
                    // Same month and year: the start is only the day number, followed by the full
                    // end date.
                    dateView.setText(CommonUtils.replaceArabicDigits(context.getString(R.string.from_to, dayFormat.format(startCalendar.getTime()), dayMonthYearFormat.format(endCalendar.getTime()))));
                }
            }
        }
    }
}
