package app.ixviria.screens;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.talvario.ixviria.R;
import com.talvario.ixviria.app.DwApplication;
import com.talvario.ixviria.app.LinkTagScanFragment;
import com.talvario.ixviria.ui.ContactUsFragment;
import com.talvario.ixviria.util.ErrorDialog;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.SetTagUserResponse;

import com.bumptech.glide.Glide;
import com.squareup.otto.Subscribe;

/**
 * Tag-linking screen for one vehicle. It adds failure dialogs and a listener for tag-user
 * responses on the event bus.
 */
public class VehicleTagLinkFragment extends LinkTagScanFragment {
	
	public static final int DEFAULT_ID = 0;
	
	/**
	 * Starts true, so addPhoneOnlyButton adds nothing until this is cleared.
	 */
	public boolean phoneSensorEnabled = true;
	public VehicleTagLinkFragment.TagUserEventListener tagUserListener;

	/**
	 * Values go into the arguments Bundle so they survive fragment recreation. The keys
	 * "vehicle_id" and "vehicle_id_text" must match whatever reads them back.
	 */
	public static VehicleTagLinkFragment newInstance2(long vehicleId, String vehicleIdText) {

	        VehicleTagLinkFragment fragment = new VehicleTagLinkFragment();
	        Bundle args = new Bundle();
	        args.putString("vehicle_id_text", vehicleIdText);
	        args.putLong("vehicle_id", vehicleId);
	        fragment.setArguments(args);
	        CLog.v(TAG, "LinkTagScanFragment newInstance");
	        return fragment;
	}


	@Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ImageView tagImage = mFragmentView.findViewById(R.id.tag_button_press);

        Glide.with(requireContext())
                .asGif()
                .load(R.raw.link_sensor)
                .into(tagImage);		    }

	/**
	 * Creates the Fragment and all necessary variables.
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created once per instance, so onResume registers and onPause unregisters the same
		// object.
		tagUserListener = new VehicleTagLinkFragment.TagUserEventListener();
	}

	/**
	 * Called when the Fragment is no longer resumed. Unregisters the tag user listener from the event bus.
	 */
	@Override
	public void onPause() {
		super.onPause();
		BusProvider.getInstance().unregister(tagUserListener);
	}

	/**
	 * Called when the Fragment is visible to the user and actively running.
	 * Registers the tag user listener on the event bus and loads the linked vehicles.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Balanced by the unregister in onPause. Linked vehicles are reloaded on every resume, not
		// only the first.
		BusProvider.getInstance().register(tagUserListener);
		mModel.getVehicleTagsManager().loadLinkedVehicles(new VehiclesCallback(this));

	}

	/**
	 * Finishes linking the tag and shows the failure dialog.
	 * 
	 * @param title text shown as the message of the Dialog
	 */
	@Override
	public void showFailureDialog(String title) {
		
		// Linking is ended before the dialog is built, whichever button the user then presses.
		mModel.getVehicleTagsManager().finishLinkingTag();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.tagLinkFailedTitle);
        builder.setMessage(title);
        builder.setPositiveButton(R.string.OK, new VehiclesDialogClickListener(this));	
        addPhoneOnlyButton(builder);
        // Not cancelable, so back or an outside touch cannot close it; the user must pick a
        // button.
        builder.setCancelable(false); 			        
        builder.show();
	}	
	
	@Override
	public void showHaveQueryFragment() {
		DwApplication.AppAnalyticsSingleton.logButtonPressAnalytics(mAnalyticsTitle,
				getString(R.string.analytics_action_help_email));
		mActivity.showFragment("ContactUsFragment", ContactUsFragment.newInstance(true));
	}
	
	/**
	 * Shows the Dialog asking the user to either log a query or cancel.
	 * 
	 * @param title title of the Dialog
	 * @param description description of the Dialog
	 */
	@Override
	public void showQueryCancelDialog(String title, String description)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());        
        builder.setTitle(title);
        builder.setMessage(description);
        builder.setPositiveButton(getString(R.string.tagLinkFailedLogQuery), new QueryDialogClickListener(this));
        builder.setNegativeButton(R.string.tagLinkFailedCancel, new FinishLinkingTagListener(this));
        addPhoneOnlyButton(builder);
        // As with the other dialogs, only a button press closes this one.
        builder.setCancelable(false); 			        
        builder.show();		
	}
	
	/**
	 * Shows the Dialog asking the user to either try linking the tag again or cancel.
	 * 
	 * @param title title of the Dialog
	 * @param description description of the Dialog
	 */
	@Override
	public void showTryAgainCancelDialog(String title, String description) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());        
        builder.setTitle(title);
        builder.setMessage(description);
        builder.setPositiveButton(getString(R.string.tagLinkFailedTryAgain), new LinkTagClickListener(this));
        builder.setNegativeButton(R.string.cancel, new FinishLinkingTagCancelListener(this));
        addPhoneOnlyButton(builder);
        builder.setCancelable(false); 			        
        builder.show();
	}

	public final AlertDialog.Builder addPhoneOnlyButton(AlertDialog.Builder builder) {
		// The neutral button appears only when the phone sensor is disabled and
		// phoneOnlyFeatureEnabled is true. The same builder is returned either way.
		if (!phoneSensorEnabled && getResources().getBoolean(R.bool.phoneOnlyFeatureEnabled)) {
			builder.setNeutralButton(R.string.continue_recording_without_phone, new DisableTagUserClickListener(this));
		}
		return builder;
    }

	
	public class TagUserEventListener {
        @Subscribe
        public void onUpdateTagUser(SetTagUserResponse tagUserResponse) {
            // A false tagUser moves on to sensor activation. A true value shows a generic
            // try-again error.
            if (!tagUserResponse.tagUser) {
                mActivity.showFragment("ActivateSensorFragment");
            } else {
                showErrorDialog(new ErrorDialog(getString(R.string.something_went_wrong), getString(R.string.please_try_again_later)));
            }
        }
    }
}
