/*
 * Runs the tag-linking scan for one vehicle and reacts to the vehicle tags manager's callbacks,
 * since the fragment is itself the VehicleTagLinkingListener. A linking session is begun in
 * onResume and finished in onPause. A session is also finished before each success or failure is
 * handled, and restartScanning begins a new one. On success the fragment either opens the success
 * screen or, when a resource flag or a remote config flag is set, posts an association request and
 * handles its outcome on the main thread. Confirmations and failures are shown as non-cancelable
 * dialogs whose button listeners are constructed with this fragment.
 */
package com.talvario.ixviria.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.talvario.ixviria.R;
import com.talvario.ixviria.api.request.VehicleRequest;
import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.VehicleTagLinkingError;
import com.talvario.sdk.types.VehicleTagLinkingListener;

import com.bumptech.glide.Glide;
import app.listeners.LinkTagScanDialogListener;
import app.listeners.LinkTagSuccessConsumer;
import app.listeners.LinkTagBeginListener;
import app.listeners.LinkTagFinishListener;
import app.listeners.LinkTagFailureConsumer;
import app.listeners.LinkTagDoneListener;
import app.listeners.HaveQueryClickListener;
import app.listeners.FinishLinkingClickListener;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

public class LinkTagScanFragment extends DwFragment implements VehicleTagLinkingListener {
    public static String TAG = "LinkTagScanFragment";
    public int count = 1;
    private static final int MAX_COUNT = 2;

    public static final String ARG_VEHICLE_ID = "vehicle_id";
    /**
     * newInstance stores only the vehicle id, so this key is read in onCreate only if a caller put
     * it into the arguments itself; otherwise vehicleRef stays null and goes into the association
     * request as null.
     */
    public static final String ARG_VEHICLE_REF = "vehicle_id_text";
    /**
     * Holds the pending association subscription so onDestroyView can dispose it and its consumers
     * stop receiving results.
     */
    private Disposable linkBarcodeDisposable;
    private String vehicleRef;

    /**
     * Expects non-null arguments, as newInstance provides; Bundle.getLong returns 0 when the key
     * is missing.
     */
    public long getVehicleId() {
        return getArguments().getLong(ARG_VEHICLE_ID);
    }

    /**
     * True only when there is an active network and it reports connected; onTagLinkingFailed uses
     * this to tell offline failures from real ones.
     */
    public boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ImageView imageView = (ImageView) mFragmentView.findViewById(R.id.tag_button_press);

        // When the resolved material is null or its url is null or empty, the built-in default
        // image address is used instead.
        MarketingMaterial mkt = mMarketing.resolve("TAG_ACTIVATION_GIF_LINK");
                String url;
        if ((mkt != null) && !TextUtils.isEmpty(mkt.url)) {
            url = mkt.url;
        } else {
            // Default marketing material 'TAG_ACTIVATION_GIF_LINK'
            url = "https://assets.example/tag_activation.gif";
        }

