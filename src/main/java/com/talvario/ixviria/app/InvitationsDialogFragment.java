/*
 * Shows one group invitation per dialog and lets the user join or ignore it. The first invitation
 * in the argument list becomes the current one and the rest are held in mInvitationRelationships.
 * When the dialog is dismissed with no join and no error, the remainder goes back to the activity,
 * which shows the next dialog. Joining runs a chain of Observers: sync invitations, confirm the
 * invitation still exists, optionally confirm and leave the existing family group, then accept.
 * Each observer built here stores its Disposable in mOnCloseDisposable so that onPause can cancel
 * the pending step.
 */
package com.talvario.ixviria.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.bumptech.glide.Glide;
import com.talvario.ixviria.R;
import com.talvario.ixviria.groups.GroupException;
import com.talvario.ixviria.groups.GroupManager;
import com.talvario.ixviria.groups.Invitation;
import com.talvario.ixviria.types.groups.Group;
import com.talvario.ixviria.types.groups.Relationship;
import com.talvario.ixviria.widgets.RoundedImageView;
import com.talvario.sdk.CLog;
import com.talvario.sdk.Model;
import com.talvario.sdk.util.StringUtils;

import app.listeners.InvitationRejectTouchListener;
import app.listeners.InvitationsDismissListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

public class InvitationsDialogFragment extends AppCompatDialogFragment implements DialogInterface.OnDismissListener {

  /**
   * Also passed to showFragment and toast, so it identifies this dialog as well as tagging log
   * lines.
   */
  public static final String TAG = InvitationsDialogFragment.class.getSimpleName();  // used for logging
  /**
   * Key for the Parcelable invitation list; createInvitationArgument writes it and
   * onActivityCreated reads it.
   */
  public static final String INVITATIONS_BUNDLE_KEY = "INVITATIONS";

  // Instance Variables
  public ViewGroup mFragmentLayout;
  public int mStyle;
  public int mTheme;
  public Model mModel;
  public int mFragmentTitle;
  public int mLayoutId;
  public DwApp mActivity; // This is instantiated as Activity is created
  public Disposable mOnCloseDisposable = null; // Subscription of the pending group operation, disposed on pause
  /**
   * Head of the argument list; every message, accept and reject in this dialog refers to it.
   */
  public Invitation mCurrentInvitation;
  /**
   * Invitations still to show after the current one. The join flow's sync step rebuilds it from
   * fresh server data, and onDismiss passes it on.
   */
  public ArrayList<Invitation> mInvitationRelationships = null;
  /**
   * Set by closeWithError; onDismiss then stops and does not show the next invitation.
   */
  public boolean mWasErrorP = false;
  /**
   * Set once acceptance completes; like the error flag, it stops onDismiss from showing further
   * invitations.
   */
  public boolean mJoinedGroupP = false;
  
  {
    // The constructor also passes these same values to setStyle.
    mStyle = AppCompatDialogFragment.STYLE_NORMAL;
    mTheme = R.style.Base_Theme_AppCompat_Light_Dialog_Alert;
  }

  /**
   * setStyle is called here, before any dialog exists, so the style is in place when the dialog is
   * built.
   */
  public InvitationsDialogFragment() {
    {
      mFragmentTitle = R.string.family_invitations_fragment_title;
      mLayoutId = R.layout.fragment_family_invitation;
    }
    // Required empty public constructor
    setStyle(STYLE_NORMAL, R.style.Base_Theme_AppCompat_Light_Dialog_Alert);
  }

  /**
   * The returned fragment has no arguments. Before it is shown, the caller must set a bundle from
   * createInvitationArgument holding at least one invitation, or onActivityCreated fails.
   */
  public static InvitationsDialogFragment newInstance() {
    InvitationsDialogFragment fragment = new InvitationsDialogFragment();
    return fragment;
  }

