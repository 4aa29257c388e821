// Stand-in for the third-party SubtitleCollapsingToolbarLayout
// (com.google.android.material.appbar.SubtitleCollapsingToolbarLayout, not served by any
// repository we reach). Only what NeX calls: a material CollapsingToolbarLayout that also draws a
// one-line subtitle under the expanded title, and its LayoutParams.
package com.google.android.material.appbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.R;

public class SubtitleCollapsingToolbarLayout extends CollapsingToolbarLayout {

    private static final float SUBTITLE_TEXT_SIZE_SP = 16f;

    private final TextPaint subtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    // The expanded title's bottom margin from the theme and XML; the subtitle line sits there and
    // the title is lifted above it.
    private final int subtitleMarginBottom;
    private CharSequence subtitle;

    public SubtitleCollapsingToolbarLayout(Context context) {
        this(context, null);
    }

    public SubtitleCollapsingToolbarLayout(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.collapsingToolbarLayoutStyle);
    }

    public SubtitleCollapsingToolbarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        subtitlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                SUBTITLE_TEXT_SIZE_SP, getResources().getDisplayMetrics()));
        subtitleMarginBottom = getExpandedTitleMarginBottom();
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
        // Make room for one subtitle line (and a small gap) under the expanded title, or give it
        // back.
        int room = 0;
        if (!TextUtils.isEmpty(subtitle)) {
            room = (int) Math.ceil(subtitlePaint.getFontSpacing() + 4f * getResources().getDisplayMetrics().density);
        }
        setExpandedTitleMarginBottom(subtitleMarginBottom + room);
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!isTitleEnabled() || TextUtils.isEmpty(subtitle)) {
            return;
        }

        // 0 when expanded, 1 when collapsed: the subtitle stays behind with the expanded area and
        // has faded out by half way.
        float fraction = collapsingTextHelper.getExpansionFraction();
        float visibility = Math.max(0f, 1f - 2f * fraction);
        if (visibility == 0f) {
            return;
        }

        int color = collapsingTextHelper.getCurrentCollapsedTextColor();
        subtitlePaint.setColor(color);
        subtitlePaint.setAlpha((int) (Color.alpha(color) * visibility));

        int left = getExpandedTitleMarginStart();
        int right = getWidth() - getExpandedTitleMarginEnd();
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            left = getExpandedTitleMarginEnd();
            right = getWidth() - getExpandedTitleMarginStart();
        }
        CharSequence text = TextUtils.ellipsize(subtitle, subtitlePaint, right - left, TextUtils.TruncateAt.END);
        float width = subtitlePaint.measureText(text, 0, text.length());

        // Follow the expanded title's horizontal gravity.
        int gravity = Gravity.getAbsoluteGravity(getExpandedTitleGravity(), getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        float x;
        if (gravity == Gravity.CENTER_HORIZONTAL) {
            x = left + (right - left - width) / 2f;
        } else if (gravity == Gravity.RIGHT) {
            x = right - width;
        } else {
            x = left;
        }
        float y = getHeight() - subtitleMarginBottom - subtitlePaint.descent();
        canvas.drawText(text, 0, text.length(), x, y, subtitlePaint);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected CollapsingToolbarLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public FrameLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected FrameLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    public static class LayoutParams extends CollapsingToolbarLayout.LayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
