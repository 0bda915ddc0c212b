/*
 * Stand-in for the SwipeListView library, which no registry here serves: a ListView whose row, on a
 * sideways swipe, slides its front (the row's last child) to the left by the offset given to
 * setOffsetLeft, showing the buttons behind it; a swipe to the right or closeOpenedItems slides
 * opened rows back.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class SwipeListView extends ListView {

	private final List<View> openedFronts = new ArrayList<View>();
	private final int touchSlop;
	private int offsetLeft;
	private float downX, downY;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = (int) offsetLeft;
	}

	public void closeOpenedItems() {
		for (View front : openedFronts) {
			front.setTranslationX(0);
		}
		openedFronts.clear();
	}

	/**
	 * A release further sideways than down, and past the touch slop, is a swipe: the row under the
	 * press opens (to the left) or closes, and the release reaches the row's views as a cancel, so
	 * no button under it is clicked.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		float dx = ev.getX() - downX;
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > touchSlop
				&& Math.abs(dx) > Math.abs(ev.getY() - downY)) {
			View row = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			closeOpenedItems();
			if (dx < 0 && row instanceof ViewGroup) {
				View front = ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1);
				front.setTranslationX(-offsetLeft);
				openedFronts.add(front);
			}
			ev.setAction(MotionEvent.ACTION_CANCEL);
		}
		return super.dispatchTouchEvent(ev);
	}
}
