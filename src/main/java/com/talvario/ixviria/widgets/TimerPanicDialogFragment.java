/*
 * Shows a full-screen countdown that updates a text view and a TimerCircle every 100 ms, and lets
 * the user cancel or confirm a pending PowerButtonPanicAlertTrigger. The owner must call
 * startTimer after creating the fragment. Cancel, Send, timer expiry and any dismissal all end in
 * cancel(), which notifies the optional DialogCancel and dismisses the dialog. When the dialog is
 * not visible, cancel() instead sets shouldBeHidden so that onResume dismisses it later.
 * getNextMessage builds a PanicAlertLocationOnly from the connected or first known tag, and
 * enqueue posts such an alert to the app server.
 */
package com.talvario.ixviria.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.util.new_panic_flow.PanicAlertLocationOnly;
import com.talvario.ixviria.util.new_panic_flow.PowerButtonPanicAlertTrigger;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Clock;
import com.talvario.sdk.DefaultCoreEnv;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.TagConnectionStatusObserver;
import com.talvario.sdk.TagStatusManager;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.TagConnectionStatus;
import com.talvario.sdk.types.TagSummary;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TimerPanicDialogFragment extends DialogFragment {
    public static final String TAG = "TimerPanicDialogFragment";
    private TextView timerTextView;
    private TimerCircle timerCircle;
    private PowerButtonPanicAlertTrigger mTrigger;
    private boolean shouldBeHidden = false;

    private DialogCancel dialogCancel;

    /**
     * Eleven seconds rather than ten so the whole seconds shown start at 10: the first tick comes
     * with about 10999 ms left, and 10999 / 1000 = 10, while anything under 1000 ms shows 0.
     */
    private static final int TEN_SEC = 11000;
    /**
     * Created with the fragment but runs only after startTimer; onDismiss and onDestroy cancel it
     * and set it to null, after which startTimer can no longer be used.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(TEN_SEC, 100) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks can arrive before onCreateView has bound the views; timerCircle is bound in
            // the same method, so checking only the text view covers both.
            if (timerTextView != null) {
                timerTextView.setText("" + (millisUntilFinished / 1000));
                timerCircle.setProgress((int) (millisUntilFinished / 1000));
            }
        }

        @Override
        public void onFinish() {
            if (timerTextView != null) {
                timerCircle.setProgress(10);
                timerTextView.setText("0");
            }
            // isVisible is false while the dialog is not shown, and dismissal is then deferred
            // through shouldBeHidden, which onResume checks.
            if (isVisible()) {
                dismiss();
            } else {
                shouldBeHidden = true;
            }
        }
    };

    public TimerPanicDialogFragment() {
    }

    /**
     * The callback lives only in this field; a fragment rebuilt by the framework through the
     * no-argument constructor has none, and cancel() then skips it.
     */
    public TimerPanicDialogFragment(DialogCancel dialogCancel) {
        this.dialogCancel = dialogCancel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_panic_timer, null);
        timerTextView = view.findViewById(R.id.timer);
        // The trigger is looked up each time the view is created, and it is what the two buttons
        // cancel or confirm.
        mTrigger = PowerButtonPanicAlertTrigger.get(new DefaultCoreEnv(requireContext()));

        timerCircle = view.findViewById(R.id.timerCircle);
        // Cancel stops the countdown before cancelling the trigger, so no further ticks update the
        // view while the dialog closes.
        view.findViewById(R.id.cancel).setOnClickListener(v -> {
                    countDownTimer.cancel();
                    mTrigger.cancel();
                    cancel();
                }
        );
        // Send confirms without stopping the countdown here; the countdown is stopped in onDismiss
        // once the dialog is actually dismissed.
        view.findViewById(R.id.send).setOnClickListener(
                v -> {
                    mTrigger.confirm();
                    cancel();
                }
        );
        return view;
    }

    /**
     * Clearing dialogCancel right after calling it means later calls, from onDismiss or a second
     * click, do not notify the owner again.
     */
    private void cancel() {
        if (dialogCancel != null) {
            dialogCancel.cancel();
        }
        dialogCancel = null;
        if (isVisible()) {
            dismiss();
        } else {
            shouldBeHidden = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null marks the countdown as stopped, so whichever of onDismiss and onDestroy runs first
        // cancels it and the other skips it.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        // Every dismissal, including a back press or timer expiry, reaches cancel(), so the owner
        // is notified even when neither button was pressed.
        cancel();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies a dismissal that was requested while the dialog was not visible.
        if (shouldBeHidden) {
            dismiss();
        }
    }

    public void startTimer() {
        countDownTimer.start();
    }

    /**
     * Returns null when no tag is connected and the tag list is empty; otherwise the connected tag
     * is preferred and the first listed tag is the fallback.
     */
    public PanicAlertLocationOnly getNextMessage() {
        TagStatusManager tagStatusManager = TagStatusManager.get(getActivity());

        TagSummary tag = tagStatusManager.getConnectedTagSummary();
        if (tag == null) {
            List<TagSummary> tags = tagStatusManager.getTagSummaryList();
            if (tags.size() > 0) {
                tag = tags.get(0);
            } else {
                return null;
            }
        }

        long now = Clock.now();
        // A fresh random UUID is made on every call, upper-cased with Locale.US so the result does
        // not depend on the device locale.
        String uniquePhoneId = UUID.randomUUID().toString().toUpperCase(Locale.US);
        TagConnectionStatus tagconnectionstatus = TagConnectionStatusObserver.get().getStatus();
        PanicAlertLocationOnly msg = new PanicAlertLocationOnly(now, uniquePhoneId, tag, tagconnectionstatus, null, 0,
                PanicAlertLocationOnly.UserAction.confirm,
                true);
        return msg;
    }

    /**
     * Null alerts are logged and dropped; the TypeToken subclasses capture the request and
     * response types that are passed to the requester.
     */
    private void enqueue(final PanicAlertLocationOnly alert) {
        if (alert == null) {
            CLog.w(TAG, "enqueue: null alert");
            return;
        }
        CLog.v(TAG, "enqueue " + alert);
        Type reqType = new TypeToken<PanicAlertLocationOnly>() {
        }.getType();
        Type respType = new TypeToken<AppServerResponse>() {
        }.getType();

        PassThruRequester.get(requireContext())
                .post("/mobile/v3/panic_button_alert", alert, reqType, respType,
                        new Observer<AppServerResponse>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                CLog.v(TAG, "onSubscribe " + alert.counter);
                            }

                            @Override
                            public void onNext(AppServerResponse resp) {
                                // The toast uses the application context, so it can still be shown
                                // if the fragment has been detached by then.
                                Toast.makeText(DwApplication.getApplication(), "Uploaded panic alert msg", Toast.LENGTH_LONG).show();
                                CLog.v(TAG, "Uploaded panic alert msg " + alert.counter);
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                // Failures are only logged: the dialog is not hidden and the owner
                                // is not notified.
                                CLog.w(TAG, "Failed to post msg " + alert.counter + ": " + throwable);
                            }

                            @Override
                            public void onComplete() {
                                CLog.v(TAG, "onComplete " + alert.counter);
                                // On success the dialog is hidden rather than dismissed, and the
                                // owner's callback runs if cancel() has not already cleared it.
                                if (getDialog() != null) {
                                    getDialog().hide();
                                }
                                if (dialogCancel != null) {
                                    dialogCancel.cancel();
                                }
                            }
                        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is stretched to fill the screen in both directions once the dialog has
        // started.
        Dialog dialog = getDialog();

        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setLayout(width, height);
        }
    }

    /**
     * Implemented by the owner to learn that the dialog has closed; cancel() calls it and then
     * clears it, and a successful upload in enqueue also calls it.
     */
    public interface DialogCancel {
        void cancel();
    }
}
