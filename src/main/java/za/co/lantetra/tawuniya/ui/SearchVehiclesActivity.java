package za.co.lantetra.tawuniya.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.AppModelActivity;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.Vehicles;

import java.util.HashMap;
import java.util.Map;

import app.ixviria.screens.VehicleSearchWatcher;
import app.ui.list.VehicleAdapter;
import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Searches the user's vehicles by registration as the user types (opened from the search item of
 * the vehicle list). Each edit asks the server again; only the answer to the latest text is shown.
 * A tap on a result closes the search and returns to the vehicle list.
 */
public class SearchVehiclesActivity extends AppModelActivity {
    public static final String TAG = "SearchVehiclesActivity";

    public VehicleAdapter vehicleAdapter;
    public TextView emptyView;
    public String currentQuery = "";
    private final CompositeDisposable searchDisposables = new CompositeDisposable();

    @Override
    protected void onDestroy() {
        searchDisposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_vehicles);
        emptyView = findViewById(R.id.search_vehicles_empty);

        RecyclerView list = findViewById(R.id.search_vehicles_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        vehicleAdapter = new VehicleAdapter(this) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // The adapter's own listener needs the tab activity, which is not this one.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        };
        list.setAdapter(vehicleAdapter);

        EditText searchText = findViewById(R.id.search_vehicles_text);
        searchText.addTextChangedListener(new VehicleSearchWatcher(this));
    }

    /**
     * Called by VehicleSearchWatcher with the whole text after each edit. Empty text clears the
     * results.
     */
    public void onEditTextTextChanged(String text) {
        final String query = text.trim();
        currentQuery = query;
        if (query.isEmpty()) {
            showVehicles(null);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("registration", query);
        getModel().getVehicleTagsManager().searchVehicles(params, new Observer<Vehicles>() {
            @Override
            public void onSubscribe(Disposable d) {
                searchDisposables.add(d);
            }

            @Override
            public void onNext(final Vehicles vehicles) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An answer to older text arrives late; it is dropped.
                        if (query.equals(currentQuery)) {
                            showVehicles(vehicles);
                        }
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                CLog.e(TAG, "search failed: " + e);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (query.equals(currentQuery)) {
                            showVehicles(null);
                        }
                    }
                });
            }

            @Override
            public void onComplete() {
            }
        });
    }

    public void showVehicles(Vehicles vehicles) {
        vehicleAdapter.vehicles.clear();
        if (vehicles != null && vehicles.vehicles != null) {
            vehicleAdapter.vehicles.addAll(vehicles.vehicles);
        }
        vehicleAdapter.notifyDataSetChanged();
        emptyView.setVisibility(vehicles != null && vehicleAdapter.vehicles.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
