/*
 * Turns server error responses into user-facing text, shown either in a caller-supplied error
 * group with header and body TextViews or in an AlertDialog. A numeric error code, sometimes
 * refined from the conflicting fields the server lists, indexes into string-array resources whose
 * entries are parsed as HTML. A network failure (httpCode -1) or a code with no message falls back
 * to the check-network string. T binds each instance to a response type; TAG only labels log
 * output.
 */
package com.talvario.ixviria.util;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvario.sdk.CLog;
import com.talvario.sdk.types.AppServerErrorCode;
import com.talvario.sdk.types.AppServerResponse;
import com.talvario.sdk.types.AppServerResponseException;

import vendor.ui.dialog.listener.DialogListeners;
import com.common.resources.util.MessageBuilder;

import java.util.List;

public class ErrorCodeToErrorMessage<T extends AppServerResponse> {

	public final String TAG;
	
	public ErrorCodeToErrorMessage(String tag) {
		TAG = tag;
	}

	/**
	 * Returns null for a null error, for code 0 or below, or when the code is past the end of
	 * errorMessages, so callers must supply a fallback.
	 */
	private static Spanned convertErrorCodeToErrorMessage(String TAG, AppServerResponseException errorResult, String[] errorMessages) {

		if (errorResult == null) {
			return null;
		}

		errorResult.errorCode.getKey();

		CLog.v(TAG, "errorResult=" + errorResult);

		int errorCode = errorResult.errorCode.getKey();
		// Only codes 1 and 7 are refined by conflict fields; other codes index the array
		// unchanged.
		if (errorCode == 1 || errorCode == 7) {
			if (errorResult.errorInfo != null) {
				List<String> conflictFields = errorResult.errorInfo.conflictFields;
				if (conflictFields != null) {
					// Fields are scanned in order, so when both "username" and "email" appear, the
					// one listed later decides the code.
					for (String conflictField : conflictFields) {
						CLog.v(TAG, "conflictField=" + conflictField);
						if ("username".equals(conflictField)) {
							errorCode = AppServerErrorCode.UNIQUENESS_FAILURE.getKey();
						}

						if ("email".equals(conflictField)) {
							errorCode = AppServerErrorCode.ALREADY_REGISTERED.getKey();
						}
					}
					// The policy pair is checked after the loop and overrides any username or
					// email mapping, e.g. ["email", "policy_number", "policy_index"] yields
					// POLICY_NOT_UNIQUE.
					if (conflictFields.contains("policy_number") && conflictFields.contains("policy_index")) {
						errorCode = AppServerErrorCode.POLICY_NOT_UNIQUE.getKey();
					}
				}
			}
		}

		// The code is used directly as an array index, e.g. code 3 with a five-entry array returns
		// the parsed HTML of entry 3.
		if (errorMessages != null && errorCode > 0 && errorCode < errorMessages.length) {
			return Html.fromHtml(errorMessages[errorCode]);
		}

		return null;
	}

	private static AlertDialog createErrorDialog(Context context, Spanned errorMessage, int positiveButtonTitle, int dialogTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(dialogTitle);
		builder.setMessage(errorMessage);
		builder.setCancelable(true);
		// The click goes to the shared DialogListeners.DIALOG_CLICK listener; cancelable lets back
		// or outside taps dismiss the dialog.
		builder.setPositiveButton(context.getString(positiveButtonTitle), DialogListeners.DIALOG_CLICK);
		return builder.create();
	}

	/**
	 * Expects errorResult non-null; the same error is mapped twice, against the message array and
	 * the header array, so both arrays must be ordered by the same codes.
	 */
	public void showError(Context context, T errorResult, ViewGroup errorGroup, TextView errorHeader, TextView errorText, int errorMessagesId, int checkNetworkId, int errorHeaderId) {
		CLog.v(TAG, "ErrorReq " + errorResult);

		// httpCode -1 is treated as no server reply: only the check-network text is shown and the
		// header is hidden.
		if (errorResult.httpCode == -1) {
			errorText.setText(context.getString(checkNetworkId));
			errorGroup.setVisibility(View.VISIBLE);
			errorHeader.setVisibility(View.GONE);
			errorText.setVisibility(View.VISIBLE);
		} else {
			final Spanned errorMessage = convertErrorCodeToErrorMessage(TAG, errorResult.errorResult, context.getResources().getStringArray(errorMessagesId));
			final Spanned errorHeaderMessage = convertErrorCodeToErrorMessage(TAG, errorResult.errorResult, context.getResources().getStringArray(errorHeaderId));

			// The header is shown only when a body message was found; its text may still be null
			// if the header array has no entry for the code.
			if (errorMessage == null) {
				errorText.setText(context.getString(checkNetworkId));
				errorGroup.setVisibility(View.VISIBLE);
				errorHeader.setVisibility(View.GONE);
				errorText.setVisibility(View.VISIBLE);
			} else {
				errorText.setText(errorMessage);
				errorGroup.setVisibility(View.VISIBLE);
				errorText.setVisibility(View.VISIBLE);
				errorHeader.setVisibility(View.VISIBLE);
				errorHeader.setText(errorHeaderMessage);
			}
		}

	}

	/**
	 * Same mapping as showError but always ends in a dialog, using the check-network text when
	 * httpCode is -1 or no message matches.
	 */
	public void showErrorInDialog(Context context, T errorResult, int errorMessagesId, int positiveButtonId, int dialogTitleId, int checkNetworkId) {

		Spanned errorMessage;
		CLog.v(TAG, "ErrorReq " + errorResult);

		if (errorResult.httpCode == -1) {
			errorMessage = Html.fromHtml(context.getString(checkNetworkId));

		} else {
			errorMessage = convertErrorCodeToErrorMessage(TAG, errorResult.errorResult, context.getResources().getStringArray(errorMessagesId));

			if (errorMessage == null) {
				errorMessage = Html.fromHtml(context.getString(checkNetworkId));
			}
		}
		
		final AlertDialog dialog = createErrorDialog(context, errorMessage, positiveButtonId, dialogTitleId);
		dialog.show();
	}

	/**
	 * Static variant for failures arriving as a Throwable; anything other than
	 * AppServerResponseException gets the check-network text and an info log naming its class.
	 */
	public static void showErrorInDialog(Context context, Throwable errorThrow, String TAG, int errorMessagesId, int positiveButtonId, int dialogTitleId, int checkNetworkId) {
		Spanned errorMessage;
		if (errorThrow instanceof AppServerResponseException) {
			AppServerResponseException appServerResponseException = (AppServerResponseException) errorThrow;
			CLog.v(TAG, "ErrorReq " + appServerResponseException);
			errorMessage = convertErrorCodeToErrorMessage(TAG, appServerResponseException, context.getResources().getStringArray(errorMessagesId));
			if (errorMessage == null) {
				errorMessage = Html.fromHtml(context.getString(checkNetworkId));
			}
		} else {
			CLog.i(TAG, MessageBuilder.begin("Expected AppServerResponseException but got ").append(errorThrow.getClass()).toString());
			errorMessage = Html.fromHtml(context.getString(checkNetworkId));
		}
		final AlertDialog dialog = createErrorDialog(context, errorMessage, positiveButtonId, dialogTitleId);
		dialog.show();
	}
}
