/*
 * Lets the user pick a support topic, type a message and an email, and submit them as a query,
 * then shows the returned reference number. Topics reach updateCategories from the local category
 * table through the DAO and from the categories endpoint, whose result also replaces the table.
 * The spinner shows a hint at position 0, so the field category is the spinner position minus one
 * and indexes the categories list. Submitting runs checkDataPrivacy first; a driving-behavior
 * topic may need consent, and the consent request then calls sendMessage again.
 * compositeDisposable collects subscriptions until onDestroy.
 */
package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talvario.ixviria.R;
import com.talvario.ixviria.adapters.CategoryAdapter;
import com.talvario.ixviria.api.model.Category;
import com.talvario.ixviria.api.request.ConsentRequest;
import com.talvario.ixviria.api.request.QueryRequest;
import com.talvario.ixviria.api.response.BaseResponse;
import com.talvario.ixviria.api.response.CategoriesResponse;
import com.talvario.ixviria.api.response.QueryResponse;
import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.nointernet.NoInternetConnectionFragment;
import com.talvario.ixviria.dao.CategoryDao;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ContactUsFragment extends DwFragment implements NoInternetConnectionFragment.RetryListener {

    public static final String TAG = ContactUsFragment.class.getSimpleName();
    /**
     * Argument key that makes the spinner start on its last entry instead of the hint.
     */
    private static final String SHOW_LAST_ITEM = "SHOW_LAST_ITEM";

    private CategoryDao categoryDao;

    private List<Category> categories;
    private CompositeDisposable compositeDisposable;
    private EditText messageEditText;
    private EditText emailEditText;

    /**
     * Index into categories, or -1 while the hint is selected or no topics are loaded.
     */
    private int category = -1;
    private ProgressBar progressBar;
    private TextView submit;
    private boolean showLastItem;

    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    public static ContactUsFragment newInstance(boolean showLastItem) {
        ContactUsFragment fragment = new ContactUsFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_LAST_ITEM, showLastItem);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_contact_us;
        mTitleResId = R.string.menu_contact_us;

        compositeDisposable = new CompositeDisposable();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Spinner spinner = view.findViewById(R.id.categories_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (categories != null && categories.size() > 0) {
                    // Position 0 is the hint added in updateCategories, so it maps to -1, and
                    // position 3 maps to categories.get(2).
                    category = position - 1;
                } else {
                    category = -1;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        submit = (TextView) mFragmentView.findViewById(R.id.contact_us_submit);
        progressBar = (ProgressBar) mFragmentView.findViewById(R.id.contact_us_progress);
        submit.setOnClickListener(v -> sendMessage());

        messageEditText = (EditText) mFragmentView.findViewById(R.id.message);
        emailEditText = (EditText) mFragmentView.findViewById(R.id.email);

        // The separate button only opens the spinner's dropdown.
        view.findViewById(R.id.spinner_button).setOnClickListener(v -> spinner.performClick());
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The no-argument newInstance sets no bundle, so showLastItem stays false.
        if (getArguments() != null) {
            showLastItem = getArguments().getBoolean(SHOW_LAST_ITEM, false);
        }

        // The request starts before categoryDao is assigned. Its result arrives through the main
        // thread only after this method returns, so saveCategoriesToDao finds the DAO set.
        loadCategories();

        categoryDao = mActivity.getAppDatabase().categoryDao();
        // Each emission from the table rebuilds the spinner; because the network result also calls
        // updateCategories, whichever arrives last sets the list.
        Disposable disposable = categoryDao.getAll()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::updateCategories);
        compositeDisposable.add(disposable);
    }

    private void loadCategories() {
        final String url = getString(R.string.get_categories);
        lanteTraApiService.getCategories(url)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<CategoriesResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Added to the composite so onDestroy cancels a pending request.
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(CategoriesResponse result) {
                        if (result != null && result.result != null) {
                            updateCategories(result.result);
                            saveCategoriesToDao(result.result);

                            logRequest(spService.getAppUserId(), spService.getToken(), url, null, null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        logRequest(spService.getAppUserId(), spService.getToken(), url, e, null);
                        FragmentManager fragmentManager = getChildFragmentManager();
                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                        // On failure the content area is replaced with the no-connection screen;
                        // commitAllowingStateLoss lets the commit go through even after the
                        // fragment state has been saved.
                        transaction.replace(R.id.contact_us_container, NoInternetConnectionFragment.newInstance(R.drawable.icn_support_error), "NoInternetConnectionFragment");
                        transaction.commitAllowingStateLoss();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Clears the table and then inserts the fresh list, in that order, on the io scheduler.
     */
    private void saveCategoriesToDao(List<Category> results) {
        Observable.just(categoryDao)
                .map(CategoryDao::deleteAll)
                .map(deleted -> categoryDao.insert(results))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }


    /**
     * Returns true when the message may be sent now. The checks run in order: fleet user, consent
     * already given, feature off, no topic chosen. Only a chosen topic whose lower-cased
     * description contains driving behavior opens the consent dialog and returns false, which
     * stops sendMessage.
     */
    private boolean checkDataPrivacy() {
        boolean enableDataPrivacy = getResources().getBoolean(R.bool.enableDataPrivacy);

        if (mModel.getConfiguration().isFleetUser()) {
            // No need to consent for fleet users to talk to service
            return true;
        }

        if (enableDataPrivacy && spService.getDataPrivacy()) {
            // User already consented to access their personal and trip data by service, no further consent necessary
            return true;
        }

        if (!enableDataPrivacy) {
            return true;
        }

        if (category < 0) {
            // No topic chosen for the message, so no consent is asked for
            return true;
        }

        // category is at least 0 only when the spinner had topics, so categories is set and the
        // index is in range.
        String clientEnquiryDescr = categories.get(category).clientEnquiryDescr;
        if (clientEnquiryDescr != null && clientEnquiryDescr.toLowerCase().contains("driving behavior")) {
            // This topic needs access to personal and trip data, so consent is asked for first.
            showDataPrivacyDialog();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Allow starts the consent request; cancel only closes the dialog and leaves the message
     * unsent.
     */
    private void showDataPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setMessage(R.string.data_privacy_dialog_message);
        builder.setPositiveButton(getString(R.string.allow), (dialog, which) -> {
            consent();
            dialog.dismiss();
        });
        builder.setTitle(R.string.data_privacy_dialog_title);
        builder.setNegativeButton(R.string.cancel_query, (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    /**
     * Records the trips-view consent on the server. The loading state begins on subscribe, and an
     * error only ends it again. On completion the flag is stored before sendMessage runs again, so
     * checkDataPrivacy can pass at its second check.
     */
    private void consent() {
        lanteTraApiService.consent(new ConsentRequest("CONSENT_VIEW_TRIPS", true))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<BaseResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        compositeDisposable.add(d);
                        startLoading(progressBar, submit);
                    }

                    @Override
                    public void onNext(BaseResponse result) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        finishLoading(progressBar, submit);
                    }

                    @Override
                    public void onComplete() {
                        spService.setDataPrivacy(true);
                        sendMessage();
                    }
                });
    }

    /**
     * Reached from the submit button and from consent completion. An empty message or no topic
     * stops after finishLoading, which also clears the loading state consent may have started. The
     * query carries the email as typed, the message and the topic's clientEnquiryCd.
     */
    private void sendMessage() {
        final String email = emailEditText.getText().toString();

        if (!checkDataPrivacy()) {
            return;
        }

        String message = messageEditText.getText().toString();

        if (TextUtils.isEmpty(message) || category < 0) {
            finishLoading(progressBar, submit);
            return;
        }

        Category item = categories.get(category);
        QueryRequest body = new QueryRequest(email, message, item.clientEnquiryCd);

        final String url = getString(R.string.send_query);
        lanteTraApiService.sendQuery(body, url)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<QueryResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        startLoading(progressBar, submit);
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(QueryResponse queryResponse) {
                        // Only a response with a reference number shows success and is logged;
                        // onComplete ends the loading state either way.
                        if (queryResponse != null && queryResponse.result != null && queryResponse.result.queryRefNo != null) {
                            showSuccessDialog(queryResponse.result.queryRefNo);

                            logRequest(spService.getAppUserId(), spService.getToken(), url, null, null);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        handleError(null, e, true);
                        finishLoading(progressBar, submit);

                        logRequest(spService.getAppUserId(), spService.getToken(), url, e, null);
                    }

                    @Override
                    public void onComplete() {
                        finishLoading(progressBar, submit);
                    }
                });
    }

    /**
     * Appends the reference number directly after the body text, then empties both inputs while
     * the topic stays selected.
     */
    public void showSuccessDialog(String result) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        String message = getResources().getString(R.string.message_sent_body) + result;
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.OK), (dialog, which) -> dialog.dismiss());
        builder.setTitle(R.string.message_sent_title);
        builder.show();

        messageEditText.getText().clear();
        emailEditText.getText().clear();
    }

    /**
     * Disposing cancels any pending category, consent or query request and the table subscription.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (compositeDisposable != null) {
            compositeDisposable.dispose();
            compositeDisposable = null;
        }

        categoryDao = null;

        messageEditText = null;
        emailEditText = null;
    }

    /**
     * Rebuilds the spinner list with the hint first, so list index i + 1 holds categories.get(i).
     * With showLastItem, the selection moves to the last entry, which is the last topic, or the
     * hint when no topics came back.
     */
    private void updateCategories(List<Category> results) {
        Spinner spinner = (Spinner) mFragmentView.findViewById(R.id.categories_spinner);
        ArrayList<String> list = new ArrayList<>();
        list.add(0, getString(R.string.choose_topic));
        for (Category result : results) {
            list.add(result.clientEnquiryDescr);
        }
        categories = results;

        spinner.setAdapter(new CategoryAdapter(requireContext(), list));

        if (showLastItem) {
            spinner.setSelection(spinner.getCount() - 1);
        }
    }

    /**
     * Removes the error screen and repeats only the network request; the table subscription made
     * in onActivityCreated is left as it is.
     */
    @Override
    public void retry() {
        removeLoadingErrorFragment();
        loadCategories();
    }
}
