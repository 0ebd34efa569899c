/*
 * Main screen that hosts MainFragment with the intent's extras (title and uri), so the fragment
 * decides which page to show. Back goes to the fragment instead of closing the activity. Resume,
 * stop and destroy are each reported to JcoceuApplication.
 */
package com.syvanor.jcoceu;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.jcoceu.common.JcoceuApplication;

/**
 * 메인 화면: 툴바 아래에 MainFragment를 띄운다.
 */
public class Main extends AppCompatActivity {

    private MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mn_main);

        mainFragment = MainFragment.showIn(this, getIntent().getExtras());
    }

    @Override
    public void onBackPressed() {
        // Back never reaches super.onBackPressed here, so any leaving of the screen is up to
        // MainFragment.goBack.
        mainFragment.goBack();
    }

    @Override
    protected void onResume() {
        super.onResume();
        JcoceuApplication.activityResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        JcoceuApplication.activityStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        JcoceuApplication.activityDestroy();
    }
}