  /**
   * Example: a bundle holding invitations [A, B, C] shows A, and dismissing that dialog normally
   * opens a new one built from [B, C].
   */
  public static Bundle createInvitationArgument(ArrayList<Invitation> invitations) {
    Bundle dateArguments = new Bundle();
    dateArguments.putParcelableArrayList(INVITATIONS_BUNDLE_KEY, invitations);
    return dateArguments;
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Precondition: the arguments hold a non-empty invitation list under INVITATIONS_BUNDLE_KEY. A
    // missing key, a null list or an empty list all raise IllegalStateException.
    Bundle arguments = getArguments();
    mInvitationRelationships = new ArrayList<>();
    if (arguments.containsKey(INVITATIONS_BUNDLE_KEY)) {
      mInvitationRelationships = arguments.getParcelableArrayList(INVITATIONS_BUNDLE_KEY);
      if(mInvitationRelationships == null || mInvitationRelationships.size() == 0) {
        throw new IllegalStateException("Can't display Invitation dialog with no data");
      }
    } else {
      throw new IllegalStateException("Can't display Invitation dialog with no data");
    }

    // Example: [A, B, C] gives current A and remaining [B, C]. The sub-list is copied into a new
    // ArrayList so the remainder does not stay a view over the argument list.
    mCurrentInvitation = mInvitationRelationships.get(0);
    mInvitationRelationships = new ArrayList<>(mInvitationRelationships.subList(1, mInvitationRelationships.size()));
    // Assumes the host activity is a DwApp; its model, toast and showFragment are used throughout.
    mActivity = (DwApp) getActivity();
    mModel = mActivity.getModel();
    // Dismissal is routed to this fragment's onDismiss, which decides whether the next invitation
    // is shown.
    final Dialog dialog = getDialog();
    dialog.setTitle(mFragmentTitle);
    dialog.setOnDismissListener(this);

    // mFragmentLayout was inflated in onCreateView, which runs before onActivityCreated, so the
    // lookups find the dialog's views.
    RoundedImageView imageView = mFragmentLayout.findViewById(R.id.rimg_profile_photo);
    TextView abvView = mFragmentLayout.findViewById(R.id.txt_member_name_abv);

    // Shows the inviter's photo when a URL exists; otherwise the image is hidden and a text
    // abbreviation of the inviter's profile takes its place.
    if(mCurrentInvitation.getPhotoUrl() != null) {
      imageView.setVisibility(View.VISIBLE);
      abvView.setVisibility(View.GONE);
      Glide.with(mActivity)
              .load(mCurrentInvitation.getPhotoUrl())
              .placeholder(R.drawable.photo_default)
              .into(imageView);
    } else {
      imageView.setVisibility(View.GONE);
      abvView.setVisibility(View.VISIBLE);
      abvView.setText(GroupManager.getMemberAbv(mCurrentInvitation.getInviterProfile()));
    }

    // set invitation message
    TextView dialog_message = mFragmentLayout.findViewById(R.id.txt_invitation_greeting);
    String highlightColor;
    // Picks the colour with Context.getColor on newer SDKs and Resources.getColor on older ones,
    // then converts it to a hex string for the markup.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      highlightColor = StringUtils.getColorHEXString(mActivity.getColor(R.color.family_invitations_inviter_highlight_color), false);
    } else {
      highlightColor = StringUtils.getColorHEXString(mActivity.getResources().getColor(R.color.family_invitations_inviter_highlight_color), false);
    }
    // The greeting is formatted with the highlight colour, the inviter name and the group name,
    // and the result is then parsed as HTML.
    String html = mActivity.getResources().getString(
        R.string.family_invitations_greeting,
        highlightColor, // highlight inviter name
        mCurrentInvitation.getInviterName(),
        mCurrentInvitation.getNameOfGroup());

