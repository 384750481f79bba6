/*
 * Lists the vouchers available for one reward number, read from the launching intent, and issues
 * the one the user picks from the confirm menu. The issue response's first redemption URL is
 * opened in an external viewer, and the activity closes when that viewer returns. With no URL it
 * closes at once. Each subscription goes into one composite disposable, which is disposed in
 * onDestroy.
 */
package com.talvario.ixviria.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.VoucherAdapter;
import com.talvario.ixviria.api.LanteTraApi;
import com.talvario.ixviria.api.LanteTraApiService;
import com.talvario.ixviria.api.request.IssueRequest;
import com.talvario.ixviria.api.request.VoucherRequest;
import com.talvario.ixviria.api.response.VouchersResponse;
import com.talvario.ixviria.app.AppModelActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class VoucherActivity extends AppModelActivity {

    /**
     * Request code for the redemption URL viewer; onActivityResult matches on it to close this
     * screen.
     */
    private static final int REQUEST_URL_CODE = 101;

    public static final String TAG = "ChooseRewardFragment";
    public static String REWARD_NO = "REWARD_NO";
    private ProgressBar progressBar;
    /**
     * Comes from the REWARD_NO intent extra and is sent with both the voucher list and the issue
     * requests.
     */
    private int rewardNo;

    private LanteTraApiService lanteTraApiService;

    private VoucherAdapter voucherAdapter;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Builds the issue body from the current reward number and the chosen voucher code.
     */
    private Observable<VouchersResponse> getIssueRequest(int voucherCd) {
        IssueRequest issueRequest = new IssueRequest();
        issueRequest.rewardNo = rewardNo;
        issueRequest.voucherCd = voucherCd;
        return lanteTraApiService.issue(issueRequest, getString(R.string.issue));
    }

    private void initializeVouchersAdapter() {
        RecyclerView voucherRecyclerView = findViewById(R.id.chooseRewardRecyclerView);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_rv));
        voucherRecyclerView.addItemDecoration(dividerItemDecoration);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        voucherRecyclerView.setLayoutManager(layoutManager);
        voucherAdapter = new VoucherAdapter();
        voucherRecyclerView.setAdapter(voucherAdapter);
    }

    /**
     * The request runs on the io scheduler and its results come back on the main thread. The
     * progress bar is shown on subscribe and hidden on error or completion.
     */
    private void issue(int voucherCd) {
        getIssueRequest(voucherCd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<VouchersResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(VouchersResponse t) {
                        // Only the first result is used. An empty or null result leaves the
                        // activity open, and onComplete then hides the progress bar.
                        if (t != null && t.result != null && t.result.size() > 0) {
                            String url = t.result.get(0).redemptionUrl;
                            if (url != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                // Started for a result so that onActivityResult can finish this
                                // activity once the user comes back from the URL.
                                startActivityForResult(intent, REQUEST_URL_CODE);
                            } else {
                                finish();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onComplete() {
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The list arrives on the main thread and replaces the adapter's vouchers; a null response or
     * result leaves the list unchanged, and errors are only printed.
     */
    private void loadVouchers() {
        VoucherRequest voucherRequest = new VoucherRequest(rewardNo);
        String description = getString(R.string.get_vouchers);
        lanteTraApiService.getVouchers(voucherRequest, description)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<VouchersResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(VouchersResponse t) {
                        if (t != null && t.result != null) {
                            voucherAdapter.setVouchers(t.result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The activity closes whatever resultCode the viewer returns.
        if (requestCode == REQUEST_URL_CODE) {
           finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.voucher_activity);
        lanteTraApiService = LanteTraApi.getInstance().getLanteTraApiService();

        // This needs the launching intent to carry extras; if the REWARD_NO key is missing, getInt
        // returns 0.
        rewardNo = getIntent().getExtras().getInt(REWARD_NO);

        // This runs before the adapter is created further down, and that is fine: onNext is posted
        // to the main thread and runs after onCreate has returned and voucherAdapter is set.
        loadVouchers();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.menu_choose_reward);
        toolbar.setNavigationIcon(R.drawable.icn_navbar_back_android);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        progressBar = findViewById(R.id.progress);

        initializeVouchersAdapter();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_confirm, menu);
        return true;
    }

    /**
     * Disposing the composite cancels any request still running and drops callbacks that would
     * otherwise touch views after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        compositeDisposable.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_confirm) {
            // With no voucher selected, the user gets a toast and no request is sent.
            VouchersResponse.Result currentVoucher = voucherAdapter.getCurrentVoucher();
            if (currentVoucher != null )
                issue(currentVoucher.voucherCd);
            else
                Toast.makeText(this, R.string.voucher_message, Toast.LENGTH_LONG).show();
        }
        // The base class result is returned in both cases, so confirm is not marked as consumed
        // here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The toolbar's up arrow acts the same as the back button.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
