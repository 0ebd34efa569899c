/*
 * Startup screen that creates the app's Jcoceu directory and fills Manager's static values from
 * the application context. It then opens Main on the shop's main page with title and uri extras,
 * and finishes itself so Back does not return here.
 */
package com.syvanor.jcoceu;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.jcoceu.common.CommonLib;
import com.syvanor.jcoceu.common.Manager;

/**
 * 시작 화면: 앱을 준비하고 메인 페이지로 Main을 연다.
 */
public class Intro extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommonLib.CreateJcoceuDir();
        Manager.initStaticValue(getApplicationContext());

        Bundle bundle = new Bundle();
        bundle.putString("title", "메인");
        bundle.putString("uri", "https://m.shop.example/");

        Intent intent = new Intent(this, Main.class);
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }
}
