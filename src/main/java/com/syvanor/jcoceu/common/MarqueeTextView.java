package com.syvanor.jcoceu.common;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView scrolls a marquee only while focused or selected. This view always reports focus and
 * ignores focus loss, so scrolling continues.
 */
public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {

        super(context);

    }

    public MarqueeTextView(Context context, AttributeSet attrs) {

        super(context, attrs);

    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {

        // 포커스를 잃었을 때의 이벤트는 발생시키지 않는다.

        if (focused)

            super.onFocusChanged(focused, direction, previouslyFocusedRect);

    }

    @Override
    public void onWindowFocusChanged(boolean focused) {

        // 윈도우가 포커스를 잃었을 때의 이벤트는 발생시키지 않는다.

        if (focused)

            super.onWindowFocusChanged(focused);

    }

    @Override
    public boolean isFocused() {

        // 항상 포커싱을 받고 있다고 가장한다.

        return true;

    }

}
