/*
 * Screen for driving MockTripManager by hand: one button starts or stops the service depending on
 * CmtService.isRunning(), and a spinner chooses how a mock trip is started and stopped. The
 * spinner's second entry depends on whether the account is a tag user, and the chosen position is
 * mapped back to a DriveStartStopMethod in mMethod. The trip button reads mRecordingLevel, which
 * onRecordingLevelChanged keeps current both on resume and from bus events, to decide between
 * starting and stopping. The service and recording labels are refreshed the same way.
 */
package com.talvario.ixviria.app;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talvario.ixviria.R;
import com.talvario.sdk.CLog;
import com.talvario.sdk.CmtService;
import com.talvario.sdk.MockTripManager;
import com.talvario.sdk.types.DriveStartStopMethod;
import com.talvario.sdk.types.RecordingLevel;
import com.talvario.sdk.types.ServiceRunningState;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class ManualRecordFragment extends DwFragment implements View.OnClickListener {

    public static final String TAG = "ManualRecordFragment";
    /**
     * Set only by the spinner's selection listener and read by onClick to pick the start or stop
     * call.
     */
    public DriveStartStopMethod mMethod;
    public MockTripManager mMockTripManager;
    public Spinner mSpinner;
    public TextView mIsServiceRunning;
    public TextView mIsTripRecording;
    public Button mStartStopButton;
    /**
     * Starts at LOW, so a click before any level update takes the start branch.
     */
    public RecordingLevel mRecordingLevel = RecordingLevel.LOW;

    public static ManualRecordFragment newInstance() {
        ManualRecordFragment f = new ManualRecordFragment();
        CLog.v(TAG, "ManualRecordFragment newInstance");
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mLayoutResId = R.layout.fragment_manual_record;
        mTitleResId = R.string.menu_manual_record;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        CLog.v(TAG, "onActivityCreated");
        // Shared by the service button and the trip button below.
        mMockTripManager = MockTripManager.get(getContext());

        mIsServiceRunning = (TextView) mFragmentView.findViewById(R.id.isServiceRunning);
        mIsTripRecording = (TextView) mFragmentView.findViewById(R.id.isTripRecording);

        // start/stop the service
        View btn = mFragmentView.findViewById(R.id.startStopServiceButton);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice uses the running flag at click time; the toast only reports which
                // action was requested.
                if (CmtService.isRunning()) {
                    mMockTripManager.stopService();
                    toast("ManualRecordFragment", "Stopping service", 1);
                } else {
                    mMockTripManager.startService();
                    toast("ManualRecordFragment", "Starting service", 1);
                }
            }
        });

        // start record Trip Button
        mStartStopButton = (Button) mFragmentView.findViewById(R.id.startStopButton);

        // Creating list of manual spinner methods
        mSpinner = (Spinner) mFragmentView.findViewById(R.id.manual_spinner);
        // Order matters: position 0 is manual and position 1 is tag or automatic, and
        // onItemSelected maps these positions back to methods.
        ArrayList<String> mList = new ArrayList<String>();
        mList.add(getString(R.string.manualRecordManual));
        if (mModel.getAccountManager().isTagUser()) {
            mList.add(getString(R.string.mockTagTrip));
        } else {
            mList.add(getString(R.string.mockAutomaticTrip));
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<> (mActivity, android.R.layout.simple_spinner_item, mList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(dataAdapter);

        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 1 checks isTagUser again so the method matches the label built above; a
                // tag user picking position 1 gets TAG and anyone else gets AUTOMATIC.
                switch (pos) {
                    case 0:
                        mMethod = DriveStartStopMethod.MANUAL;
                        break;
                    case 1:
                        if (mModel.getAccountManager().isTagUser()) {
                            mMethod = DriveStartStopMethod.TAG;
                            break;
                        } else {
                            mMethod = DriveStartStopMethod.AUTOMATIC;
                            break;
                        }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The fragment itself handles the click and dispatches on the view id.
        mStartStopButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the current level and service state directly, so the labels and button are correct
        // when the screen returns instead of waiting for the next event.
        onRecordingLevelChanged(mModel.getServiceManager().getRecordingLevel());
        onServiceReadyChanged(CmtService.isRunning() ? ServiceRunningState.RUNNING : ServiceRunningState.NOT_RUNNING);
    }

    @Subscribe
    public void onServiceReadyChanged(ServiceRunningState state) {
        // Any state other than RUNNING shows the "no" string.
        mIsServiceRunning.setText(state == ServiceRunningState.RUNNING ? R.string.yes : R.string.no);
    }

    @Subscribe
    public void onRecordingLevelChanged(RecordingLevel rl) {

        CLog.v(TAG, "onRecordingLevelChanged " + rl);
        // A null level is ignored, which keeps the previous level, button and label.
        if (rl == null) { return; }

        mRecordingLevel = rl;
        // Only HIGH and LOW change the button; any other level is still stored and shows "no" on
        // the recording label.
        switch (rl) {
            case HIGH: {
                showStopButton();
                break;
            }
            case LOW: {
                showStartButton();
                break;
            }
        }
        mIsTripRecording.setText(rl == RecordingLevel.HIGH ? R.string.yes : R.string.no);
    }

    /**
     * Differs from showStopButton only in text and background; both re-enable the button and make
     * it visible.
     */
    private void showStartButton() {
        mStartStopButton.setText(R.string.manualRecordStart);
        mStartStopButton.setBackgroundResource(R.drawable.manual_record_button_green);
        mStartStopButton.setEnabled(true);
        mStartStopButton.setVisibility(View.VISIBLE);
    }

    private void showStopButton() {
        mStartStopButton.setText(R.string.manualRecordStop);
        mStartStopButton.setBackgroundResource(R.drawable.manual_record_button_red);
        mStartStopButton.setEnabled(true);
        mStartStopButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {

        // manual record
        CLog.v(TAG, "onClick, service running=" + CmtService.isRunning());

        switch (view.getId()) {
            case R.id.startStopButton:
                CLog.v(TAG, "startStopButton clicked ");
                // HIGH stops the trip and LOW starts one, each with the selected method; any other
                // stored level makes the click do nothing.
                if ( mRecordingLevel == RecordingLevel.HIGH) {
                    switch (mMethod) {
                        case MANUAL:
                            mMockTripManager.stopDriveManually();
                            break;
                        case AUTOMATIC:
                            mMockTripManager.stopMockDrive(DriveStartStopMethod.AUTOMATIC);
                            break;
                        case TAG:
                            mMockTripManager.stopMockDrive(DriveStartStopMethod.TAG);
                            break;
                    }
                } else if (mRecordingLevel == RecordingLevel.LOW) {
                    switch (mMethod) {
                        case MANUAL:
                            EditText editText = (EditText)
                                    mFragmentView.findViewById(R.id.cannedTripIdentifier);
                            // The identifier is passed as typed, empty or not.
                            String tripIdentifier = editText.getText().toString();
                            mMockTripManager.startDriveManually(tripIdentifier);
                            // Cleared after the start call so the next manual trip begins with an
                            // empty field.
                            editText.setText("");
                            break;
                        case AUTOMATIC:
                            mMockTripManager.startMockDrive(DriveStartStopMethod.AUTOMATIC);
                            break;
                        case TAG:
                            mMockTripManager.startMockDrive(DriveStartStopMethod.TAG);
                            break;
                    }
                }
                break;
        }
    }
}
