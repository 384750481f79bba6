/*
 * Dialog fragment where the user reports feedback on the marker currently selected in the trip
 * detail activity. newInstance puts the event type in the arguments and hands over the activity;
 * onCreateDialog builds the form from the activity's currentMarker, and sending goes through the
 * activity's collectAndSendFeedbackData. While the fragment is resumed, an inner Subscriber is
 * registered on the shared bus. It receives profile updates, which finish a send that was waiting
 * for an email, and the server's feedback response, which shows a success or error dialog.
 */
package com.talvario.ixviria.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.talvario.ixviria.R;
import com.talvario.ixviria.util.ErrorCodeToErrorMessage;
import com.talvario.sdk.CLog;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.MapEventType;
import com.talvario.sdk.types.MapFeedbackResponse;
import com.talvario.sdk.types.Profile;

import com.common.resources.util.MessageBuilder;
import com.squareup.otto.Subscribe;

import app.listeners.TripDetailFeedbackShowListener;

public class TripDetailFeedbackDialog extends AppCompatDialogFragment {
   private static final String ARG_TYPE = "type";
   public static final String TAG = "TripDetailFeedbackDialog";
   /**
    * Set only by newInstance and not saved with the fragment state, so it is null after the system
    * recreates the fragment.
    */
   TripDetailActivity mActivity;
   public DwApplication mApp;
   EditText mExpectedSpeedLimit;
   EditText mFeedbackComment;
   /**
    * Tracks bus registration so onResume and onPause never register or unregister the subscriber
    * twice.
    */
   public boolean mIsLocalBusRegistered = false;
   private TextView mExpectedSpeedLimitUnits;
   private RelativeLayout mSpeedFeedbackContainer;
   public androidx.appcompat.app.AlertDialog dialog;
   /**
    * Registered on the bus in place of the fragment itself; its handlers forward to or act on this
    * dialog.
    */
   public Subscriber mSubscriber = new Subscriber();
   /**
    * Set when the email prompt is shown, so a later successful profile carrying an email sends the
    * held feedback.
    */
   boolean mEmailDialogShown = false;

   public static TripDetailFeedbackDialog newInstance(MapEventType type, TripDetailActivity activity) {
      TripDetailFeedbackDialog feedbackDialog = new TripDetailFeedbackDialog();
      Bundle arguments = new Bundle();
      arguments.putParcelable("type", type);
      feedbackDialog.setArguments(arguments);
      feedbackDialog.mActivity = activity;
      feedbackDialog.mApp = (DwApplication)activity.getApplication();
      return feedbackDialog;
   }

   private void showSpeeding() {
      this.mSpeedFeedbackContainer.setVisibility(View.VISIBLE);
      // The units text is replaced only for kilometres; otherwise it is left as the layout sets
      // it.
      if (!this.mActivity.isMilesPreferred()) {
         this.mExpectedSpeedLimitUnits.setText(R.string.mapFeedbackExpectedSpeedLimitKPH);
      }

      EditText speedLimit = this.mExpectedSpeedLimit;
      // Making the field focusable in touch mode lets requestFocus put the cursor in the speed
      // limit field at once.
      speedLimit.setFocusableInTouchMode(true);
      speedLimit.requestFocus();
   }

