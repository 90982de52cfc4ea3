/*
 * Lays a panel over the content and moves it only through translationY, so layout positions never
 * change. The wanted state lives in panelState; movePanel turns it into a translation, and
 * onLayout applies it again whenever the size is known or changes. A drag begins when
 * onInterceptTouchEvent records the finger and the panel position on ACTION_DOWN. The panel
 * follows the finger from the first ACTION_MOVE on, and on release it snaps to whichever state is
 * nearer.
 */
package com.briteTec.slidinguppanelhelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A layout whose last child is a panel over the content: collapsed, only the panel's head shows
 * at the bottom; expanded, the panel covers the content. The panel follows a drag only while touch
 * is enabled.
 */
public class SlidingUpPanelLayout extends FrameLayout {

    public enum PanelState {
        EXPANDED,
        COLLAPSED
    }

    /**
     * Height in pixels left visible when collapsed: 64 dp times the display density, truncated. At
     * density 2.625 that is 168.
     */
    private final int headHeight;
    /**
     * Starts collapsed. setPanelState may run before the first layout because onLayout applies the
     * state again.
     */
    private PanelState panelState = PanelState.COLLAPSED;
    private boolean touchEnabled = true;
    /**
     * Finger y and panel translation at ACTION_DOWN. Every ACTION_MOVE measures from these, so
     * they must be set before any move is handled.
     */
    private float dragStartY;
    private float dragStartTranslation;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headHeight = (int) (64 * getResources().getDisplayMetrics().density);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public PanelState getPanelState() {
        return panelState;
    }

    public void setPanelState(PanelState state) {
        panelState = state;
        movePanel();
    }

    /**
     * The panel is the last child, which a FrameLayout draws on top. It is null when the layout is
     * empty, and every caller checks that first.
     */
    private View panel() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /**
     * The translation that leaves only headHeight showing, never negative. With height 1000 and
     * headHeight 128 it is 872; a layout shorter than the head gives 0, so both states coincide.
     */
    private float collapsedTranslation() {
        return Math.max(0, getHeight() - headHeight);
    }

    private void movePanel() {
        if (panel() != null) {
            panel().setTranslationY(panelState == PanelState.EXPANDED ? 0 : collapsedTranslation());
        }
    }

    /**
     * Applies the state after every layout, because getHeight is 0 before the first one and the
     * collapsed translation depends on it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        movePanel();
    }

    /**
     * The DOWN is recorded here because once a MOVE is intercepted, onTouchEvent gets the later
     * events but not the DOWN a child already took.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && panel() != null) {
            startDrag(event);
        }
        // While touch is enabled, any MOVE takes the gesture from the children, with no distance
        // threshold. A DOWN is never intercepted, so taps still reach the children.
        return touchEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    private void startDrag(MotionEvent event) {
        dragStartY = event.getY();
        dragStartTranslation = panel().getTranslationY();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || panel() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Example: collapsed at 872, with the finger down at y 900 and now at 400, this
                // gives 372. The result is clamped to 0..872.
                float moved = dragStartTranslation + event.getY() - dragStartY;
                panel().setTranslationY(Math.min(collapsedTranslation(), Math.max(0, moved)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // On release, 372 is below 872 / 2 = 436, so the panel expands; exactly half or
                // more collapses. A CANCEL snaps the same way.
                setPanelState(panel().getTranslationY() < collapsedTranslation() / 2 ? PanelState.EXPANDED : PanelState.COLLAPSED);
                return true;
        }
        return false;
    }
}
