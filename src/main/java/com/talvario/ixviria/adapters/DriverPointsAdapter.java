package com.talvario.ixviria.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.model.Driver;
import com.talvario.ixviria.util.CommonUtils;

import java.util.ArrayList;

/**
 * The drivers of one week in the weekly points list: each row shows a driver's name and the
 * points they scored that week. A driver with no points yet shows 0.
 */
public class DriverPointsAdapter extends RecyclerView.Adapter<DriverPointsAdapter.DriverViewHolder> {
    private final ArrayList<Driver> drivers;

    public DriverPointsAdapter(ArrayList<Driver> drivers) {
        this.drivers = drivers;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The nested list has no layout manager in its layout, so the rows are stacked here.
        if (recyclerView.getLayoutManager() == null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        }
    }

    @NonNull
    @Override
    public DriverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_driver_points, parent, false);
        return new DriverViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DriverViewHolder holder, int position) {
        Driver driver = drivers.get(position);
        holder.name.setText(driver.getName());
        Integer points = driver.getPoints();
        holder.points.setText(CommonUtils.replaceArabicDigits(String.valueOf(points == null ? 0 : points)));
    }

    @Override
    public int getItemCount() {
        return drivers.size();
    }

    public static class DriverViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView points;

        public DriverViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            points = itemView.findViewById(R.id.score);
        }
    }
}
