package com.talvario.ixviria.widgets

import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.Toast

class BucketWarningTextView(context: Context, attrs: AttributeSet)
    : androidx.appcompat.widget.AppCompatTextView(context, attrs), View.OnClickListener {
    init {
        setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        Toast.makeText(context, "Your app is in restricted bucket", Toast.LENGTH_LONG).show()
    }

    fun refresh() {
        var visibility = View.GONE;
        // The standby bucket can be read only from Android P; below it the warning stays hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            // Visible only while the system has the app in the restricted standby bucket.
            visibility =
                    if (usageStatsManager.getAppStandbyBucket() == UsageStatsManager.STANDBY_BUCKET_RESTRICTED)
                        View.VISIBLE
                    else View.GONE
        }
        setVisibility(visibility)
    }
}
