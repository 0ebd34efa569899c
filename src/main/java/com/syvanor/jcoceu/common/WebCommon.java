/*
 * Generic web screen that takes its action-bar title from the menutitle extra and hosts
 * WebCommonFragment in the content area, with the same extras as the fragment's arguments. Back
 * first walks the fragment's page history and closes the screen only when there is none.
 */
package com.syvanor.jcoceu.common;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 공통 웹 화면: menutitle을 제목으로 한 액션바 아래에 WebCommonFragment를 띄운다.
 */
public class WebCommon extends AppCompatActivity {

    private WebCommonFragment webCommonFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // Expects an action bar in the theme; a missing menutitle only gives an empty title.
        getSupportActionBar().setTitle(bundle.getString("menutitle"));

        // A recreated screen keeps the fragment that Android restores.
        webCommonFragment = (WebCommonFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (webCommonFragment == null) {
            webCommonFragment = new WebCommonFragment();
            webCommonFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, webCommonFragment).commit();
        }
    }

    @Override
    public void onBackPressed() {
        // Without this check Back would always close the screen, even partway through the page
        // history.
        if (webCommonFragment.canGoBack()) {
            webCommonFragment.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
