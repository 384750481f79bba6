/*
 * Base fragment that runs RxJava work off the main thread and ties every subscription it makes to
 * the fragment's view, with an optional loading indicator and helpers for toasts and
 * acknowledgement dialogs. backgroundResult and synchFamily each subscribe an observer that stores
 * its Disposable in mDisposableSet. onDestroyView disposes them all, and the observers check
 * disposal before calling back, so no callback reaches a destroyed view. Errors go to a per-call
 * handler, then, for synch calls, to mSynchErrorHandler, and otherwise to the log. configureUI
 * runs from onActivityCreated and must run before any loading-indicator method is used.
 */
package com.talvario.ixviria.app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.talvario.ixviria.R;
import com.talvario.ixviria.groups.GroupException;
import com.talvario.ixviria.groups.GroupManager;
import com.talvario.ixviria.util.RX;
import com.talvario.sdk.CLog;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.net.UnknownHostException;
import java.util.HashSet;

/**
 * Some syntactic sugar for RX fragments to avoid boilerplate
 */
public class DwRxFragment extends DwFragment {
    public static final int INITIAL_VALUE = 0;

    /**
     * Default error handler: the one-argument synchFamily passes it on, and the two-argument form
     * falls back to it when its own handler is null.
     */
    public RX.Consumer<Throwable> mSynchErrorHandler;

    /**
     * Filled in each observer's onSubscribe and emptied only in onDestroyView, so it holds every
     * subscription made since the view was last destroyed.
     */
    public HashSet<Disposable> mDisposableSet = new HashSet<>();
    public View mLoadingWidget = null;
    public TextView mLoadingDesc = null;

    /**
     * Both flags are read only in configureUI, so subclasses must set them before
     * onActivityCreated runs.
     */
    public boolean mHasLoadingWidget = false;
    public boolean mShowLoadingWidgetOnFirstDisplay = false;


