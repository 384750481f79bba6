package com.talvario.ixviria.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talvario.ixviria.R;

/**
 * Debug screen that shows the filtered log lines the dashboard's "get logs" menu item passes in
 * the "logs" extra.
 */
public class ShowLogsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_logs);
        TextView logsView = findViewById(R.id.logsTextView);
        logsView.setText(getIntent().getStringExtra("logs"));
    }
}
