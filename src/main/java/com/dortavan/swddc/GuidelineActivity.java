package com.dortavan.swddc;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * The install guideline: a picture of how to mount the camera, with a back arrow that closes it.
 */
public class GuidelineActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView guideline = new ImageView(this);
        guideline.setImageResource(R.drawable.guideline);
        setContentView(guideline);
        setTitle(R.string.install_guideline);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
