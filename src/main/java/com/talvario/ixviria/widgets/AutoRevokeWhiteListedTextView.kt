package com.talvario.ixviria.widgets

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatTextView

class AutoRevokeWhiteListedTextView(context: Context, attrs: AttributeSet)
    : AppCompatTextView(context, attrs), View.OnClickListener {
    init {
        setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The auto-revoke settings screen exists only from Android R; on older versions a click
        // does nothing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            getContext().startActivity(
                    Intent("android.intent.action.AUTO_REVOKE_PERMISSIONS",
                            Uri.fromParts("package", getContext().packageName, null)))
        }
    }

    fun refresh() {
        var visibility = View.GONE
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            // Shown only when the app is not exempt from permission auto-revoke; always hidden
            // below R.
            visibility = if (context.packageManager.isAutoRevokeWhitelisted) View.GONE else View.VISIBLE
        }
        setVisibility(visibility)
    }
}
