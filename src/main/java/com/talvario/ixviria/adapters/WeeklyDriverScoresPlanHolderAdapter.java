/*
 * Shows weeks in start-date order. Each row has its date range and a nested list of drivers with
 * their points, which opens and closes on tap. setWeeklyDriverScores sorts the given list and
 * redraws. Each bind formats the range the same way as the weekly score rows, gives the nested
 * RecyclerView a new DriverPointsAdapter, and shows it according to the week's expanded flag. The
 * flag lives on the Week object, so a tap flips it and rebinds that row, which applies the new
 * visibility.
 */
package com.talvario.ixviria.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.SPService;
import com.talvario.ixviria.api.model.Driver;
import com.talvario.ixviria.api.model.Week;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.ixviria.util.FontUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WeeklyDriverScoresPlanHolderAdapter extends RecyclerView.Adapter<WeeklyDriverScoresPlanHolderAdapter.WeeklyDriveViewHolder> {

    private List<Week> weeklyDriverScores = new ArrayList<>();
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd", Locale.getDefault());
    private final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
    private final SimpleDateFormat dayShortMonthYearFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    private final SimpleDateFormat dayMonthYearFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return weeklyDriverScores == null ? 0 : weeklyDriverScores.size();
    }

    public void setWeeklyDriverScores(List<Week> weeklyDriverScores) {
        this.weeklyDriverScores = weeklyDriverScores;
        // Sorts the caller's list in place, earliest start first, using Date.compareTo on each
        // week's start date; every week needs a non-null start date for this comparator.
        Collections.sort(weeklyDriverScores, (first, second) -> first.getStartDate().compareTo(second.getStartDate()));
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(WeeklyDriveViewHolder holder, int position) {
        Week week = weeklyDriverScores.get(position);
        // The position is handed to the holder so its click handler can ask for this row to be
        // rebound.
        holder.bind(week, position);
    }

    @Override
    public WeeklyDriveViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_weekly_driver_score_plan_holder,
                parent, false);
        return new WeeklyDriveViewHolder(view);
    }

    public class WeeklyDriveViewHolder extends RecyclerView.ViewHolder {
        public final WeeklyDriverScoresPlanHolderAdapter adapter = WeeklyDriverScoresPlanHolderAdapter.this;
        public TextView dateView;
        public RecyclerView drivers;
        public View emptyLayout;

        public WeeklyDriveViewHolder(View itemView) {
            super(itemView);
            this.dateView = itemView.findViewById(R.id.date);
            this.drivers = itemView.findViewById(R.id.drivers);
            this.emptyLayout = itemView.findViewById(R.id.empty_layout);

            // The font is set once per holder, using the row's own context.
            dateView.setTypeface(FontUtils.getSansTypeface(dateView.getContext()));
        }

        public void bind(Week week, int position) {

            Date cycleStartDate = week.getStartDate();
            Date cycleEndDate = week.getEndDate();
            // With either date missing the date text is not set, so a recycled row keeps its
            // earlier range.
            if (cycleStartDate != null && cycleEndDate != null) {
                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTime(cycleStartDate);

                Calendar endCalendar = Calendar.getInstance();
                endCalendar.setTime(cycleEndDate);

                // the start date omits the parts it shares with the end date
                if (endCalendar.get(Calendar.YEAR) != startCalendar.get(Calendar.YEAR)) {
                    // Different years: both dates use day, short month and year ("dd MMM yyyy").
                    dateView.setText(CommonUtils.replaceArabicDigits(dateView.getContext().getString(R.string.from_to, dayShortMonthYearFormat.format(startCalendar.getTime()), dayShortMonthYearFormat.format(endCalendar.getTime()))));
                } else if (endCalendar.get(Calendar.MONTH) != startCalendar.get(Calendar.MONTH)) {
                    // Same year, different month: the start shows day and full month, and the end
                    // adds the year.
                    dateView.setText(CommonUtils.replaceArabicDigits(dateView.getContext().getString(R.string.from_to, dayMonthFormat.format(startCalendar.getTime()), dayMonthYearFormat.format(endCalendar.getTime()))));
                } else {
                    // Same month and year: the start is only the day number, followed by the full
                    // end date.
                    dateView.setText(CommonUtils.replaceArabicDigits(dateView.getContext().getString(R.string.from_to, dayFormat.format(startCalendar.getTime()), dayMonthYearFormat.format(endCalendar.getTime()))));
                }
            }

            List<Driver> drivers = week.getDrivers();

            // A null or empty driver list takes the placeholder path.
            if (drivers == null  || drivers.size() == 0) {
                // without drivers, show the current user with no points
                SPService spService = SPService.getSPService(emptyLayout.getContext());
                String name;
                // When the first name is null or empty, only the last name is used, so the name
                // never starts with a space.
                if (!TextUtils.isEmpty(spService.getFirstName())) {
                    name = spService.getFirstName() + " " + spService.getLastName();
                } else {
                    name = spService.getLastName();
                }

                ArrayList<Driver> driversList = new ArrayList<>();
                // The placeholder is a single Driver built from the name, an empty string and two
                // zeros, so the nested list still has one row.
                driversList.add(new Driver(name, "", 0, 0));
                // Each bind creates a fresh nested adapter, so the nested list always matches the
                // week just bound.
                DriverPointsAdapter driverPointsAdapter = new DriverPointsAdapter(driversList);
                this.drivers.setAdapter(driverPointsAdapter);
                ((TextView)emptyLayout.findViewById(R.id.name)).setText(name);

            } else {
                // The week's drivers are copied, so the nested adapter does not share the Week's
                // own list.
                ArrayList<Driver> driversList = new ArrayList<>(drivers);
                DriverPointsAdapter driverPointsAdapter = new DriverPointsAdapter(driversList);
                this.drivers.setAdapter(driverPointsAdapter);
            }
            // Visibility follows the Week's expanded flag on every bind, so recycled rows show the
            // correct open or closed state.
            this.drivers.setVisibility(week.isExpanded() ? View.VISIBLE : View.GONE);
            // emptyLayout is hidden in both cases, even though its name text is filled in on the
            // placeholder path.
            this.emptyLayout.setVisibility(View.GONE);

            itemView.setOnClickListener(view -> {
                week.setExpanded(!week.isExpanded());
                // Rebinding this row reapplies the nested list's visibility from the flipped flag;
                // the position used is the one captured at the last bind.
                notifyItemChanged(position);
            });
        }
    }
}