   /**
    * Recreated by the system without newInstance, the dialog has neither the activity nor the
    * marker it reports on, so it closes instead of being shown again.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (this.mActivity == null) {
         this.setShowsDialog(false);
         this.dismissAllowingStateLoss();
      }
   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      MapEventType type = (MapEventType)this.getArguments().getParcelable("type");
      androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this.getActivity());
      View view = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_trip_feedback_dialog, null);
      builder.setView(view);
      this.mSpeedFeedbackContainer = (RelativeLayout)view.findViewById(R.id.speed_feedback_container);
      this.mExpectedSpeedLimit = (EditText)view.findViewById(R.id.expected_speed_limit_edit);
      this.mExpectedSpeedLimitUnits = (TextView)view.findViewById(R.id.expected_speed_limit_units);
      this.mFeedbackComment = (EditText)view.findViewById(R.id.feedback_comment);
      // Only speeding events reveal the expected speed limit input.
      if (type.equals(MapEventType.SPEEDING)) {
         this.showSpeeding();
      }

      // Title and message copy the marker that the info window adapter last stored; a null or
      // empty snippet leaves the dialog without a message.
      builder.setTitle(this.mActivity.currentMarker.getTitle());
      String message = this.mActivity.currentMarker.getSnippet();
      if (message != null && !message.isEmpty()) {
         builder.setMessage(message);
      }

      // The positive button is created without a listener; TripDetailFeedbackShowListener, given
      // this fragment, is attached for when the dialog appears.
      builder.setPositiveButton(this.getString(R.string.trip_detail_feedback_positive_button), null);
      builder.setNegativeButton(this.getString(R.string.trip_detail_feedback_negative_button), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialogInterface, int which) {
            // Nothing to do; the dialog closes on its own.
         }
      });
      this.dialog = builder.create();
      // -1 is the ARGB int 0xFFFFFFFF, so the window background is opaque white.
      this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(-1));
      this.dialog.setOnShowListener(new TripDetailFeedbackShowListener(this));
      this.dialog.show();
      return this.dialog;
   }

   @Override
   public void onPause() {
      super.onPause();
      // Unregistering on pause means bus events reach the dialog only while it is resumed.
      if (this.mIsLocalBusRegistered) {
         BusProvider.getInstance().unregister(this.mSubscriber);
         this.mIsLocalBusRegistered = false;
      }

   }

   @Subscribe
   public void onProfileChanged(Profile profile) {
      // Only a successful profile update that carries an email, arriving after the email prompt,
      // triggers the send; other updates are ignored.
      if (profile.isSuccess) {
         if (this.mEmailDialogShown && profile.email != null) {
            // Sends the same trimmed comment and speed limit as the send button's click path.
            this.mActivity.collectAndSendFeedbackData(MessageBuilder.getTrimmedText(this.mFeedbackComment), this.mExpectedSpeedLimit.getText().toString().trim());
         }

      }
   }

   @Override
   public void onResume() {
      super.onResume();
      if (!this.mIsLocalBusRegistered) {
         BusProvider.getInstance().register(this.mSubscriber);
         this.mIsLocalBusRegistered = true;
      }

   }

   public class Subscriber {
      private Subscriber() {
      }

      @Subscribe
      public void onProfileChanged(Profile profile) {
         TripDetailFeedbackDialog.this.onProfileChanged(profile);
      }

      @Subscribe
      public void onMapFeedbackResponse(MapFeedbackResponse response) {
         CLog.v("TripDetailFeedbackDialog", "onMapFeedbackResponse " + response);
         // On success a confirmation dialog appears, and its OK button also takes the activity out
         // of interactive mode.
         if (response.isSuccess) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TripDetailFeedbackDialog.this.mActivity);
            builder.setTitle(R.string.supportEmailSuccessTitle).setMessage(R.string.supportEmailSuccessBody).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialogInterface, int which) {
                  dialogInterface.dismiss();
                  TripDetailFeedbackDialog.this.mActivity.stopInteractiveMode();
               }
            });
            builder.create().show();
         } else {
            // Failures are logged to analytics and turned into a message by
            // ErrorCodeToErrorMessage, using the server error code strings, the OK and sorry
            // labels and the network error text.
            DwApplication.AppAnalyticsSingleton.logResultAnalytics(TripDetailFeedbackDialog.this.getString(R.string.analytics_trip_feedback), TripDetailFeedbackDialog.this.getString(R.string.analytics_response_map_feedback_failed));
            (new ErrorCodeToErrorMessage<>("TripDetailFeedbackDialog")).showErrorInDialog(TripDetailFeedbackDialog.this.mActivity, response, R.array.appserver_error_code_strings, R.string.ok, R.string.sorry, R.string.network_error_body);
         }

      }
   }
}
