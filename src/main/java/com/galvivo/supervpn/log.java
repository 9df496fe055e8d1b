/*
 * Activity that shows the same log text, setting its TextView to each value from
 * StunnelIntentService.logData, with updates tied to this activity's lifecycle.
 */
package com.galvivo.supervpn;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.galvivo.supervpn.service.StunnelIntentService;

public class log extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        TextView textview = findViewById(R.id.logtext);
        StunnelIntentService.logData.observe(this, textview::setText);
    }
}