    /**
     * When mHasLoadingWidget is false, mLoadingWidget and mLoadingDesc stay null and the
     * loading-indicator methods below must not be called.
     */
    public void configureUI() {
        if (mHasLoadingWidget) {
            mLoadingWidget = mFragmentView.findViewById(R.id.vw_loading_indicator);
            mLoadingDesc = (TextView) mFragmentView.findViewById(R.id.txt_loading_desc);
            if (mShowLoadingWidgetOnFirstDisplay) {
                mLoadingWidget.setVisibility(View.VISIBLE);
            } else {
                mLoadingWidget.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        configureUI();
    }

    @Override
    public void onDestroyView() {
        // Disposing makes the observers' isDisposed checks fail, so a result or error arriving
        // after this point is not delivered.
        for (Disposable d : mDisposableSet) {
            d.dispose();
        }
        mDisposableSet.clear();

        super.onDestroyView();
    }

    public void setDefaultSynchErrorHandler(RX.Consumer<Throwable> errorHandler) {
        mSynchErrorHandler = errorHandler;
    }

    public void setLoadingDialogTitle(int titleStringId) {
        // Like the two methods below, this needs configureUI to have found the loading views
        // first.
        mLoadingDesc.setText(titleStringId);
    }

    public void showLoadingIndicator() {
        mLoadingWidget.setVisibility(View.VISIBLE);
    }

    public void stopLoadingIndicator() {
        mLoadingWidget.setVisibility(View.GONE);
    }

    /**
     * Runs {@code work} on the io scheduler and hands its result to {@code update} on the main thread.
     * Errors go to {@code errorHandler}, or are logged when it is null.
     *
     * @param work
     * @param update
     * @param errorHandler
     */
    public <T> void backgroundResult(final RX.Producer<T> work, final RX.Consumer<T> update, final RX.Consumer<Throwable> errorHandler) {
        // One observer per call; it keeps its own Disposable so that it can check it and end its
        // own subscription.
        Observer<T> _disposer = new Observer<T>() {
            public Disposable _innerDisposable = null;

            @Override
            public void onSubscribe(Disposable d) {
                mDisposableSet.add(d);
                _innerDisposable = d;
            }

            @Override
            public void onNext(T p) {
                if (!_innerDisposable.isDisposed()) {
                    try {
                        update.accept(p);
                        // The source never calls onComplete, so disposing right after the single
                        // result is what ends the subscription and marks it done.
                        _innerDisposable.dispose();
                    } catch (Exception e) {
                        // An exception thrown by update is still sent to the error handler,
                        // because the subscription is not yet disposed at this point.
                        onError(e);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                if (!_innerDisposable.isDisposed()) {
                    try {
                        if (errorHandler != null) {
                            errorHandler.accept(e);
                        } else {
                            CLog.e(getClass().getName(), e.toString(), e);
                        }

                    } catch (Exception ex) {
                        // If the error handler itself throws, the original error is logged, not
                        // the handler's exception.
                        CLog.e(getClass().getName(), e.toString(), e);
                    }
                } else {
                    // Errors that arrive after disposal, for example once the view is destroyed,
                    // are only logged.
                    CLog.e(getClass().getName(), e.toString(), e);
                }
            }

            @Override
            public void onComplete() {
            }
        };

        ObservableOnSubscribe<T> apiCall = new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> e) throws Exception {
                try {
                    // work.get() runs on the io thread because of subscribeOn below.
                    e.onNext(work.get());
                } catch (Exception ex) {
                    // If the subscription is already disposed, the exception is dropped. If
                    // tryOnError cannot deliver it, it goes to the global RxJava error handler.
                    if (!e.isDisposed() && !e.tryOnError(ex))
                        RxJavaPlugins.onError(ex);
                }
            }
        };
        // Observable.create applies any registered assembly hook. update and the error handling
        // run on the main thread.
        Observable.create(apiCall)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(_disposer);

    }

    public void synchFamily(RX.Consumer<GroupManager> callback) {
        synchFamily(callback, mSynchErrorHandler);
    }


    public void synchFamily(final RX.Consumer<GroupManager> callback, final RX.Consumer<Throwable> errorHandler) {
        // Unlike backgroundResult, onNext here does not dispose, so every value GroupManager
        // delivers reaches callback until onDestroyView disposes the subscription.
        final Observer<GroupManager> _disposer = new Observer<GroupManager>() {
            public Disposable _innerDisposable = null;

            @Override
            public void onSubscribe(Disposable d) {
                mDisposableSet.add(d);
                _innerDisposable = d;
            }

            @Override
            public void onNext(GroupManager p) {
                if (!_innerDisposable.isDisposed()) {
                    try {
                        callback.accept(p);
                    } catch (Exception e) {
                        onError(e);
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Handler chain: errorHandler, then mSynchErrorHandler, then the log. Called
                // through the one-argument form with a null default, both handlers are null, so
                // the error is logged.
                if (!_innerDisposable.isDisposed()) {
                    try {
                        if (errorHandler != null) {
                            errorHandler.accept(e);
                        } else {
                            if (mSynchErrorHandler != null) {
                                mSynchErrorHandler.accept(e);
                            } else {
                                CLog.e(getClass().getName(), e.toString(), e);
                            }
                        }

                    } catch (Exception ex) {
                        CLog.e(getClass().getName(), e.toString(), e);
                    }
                } else {
                    CLog.e(getClass().getName(), e.toString(), e);
                }
            }

            @Override
            public void onComplete() {
            }
        };

        // The observer is handed to GroupManager, which decides the threads and when values
        // arrive. The Disposable still lands in mDisposableSet through onSubscribe.
        GroupManager.get().synch(GroupManager.SynchType.FAMILY, _disposer);
    }

    /**
     * Returns a title and description only for the three invitation-code cases;
     * INVALID_INVITATION_CODE and VALIDATION_ERROR share one text. Returns null for other codes
     * and for any throwable that is not a GroupException or whose body held no error.
     */
    public Pair<String, String> tryGetGroupExceptionDescription(Throwable e) {
        if (e instanceof GroupException && ((GroupException) e).getError() != null) {
            GroupException sdkException = (GroupException) e;
            switch (sdkException.getError().getCode()) {
                case INVALID_INVITATION_CODE:
                case VALIDATION_ERROR:
                    String title = getString(R.string.family_error_title_INVALID_INVITATION_CODE);
                    String desc = getString(R.string.family_error_desc_INVALID_INVITATION_CODE);
                    return new Pair<>(title, desc);
                case INVITATION_CODE_EXPIRED:
                    title = getString(R.string.family_error_title_INVITATION_CODE_EXPIRED);
                    desc = getString(R.string.family_error_desc_INVITATION_CODE_EXPIRED);
                    return new Pair<>(title, desc);
                case INVITATION_CODE_LIMIT_EXCEEDED:
                    title = getString(R.string.family_error_title_INVITATION_CODE_LIMIT_EXCEEDED);
                    desc = getString(R.string.family_error_desc_INVITATION_CODE_LIMIT_EXCEEDED);
                    return new Pair<>(title, desc);
            }
        }
        return null;
    }

    /**
     * Both toast helpers pass the message and log tag to the activity's toast; only the duration
     * differs.
     */
    public void longToast(String msg, String logTag) {
        mActivity.toast(msg, logTag, Toast.LENGTH_LONG);
    }

    public void shortToast(String msg, String logTag) {
        mActivity.toast(msg, logTag, Toast.LENGTH_SHORT);
    }


    public void errorAcknowledgeDialog(Throwable e, int bodyStringId, int okStringId) {
        final int ID_NO_NETWORK_TITLE = R.string.family_error_no_network;

        // Only the title depends on the throwable. For example, a failed host lookup while offline
        // throws UnknownHostException and gets the no-network title, and any other error gets the
        // generic title. The body comes from bodyStringId in both cases.
        int errorTitleResId = ID_NO_NETWORK_TITLE;
        if (!(e instanceof UnknownHostException)) {
            // default generic title
            errorTitleResId = R.string.family_generic_error_dialog_title;
        }

        String title = getString(errorTitleResId);
        String message = getString(bodyStringId);
        String buttonText = getString(okStringId);
        errorAcknowledgeDialog(title, message, buttonText);
    }

    public void errorAcknowledgeDialog(Throwable e, int bodyStringId) {
        errorAcknowledgeDialog(e, bodyStringId, R.string.OK);
    }

    /**
     * The button only dismisses the dialog, so the caller gets no callback. mActivity must be set
     * for the builder.
     */
    public void errorAcknowledgeDialog(String title, String message, String okText) {
        AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(okText, (dialog, which) -> dialog.dismiss());
        b.create().show();
    }

    public void groupErrorAcknowledgeDialog(Throwable e) {
        // Invitation-code errors get their own title and body. Any other throwable, including a
        // GroupException with no error body, gets the generic title and body. The button text is
        // the same in both cases.
        Pair<String, String> descPair = tryGetGroupExceptionDescription(e);
        if (descPair != null) {
            errorAcknowledgeDialog(descPair.first, descPair.second, getString(R.string.family_dialog_error_acknowledge_button));
        } else {
            // default generic title&body
            errorAcknowledgeDialog(getString(R.string.family_generic_error_dialog_title),
                    getString(R.string.family_generic_error_dialog_body),
                    getString(R.string.family_dialog_error_acknowledge_button));
        }
    }


    /**
     * zeroArgStringId supplies the button label.
     */
    public void acknowledgeDialog(int titleStringId, int bodyStringId, int zeroArgStringId) {
        acknowledgeDialog(getString(titleStringId), getString(bodyStringId), getString(zeroArgStringId));
    }

    public void acknowledgeDialog(int titleStringId, int bodyStringId) {
        acknowledgeDialog(titleStringId, bodyStringId, R.string.OK);
    }

    public void acknowledgeDialog(String title, String message, String okText) {
        AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(okText, (dialog, which) -> dialog.dismiss());
        b.create().show();
    }

}
