/*
 * Shows the driver's stored phone number and rental end date as two rows, refreshes both from the
 * driver profile endpoint, and lets the user move the end date with a date picker. init fills each
 * row from stored preference values when the view is created. loadDriverInfo then passes the
 * server data to fill, which shows it and writes it back to storage. checkDateForTint tints the
 * end-date row when the stored date has passed and otherwise opens a picker on tap. A picked date
 * goes through checkDate and updateEndDate, which store and show it only after the server answers.
 */
package com.talvario.ixviria.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.request.UpdateEndDateRequest;
import com.talvario.ixviria.api.response.BaseResponse;
import com.talvario.ixviria.api.response.DriverProfileResponse;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.nointernet.NoInternetConnectionFragment;
import com.talvario.ixviria.util.AppAnalyticsScreenCustom;
import com.talvario.ixviria.util.CommonUtils;
import com.talvario.ixviria.util.ErrorDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AvisProfileFragment extends DwFragment implements NoInternetConnectionFragment.RetryListener {

    public static final String TAG = AvisProfileFragment.class.getSimpleName();

    /**
     * Last end date shown in the row; set from storage in init and after a successful update,
     * while fill shows the server date without assigning it.
     */
    public Date date;
    public TextView phoneData;
    private TextView endDateData;
    /**
     * Display pattern of two-digit day, two-digit month and four-digit year, separated by hyphens;
     * getDate passes its output through replaceArabicDigits.
     */
    private SimpleDateFormat sdfView = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Request pattern of date, literal T, time and zone offset; the US locale keeps digits and
     * symbols independent of the device locale.
     */
    private SimpleDateFormat sdfRequest = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
    /**
     * Shared by checkDateForTint, which loads the stored end date into it, and checkDate, which
     * overwrites only year, month and day, so the time of day of the stored date carries into the
     * value updateEndDate sends.
     */
    public Calendar calendar = Calendar.getInstance();
    public View endDateLayout;

    /**
     * Held so onDestroyView can dispose the profile request.
     */
    public Disposable loadProfileDisposable;

    public static AvisProfileFragment newInstance() {
        return new AvisProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTitleResId = R.string.menu_profile;
        mLayoutResId = R.layout.fragment_avis_profile;
        mScreen = AppAnalyticsScreenCustom.PROFILE;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both rows must be filled before checkDateForTint, because setTint looks up their title,
        // icon and value views.
        init(R.id.phoneLayout);
        init(R.id.endDateLayout);

        // Must be looked up before checkDateForTint, which attaches the picker listener to this
        // view.
        endDateLayout = view.findViewById(R.id.endDateLayout);
        checkDateForTint();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadDriverInfo();
    }

    /**
     * An unset end date of zero is below the current time, so it gets the same tint as a past date
     * and no picker. For a future date the row is drawn black, and year, month and day are
     * captured now so the picker opens on the stored end date rather than today.
     */
    private void checkDateForTint() {
        long rentalEndDate = spService.getRentalEndDate();
        if (rentalEndDate < System.currentTimeMillis()) {
            setTint(R.id.endDateLayout, R.color.tint);
        } else {
            setTint(R.id.endDateLayout, android.R.color.black);
            calendar.setTimeInMillis(rentalEndDate);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            // The lambda keeps this call's values; a later call, such as the one from fill,
            // replaces the listener with one holding the newer date.
            endDateLayout.setOnClickListener(view -> {
                DatePickerDialog datePickerDialog = new DatePickerDialog(requireContext(), dateSetListener, year, month, day);
                datePickerDialog.show();
            });
        }
    }

    /**
     * Applies one resolved color to the row's value text, title and icon. It also re-points
     * phoneData or endDateData at that row's value view; other ids skip the switch but still tint
     * title and icon.
     */
    private void setTint(int layoutResId, int colorRes) {
        LinearLayout layout = (LinearLayout) mFragmentView.findViewById(layoutResId);

        int color = getResources().getColor(colorRes);

        switch (layoutResId) {
            case R.id.phoneLayout: {
                phoneData = layout.findViewById(R.id.data);
                phoneData.setTextColor(color);
                break;
            }
            case R.id.endDateLayout: {
                endDateData = layout.findViewById(R.id.data);
                endDateData.setTextColor(color);
                break;
            }
        }

        TextView title = layout.findViewById(R.id.title);
        title.setTextColor(color);

        ImageView image = layout.findViewById(R.id.image);
        image.setColorFilter(color);
    }

    /**
     * @param layoutResId id of the row layout to fill with its title, icon and stored value
     */
    public void init(int layoutResId) {
        LinearLayout layout = (LinearLayout) mFragmentView.findViewById(layoutResId);
        // Ids other than the two known rows keep an empty title and icon id 0.
        String title = "";
        int iconResId = 0;
        switch (layoutResId) {
            case R.id.phoneLayout: {
                phoneData = layout.findViewById(R.id.data);
                title = getString(R.string.mobile_number);
                iconResId = R.drawable.icn_form_phone;

                String rentalPhoneNumber = spService.getRentalPhoneNumber();

                // An empty stored number leaves the layout's own text in place.
                if (!TextUtils.isEmpty(rentalPhoneNumber)) {
                    phoneData.setText(rentalPhoneNumber);
                }
                break;
            }
            case R.id.endDateLayout: {
                title = getString(R.string.rental_end_date);
                endDateData = layout.findViewById(R.id.data);
                iconResId = R.drawable.icn_login_name;
                long rentalEndDate = spService.getRentalEndDate();
                // Zero or a negative value counts as no stored date and leaves the row text as the
                // layout sets it.
                if (rentalEndDate > 0) {
                    date = new Date(rentalEndDate);
                    endDateData.setText(getDate(date));
                }
            }
        }

        TextView t = layout.findViewById(R.id.title);
        t.setText(title);
        ImageView img = layout.findViewById(R.id.image);
        img.setImageResource(iconResId);
    }

    /**
     * Sends nothing unless both a token and a user id are stored, so the rows keep their stored
     * values. The call runs on the io scheduler and its result arrives on the main thread, where
     * fill can touch views; success and failure both go to logRequest, failure with the throwable.
     */
    private void loadDriverInfo() {
        final String token = spService.getToken();
        final String userId = spService.getAppUserId();

        final String url = getString(R.string.get_driver_profile);

        if (!(TextUtils.isEmpty(token) || TextUtils.isEmpty(userId))) {
            loadProfileDisposable = lanteTraApiService.getDriverProfile(url)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(response -> {
                                // A null response or result is still logged as a success but
                                // changes nothing.
                                if (response != null && response.result != null) {
                                    fill(response.result);
                                }
                                logRequest(userId, token, url, null, null);
                            },
                            throwable -> {
                                logRequest(userId, token, url, throwable, null);
                                throwable.printStackTrace();
                            },
                            Functions.EMPTY_ACTION,
                            Functions.emptyConsumer());
        }
    }

    /**
     * The phone text is set even when the server sends no number. A non-null end date is shown and
     * stored in milliseconds before checkDateForTint runs, because that method reads the date from
     * storage to set the tint and picker start.
     */
    public void fill(DriverProfileResponse.Result result) {
        phoneData.setText(result.cellphoneNumber);
        if (result.programEndDate != null) {
            String date = getDate(result.programEndDate);
            endDateData.setText(date);
            spService.setRentalEndDate(result.programEndDate.getTime());
            checkDateForTint();
        }

        spService.setRentalPhoneNumber(result.cellphoneNumber);
    }

    /**
     * Day 5 of month 3 comes out as 05-03 followed by the four-digit year, before digit
     * replacement.
     */
    public String getDate(Date date) {
        String format = sdfView.format(date);

        return CommonUtils.replaceArabicDigits(format);
    }

    /**
     * DatePickerDialog counts months from 0, the same base as Calendar.MONTH, so the values pass
     * through unchanged.
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = (view, year, month, dayOfMonth) -> checkDate(year, month, dayOfMonth);

    /**
     * Picking today can still fail when the time of day kept in calendar is earlier than now,
     * since that makes calendarMillis smaller than the current time. Such a date shows the error
     * dialog and sends nothing.
     */
    private void checkDate(int year, int month, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        long calendarMillis = calendar.getTimeInMillis();
        if (calendarMillis < System.currentTimeMillis()) {
            ErrorDialog errorDialog = new ErrorDialog(getResources().getString(R.string.attention), getResources().getString(R.string.incorrect_rental_number));
            showErrorDialog(errorDialog);
        } else {
            updateEndDate(calendarMillis);
        }
    }

    /**
     * The request text is formatted from calendar, which checkDate has just set, so it and
     * calendarMillis describe the same moment. Only a non-null response stores and shows the new
     * date and logs success. An error is logged with the request text and leaves the row
     * unchanged.
     */
    private void updateEndDate(final long calendarMillis) {
        final String token = spService.getToken();
        final String userId = spService.getAppUserId();
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(userId)) {
            final String url = getString(R.string.update_end_date);
            UpdateEndDateRequest updateEndDateRequest = new UpdateEndDateRequest(sdfRequest.format(calendar.getTime()));

            lanteTraApiService.updateEndDate(updateEndDateRequest, url)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new Observer<BaseResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseResponse baseResponse) {
                            if (baseResponse != null) {
                                spService.setRentalEndDate(calendarMillis);
                                date = new Date(calendarMillis);
                                endDateData.setText(getDate(date));

                                logRequest(userId, token, url, null, updateEndDateRequest.toString());
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            logRequest(userId, token, url, e, updateEndDateRequest.toString());
                            e.printStackTrace();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    /**
     * Disposing stops the profile callback from running fill on views that no longer exist.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loadProfileDisposable != null) {
            loadProfileDisposable.dispose();
            loadProfileDisposable = null;
        }
    }

    /**
     * RetryListener callback: removes the error screen, then requests the profile again.
     */
    @Override
    public void retry() {
        removeLoadingErrorFragment();
        loadDriverInfo();
    }
}