        // Glide loads the chosen address into the button-press image, so the image follows any
        // remote marketing change without an app update.
        Glide.with(requireContext())
                .load(url)
                    .into(imageView);
        // hide legacy subtitle
        mFragmentView.findViewById(R.id.linking_tag_subtitle).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, which runs before the fragment's view is created.
        mLayoutResId = R.layout.fragment_link_tag_scan;
        mTitleResId = R.string.menu_linking_sensor;
        count = 1;
        // Arguments are guarded here, unlike getVehicleId, which reads them unguarded.
        if (getArguments() != null) {
            vehicleRef = getArguments().getString(ARG_VEHICLE_REF);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops the success and failure consumers, which hold this fragment, from
        // running after its view is gone; nulling avoids a second dispose.
        if (linkBarcodeDisposable != null) {
            linkBarcodeDisposable.dispose();
            linkBarcodeDisposable = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume: scanning is live only while the fragment is resumed, so leaving
        // the screen ends the session and returning starts a fresh one.
        mModel.getVehicleTagsManager().finishLinkingTag();
    }

    @Override
    public void onResume() {
        super.onResume();
        mModel.getVehicleTagsManager().beginLinkingTag(this, getVehicleId());
    }

    @Override
    public void onTagLinkingComplete(long vehicleId, String tagSerialNumber) {
        CLog.d(TAG, "onTagLinkingComplete");
        // The session is ended before routing, so no further tag callbacks arrive while the result
        // is handled.
        mModel.getVehicleTagsManager().finishLinkingTag();

        // Either flag selects the associate-endpoint path; only when both are false does the
        // success screen open directly.
        if (getResources().getBoolean(R.bool.use_cmt_tag_linking_flow_and_associate_endpoint)
                || FirebaseRemoteConfig.getInstance().getBoolean("call_vd_tag_linking")) {
            linkVehicleThroughVD(tagSerialNumber);
        } else {
            mActivity.showFragment(LinkTagSuccessFragment.TAG);
        }
    }

    private void linkVehicleThroughVD(String tagSerialNumber) {
        final String authn = spService.getToken();
        final String userID = spService.getAppUserId();
        final String endpoint = getString(R.string.associate);

        // Token, user id and endpoint are read at call time and handed to both consumers. The two
        // empty functions fill the completion and on-subscribe slots, so only the success and
        // error results are handled.
        VehicleRequest vehicleRequest = new VehicleRequest(tagSerialNumber, vehicleRef);
        // request on a background scheduler, handle the result on the main thread
        linkBarcodeDisposable = lanteTraApiService.associate(vehicleRequest, endpoint)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(new LinkTagSuccessConsumer(this, userID, authn, endpoint, vehicleRequest),
                                                        new LinkTagFailureConsumer(this, userID, authn, endpoint, vehicleRequest),
                                                        Functions.EMPTY_ACTION, Functions.emptyConsumer());
    }

    @Override
    public void onTagLinkingConfirm(String tagSerialNumber, boolean isNew, boolean firmwareInstalling) {
        CLog.d(TAG, "onTagLinkingConfirm");

        // One listener serves both buttons; DialogInterface passes it which button was pressed.
        final LinkTagScanDialogListener listener = new LinkTagScanDialogListener(this);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.tagLinkDetectTitle);
        // Note the argument order: the manager receives firmwareInstalling first and isNew second,
        // the reverse of this callback's parameters.
        if (isNew || firmwareInstalling) {
            mModel.getVehicleTagsManager().indicateLinkingTag(firmwareInstalling, isNew);
            alertDialogBuilder.setMessage(String.format(getString(R.string.tagLinkBlink), tagSerialNumber));
            alertDialogBuilder.setPositiveButton(R.string.tagLinkBlinkConfirmButton, listener);
            alertDialogBuilder.setNegativeButton(R.string.tagLinkBlinkNegative, listener);
        } else {
            alertDialogBuilder.setMessage(String.format(getString(R.string.tagLinkConfirmRequest), tagSerialNumber));
            alertDialogBuilder.setPositiveButton(R.string.tagLinkConfirm, listener);
            alertDialogBuilder.setNegativeButton(R.string.tagLinkNotMine, listener);
        }
        // Not cancelable, so the dialog closes only through one of its two buttons.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    @Override
    public void onTagLinkingFailed(long vehicleId, String tagSerialNumber, VehicleTagLinkingError error) {
        CLog.d(TAG, "onTagLinkingFailed");

        // Every failure branch starts with the session stopped; scanning resumes only through
        // beginLinkingTag, either in restartScanning or on the next onResume.
        mModel.getVehicleTagsManager().finishLinkingTag();

        // Tag-not-found and unknown server errors check connectivity first and show the continue
        // dialog when offline; a missing network connection always shows it; the other listed
        // errors show the query-or-cancel dialog; any other error shows the failure dialog with
        // the error's toString text inserted.
        switch (error) {
            case SCANNING_ERROR_TAG_NOT_FOUND:
            case SCANNING_ERROR_NO_TAGS_FOUND:
                // Connectivity is sampled at the moment of failure, not when scanning started.
                if (!isOnline()) {
                    showContinueDialog();
                } else {
                    showQueryCancelDialog(
                            getString(R.string.tagLinkFailedTagNotFound),
                            getString(R.string.tagLinkedFailedTagNotFoundMessage));
                }
                break;

            case SERVER_ERROR_TAG_ALREADY_LINKED:
                showQueryCancelDialog(
                        getString(R.string.tagLinkedFailedAlreadyInUse),
                        getString(R.string.tagLinkFailedVehicleAlreadyInUse));
                break;
            case SERVER_ERROR_UNKNOWN:
                if (!isOnline()) {
                    showContinueDialog();
                } else {
                    showQueryCancelDialog(
                            getString(R.string.tagLinkFailedTagError),
                            getString(R.string.tagLinkedFailedTagErrorMessage));
                }
                break;
            case SERVER_ERROR_VEHICLE_ALREADY_LINKED:
                showQueryCancelDialog(
                        getString(R.string.tagLinkedFailedVehicleAlreadyInUse),
                        getString(R.string.tagLinkedFailedAlreadyInUseMessage));
                break;
            case SERVER_ERROR_NETWORK_CONNECTION_NOT_AVAILABLE:
                // Shown without an isOnline check because the error already reports no connection.
                showContinueDialog();
                break;
            case ERROR_READ_FROM_TAG_FAILED:
            case ERROR_WRITE_TO_TAG_FAILED:
                showQueryCancelDialog(
                        getString(R.string.tagLinkFailedTagError),
                        getString(R.string.tagLinkedFailedTagErrorMessage));
                break;
            case ERROR_UNSUPPORTED_INDICATION_MODE:
                showQueryCancelDialog(
                        getString(R.string.tagLinkedFailedError),
                        getString(R.string.tagLinkedFailedErrorMessage));
                break;
            default:
                showFailureDialog(String.format(getString(R.string.tag_linking_error_unsupported), error.toString()));
                break;
        }
    }

    /**
     * Finishing first ends any current session before a new one is begun for the same vehicle id.
     */
    public void restartScanning() {
        mModel.getVehicleTagsManager().finishLinkingTag();
        mModel.getVehicleTagsManager().beginLinkingTag(this, getVehicleId());
    }

    public void showVehiclesFragment() {
        mActivity.showFragment(VehiclesFragment.TAG);
    }

    /**
     * Try Again gets a LinkTagBeginListener and Cancel a LinkTagFinishListener, both built with
     * this fragment.
     */
    public void showTryAgainCancelDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString(R.string.tagLinkFailedTryAgain), new LinkTagBeginListener(this));
        alertDialogBuilder.setNegativeButton(R.string.cancel, new LinkTagFinishListener(this));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }
    /**
     * The positive button opens the query path through HaveQueryClickListener; the negative button
     * goes to FinishLinkingClickListener.
     */
    public void showQueryCancelDialog(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(getString(R.string.tagLinkFailedLogQuery), new HaveQueryClickListener(this));
        alertDialogBuilder.setNegativeButton(R.string.tagLinkFailedCancel, new FinishLinkingClickListener(this));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    public void showHaveQueryFragment() {
        ((DwApp) getActivity()).showFragment("HaveQueryFragment");
    }

    public void showFailureDialog(String message) {
        // Ends linking itself, so the dialog is consistent even when called outside
        // onTagLinkingFailed.
        mModel.getVehicleTagsManager().finishLinkingTag();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.tagLinkFailedTitle);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setNeutralButton(R.string.OK, new LinkTagDoneListener(this));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    private void showContinueDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getString(R.string.tagLinkFailedNoConnectivity));
        alertDialogBuilder.setMessage(getString(R.string.tagLinkFailedNoConnectivityMessage));
        // Continue only dismisses; the session stays finished until the fragment resumes again or
        // restartScanning runs.
        alertDialogBuilder.setPositiveButton(getString(R.string.tagLinkFailedContinue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * Only the vehicle id is put into the arguments.
     */
    public static LinkTagScanFragment newInstance(long vehicleId) {
        LinkTagScanFragment fragment = new LinkTagScanFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_VEHICLE_ID, vehicleId);
        fragment.setArguments(args);
        CLog.v(TAG, "LinkTagScanFragment newInstance");
        return fragment;
    }
}