    // On N and above the mode must be given; the single-argument call is used below N.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      dialog_message.setText(Html.fromHtml(html,Html.FROM_HTML_MODE_LEGACY));
    } else {
      dialog_message.setText(Html.fromHtml(html));
    }


    Button join_button = (Button) mFragmentLayout.findViewById(R.id.but_join_group);
    // Join first syncs invitations, so that accepting is checked against the current server list
    // rather than the list passed in.
    join_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        GroupManager.get().synch(
            GroupManager.SynchType.INVITATIONS,
            getOnAcceptSynchObserver());
      }
    });

    // Handles the outcome of ignoring the invitation; it is handed to
    // InvitationRejectTouchListener together with this fragment.
    Observer<Integer> onRejectInvitationObserver = new Observer<Integer>() {
      @Override public void onSubscribe(Disposable disposable) {
        mOnCloseDisposable = disposable;
      }
      @Override public void onNext(Integer integer) {
        mOnCloseDisposable = null;
      }
      @Override public void onError(Throwable e) {
        mOnCloseDisposable = null;
        String error = null;

        if (e instanceof UnknownHostException) {
          error = mActivity.getResources().getString(R.string.family_error_no_network);     // No Connectivity
        } else if (e instanceof GroupException && ((GroupException)e).getResponseCode() == 404) {
          String toastMessage = mActivity.getResources().getString(R.string.family_invitations_reject_non_existent_invitation);
          mActivity.toast(TAG, toastMessage, Toast.LENGTH_LONG);
          dismiss();
          return;
        } else {
          error = mActivity.getResources().getString(R.string.family_error_generic_system);
        }
        String errorToastMessage = mActivity.getResources().getString(
            R.string.family_invitations_error_reject_invitation,
            error);
        // Because closeWithError sets mWasErrorP, no remaining invitation is shown after a failed
        // reject.
        closeWithError(e, errorToastMessage);
      }
      @Override public void onComplete() {
        // Neither flag is set on a successful reject, so dismissing here leads onDismiss to show
        // the next invitation if one remains.
        closeWithSuccess(
            mActivity.getString(R.string.family_invitations_reject_invitation,
                mCurrentInvitation.getInviterName()));
        GroupManager.get().notifyGroupStatusChanged();
      }
    };

    TextView ignoreButtonText = mFragmentLayout.findViewById(R.id.but_txt_ignore_invitation);
    // Ignore is wired through a touch listener rather than a click listener, which is why the
    // method carries the ClickableViewAccessibility suppression.
    ignoreButtonText.setOnTouchListener(new InvitationRejectTouchListener(this, onRejectInvitationObserver));
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    mFragmentLayout = (ViewGroup)inflater.inflate(mLayoutId, container, false);
    // The view is kept in mFragmentLayout because onActivityCreated looks up its children later.
    return mFragmentLayout;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    // Example: the remaining list is [B, C] and A was ignored, so a new dialog opens for [B, C].
    // After a join or any error, nothing further is shown.
    if (mInvitationRelationships.size() > 0 && !mJoinedGroupP && !mWasErrorP) {
      // Show the next pending invitation unless a group was joined or an error occurred.
      Bundle arguments = InvitationsDialogFragment.createInvitationArgument(mInvitationRelationships);
      mActivity.showFragment(TAG, arguments);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    // Dispose of any existing disposable
    if(mOnCloseDisposable != null) {mOnCloseDisposable.dispose();}
    mOnCloseDisposable = null;
    super.onPause();
  }

  /**
   * Leaves mWasErrorP unchanged, so after this dismiss the queue continues unless mJoinedGroupP
   * was set first.
   */
  public void closeWithSuccess(String toastMessage) {
    Toast.makeText(mActivity, toastMessage, Toast.LENGTH_SHORT).show();
    mOnCloseDisposable = null;
    dismiss();
  }

  public void closeWithError(Throwable e, String errorToastMessage) {
    // CLog.e takes an Exception, so a Throwable that is not one is logged by its text alone.
    if (e instanceof Exception) {
      CLog.e(TAG, e.toString(), (Exception) e);
    } else {
      CLog.e(TAG, e.toString());
    }
    Toast.makeText(mActivity, errorToastMessage, Toast.LENGTH_SHORT).show();
    mWasErrorP = true;
    mOnCloseDisposable = null;
    dismiss();
  }

  /**
   * Opens a separate confirmation alert over the invitation dialog. The group passed in is used
   * only by the leave observer's log messages.
   */
  private void showDeleteConfirmationDialog(Group group) {
    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

    builder.setTitle(R.string.family_invitations_join_group_confirmation_dialog_title);
    // Administrators get a different confirmation message from other members.
    if (GroupManager.get().isAdministratorP()) {
      builder.setMessage(R.string.family_invitations_join_group_confirmation_dialog_message_admin);
    } else {
      builder.setMessage(R.string.family_invitations_join_group_confirmation_dialog_message);
    }
    builder.setPositiveButton(R.string.family_invitations_join_group_confirmation_dialog_positive, (di, i) -> {
      // The target group's existence is checked before the current group is left, so the user is
      // not removed for a group that has gone away.
      GroupManager.get().testGroupExists(
          mCurrentInvitation.getGroupToJoin().getId(),
          getCheckTargetGroupExistsObserver(group));
    });
    builder.setNegativeButton(R.string.family_invitations_join_group_confirmation_dialog_negative, InvitationsDismissListener.INSTANCE);
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }

    /**
     * Get onAcceptSynchObserver Observer to check the synched invitations. The observer checks that the invitation
     * still exists and, if the user already belongs to a Family group, prompts the user to confirm leaving it
     * before joining the new family.
     */
  private Observer<GroupManager> getOnAcceptSynchObserver() {
    return new Observer<GroupManager>() {
      @Override
      public void onError(Throwable e) {
        mOnCloseDisposable = null;
        String error = null;

        if (e instanceof UnknownHostException) {
          error = mActivity.getResources().getString(R.string.family_error_no_network);     // No Connectivity
        } else {
          error = mActivity.getResources().getString(R.string.family_error_generic_system);
        }
        String errorToastMessage = mActivity.getResources().getString(
            R.string.family_error_accepting_invitation,
            error,
            mCurrentInvitation.getNameOfGroup());
        closeWithError(e, errorToastMessage);
      }
      @Override
      public void onSubscribe(Disposable disposable) {
        mOnCloseDisposable = disposable;
      }
      @Override
      public void onNext(GroupManager groupManager) {
        // The sync finished, so there is no longer a pending operation to cancel.
        mOnCloseDisposable = null;

        int invitedId = mCurrentInvitation.getGroupToJoin().getId();
        boolean invitedIdExists = false;

        // The remaining list is rebuilt from the synced data, keeping only invitations with a
        // group id above the current one.
        mInvitationRelationships= new ArrayList<>();

        Iterator<Invitation> iter = groupManager.getInvitations().iterator();
        Invitation next;
        while (iter.hasNext()) {
          next = iter.next();
          // Example: current id 5 and synced ids 3, 5 and 8 give invitedIdExists true and a
          // remaining list of [8]; id 3 is dropped.
          if(next.getGroupToJoin().getId() > invitedId) {
            mInvitationRelationships.add(next);
          }
          if(next.getGroupToJoin().getId() == invitedId) {
              invitedIdExists = true;
          }
        }


        // If the user already belongs to a family group, they must confirm leaving it; otherwise
        // the invitation is accepted directly.
        if(invitedIdExists) {
          Group userGroup = groupManager.getFamilyGroup();
          if(userGroup != null) {
            showDeleteConfirmationDialog(userGroup);
          } else { // No current family group
            mCurrentInvitation.accept(getOnAcceptInvitationObserver());
          }
        } else {
          // This invitation no longer exists
          String toastMessage = mActivity.getResources().getString(R.string.family_error_join_non_existent_group,
              mCurrentInvitation.getInviterName());
          mActivity.toast(TAG, toastMessage, Toast.LENGTH_LONG);
          // Dismissed without an error flag, so onDismiss may show the next invitation from the
          // rebuilt list.
          dismiss();
        }
      }
      @Override
      public void onComplete() {}
    };
  }

  /**
   * Observes leaving the user's current group. Only completion matters; onNext is ignored, and the
   * error text differs for administrators.
   */
  public Observer<Boolean> getOnLeaveGroupObserver(Group existing) {
    return new Observer<Boolean>() {
      @Override
      public void onError(Throwable e) {
        mOnCloseDisposable = null;
        String error = null;

        if (e instanceof UnknownHostException) {
          error = mActivity.getResources().getString(R.string.family_error_no_network);     // No Connectivity
        } else {
          error = mActivity.getResources().getString(R.string.family_error_generic_system);
        }

        String errorToastMessage = "";
        if (GroupManager.get().isAdministratorP()) {
          errorToastMessage = mActivity.getResources().getString(
              R.string.family_error_delete_group,
              error);
        } else {
          errorToastMessage = mActivity.getResources().getString(
              R.string.family_error_leave_group,
              error,
              mCurrentInvitation.getInviterName());
        }

        // The same fallback as in closeWithError: only an Exception is passed as the log's
        // throwable argument.
        if (e instanceof Exception) {
          CLog.e(TAG,
              new StringBuilder()
                  .append("Failed to leave group, ").append(existing)
                  .toString(),
              (Exception) e);
        } else {
          CLog.e(TAG,
              new StringBuilder()
                  .append("Failed to leave group, ").append(existing).append(": ").append(e.toString())
                  .toString());
        }
        closeWithError(e, errorToastMessage);
      }
      @Override
      public void onSubscribe(Disposable disposable) {
        mOnCloseDisposable = disposable;
      }
      @Override
      public void onNext(Boolean result) {}
      @Override
      public void onComplete() {
        mOnCloseDisposable = null;
        CLog.i(TAG,
            new StringBuilder()
                .append("Left group: ")
                .append(existing)
                .toString());
        // Successfully left the group - try again
        mCurrentInvitation.accept(getOnAcceptInvitationObserver());
      }
    };
  }

  /**
   * Observes acceptance of the current invitation; completion alone signals success.
   */
  public Observer<Relationship> getOnAcceptInvitationObserver() {
    return new Observer<Relationship>() {
      @Override
      public void onError(Throwable e) {
        mOnCloseDisposable = null;
        String error = null;

        if (e instanceof UnknownHostException) {
          error = mActivity.getResources().getString(R.string.family_error_no_network);     // No Connectivity
        } else {
          error = mActivity.getResources().getString(R.string.family_error_generic_system);
        }
        String errorToastMessage = mActivity.getResources().getString(
            R.string.family_error_accepting_invitation,
            error,
            mCurrentInvitation.getNameOfGroup());
        closeWithError(e, errorToastMessage);
      }
      @Override
      public void onSubscribe(Disposable disposable) {
        mOnCloseDisposable = disposable;
      }
      @Override
      public void onNext(Relationship relationship) {}
      @Override
      public void onComplete() {
        mOnCloseDisposable = null;
        GroupManager.get().setShouldShowFamilyCard(true);
        GroupManager.get().notifyGroupStatusChanged();
        // Set before closeWithSuccess calls dismiss, so that onDismiss sees the join and shows no
        // further invitations.
        mJoinedGroupP = true;
        closeWithSuccess(mActivity.getString(R.string.family_invitations_successfully_join, mCurrentInvitation.getNameOfGroup()));
      }
    };
  }

  /**
   * Receives whether the invited group still exists. If it does, the user's current group is left
   * next; if not, the dialog only toasts and dismisses.
   */
  private Observer<Boolean> getCheckTargetGroupExistsObserver(Group groupToLeaveIfTargetExists) {
    return new Observer<Boolean>() {
      @Override public void onSubscribe(Disposable disposable) {
        mOnCloseDisposable = disposable;
      }
      @Override public void onNext(Boolean targetGroupExists) {
        mOnCloseDisposable = null;
        if(targetGroupExists) {
          GroupManager.get().leaveCurrentGroup(getOnLeaveGroupObserver(groupToLeaveIfTargetExists));
        } else {
          String toastMessage = mActivity.getResources().getString(
              R.string.family_error_join_non_existent_group,
              mCurrentInvitation.getInviterName());
          mActivity.toast(TAG, toastMessage, Toast.LENGTH_LONG);
          // No error flag is set here, so onDismiss may still move on to the next queued
          // invitation.
          dismiss();
        }
      }
      @Override public void onError(Throwable e) {
        mOnCloseDisposable = null;
        String error = null;

        if (e instanceof UnknownHostException) {
          error = mActivity.getResources().getString(R.string.family_error_no_network);     // No Connectivity
        } else {
          error = mActivity.getResources().getString(R.string.family_error_generic_system);
        }
        String errorToastMessage = mActivity.getResources().getString(
            R.string.family_error_accepting_invitation,
            error,
            mCurrentInvitation.getNameOfGroup());
        closeWithError(e, errorToastMessage);
      }
      @Override
      public void onComplete() {}
    };
  }
}
