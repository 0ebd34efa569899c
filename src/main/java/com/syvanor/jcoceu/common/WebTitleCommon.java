/*
 * Screen for another site's pages. It shows the title extra in a scrolling text view, shows a
 * close button only when closeyn is "Y", and hosts MainFragment with the same extras. Back is
 * handed to the fragment.
 */
package com.syvanor.jcoceu.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.syvanor.jcoceu.MainFragment;
import com.syvanor.jcoceu.R;

/**
 * 타사이트 페이지 화면: 흐르는 제목과 닫기 버튼 아래에 MainFragment를 띄운다.
 */
public class WebTitleCommon extends AppCompatActivity {

    private MainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_webtitlecommon);

        Bundle bundle = getIntent().getExtras();
        ((MarqueeTextView) findViewById(R.id.textview_WebTitle_Title)).setText(bundle.getString("title"));

        // Comparing from the constant side means a missing closeyn counts as "not Y" instead of
        // throwing; otherwise the button keeps its layout visibility.
        if ("Y".equals(bundle.getString("closeyn"))) {
            Button buttonClose = findViewById(R.id.button_WebTitle_Close);
            buttonClose.setVisibility(View.VISIBLE);
            buttonClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        mainFragment = MainFragment.showIn(this, bundle);
    }

    @Override
    public void onBackPressed() {
        // As in Main, Back never falls through to super, so the fragment alone decides what Back
        // does.
        mainFragment.goBack();
    }
}
