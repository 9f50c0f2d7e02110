package com.zalreza.gogodroid.minitopic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout of two children: the first fills it, the second is a panel that shows from the bottom.
 * The panel is collapsed (only its top strip of getPanelHeight() shows), anchored (the anchor
 * fraction of the height shows), expanded (it covers the layout) or hidden. Each change of state
 * re-lays the panel out and tells the PanelSlideListener.
 */
public class SlidingUpPanelLayout extends ViewGroup {

	public enum PanelState {
		EXPANDED, ANCHORED, COLLAPSED, HIDDEN
	}

	public interface PanelSlideListener {
		void onPanelSlide(View panel, float slideOffset);

		void onPanelCollapsed(View panel);

		void onPanelExpanded(View panel);

		void onPanelAnchored(View panel);

		void onPanelHidden(View panel);
	}

	private static final int DEFAULT_PANEL_HEIGHT_DP = 68;

	private PanelState mPanelState = PanelState.COLLAPSED;
	private PanelSlideListener mListener;
	private float mAnchorPoint = 1.0f;
	private final int mPanelHeight;

	public SlidingUpPanelLayout(Context context) {
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPanelHeight = (int) (DEFAULT_PANEL_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public void setPanelSlideListener(PanelSlideListener listener) {
		mListener = listener;
	}

	public PanelState getPanelState() {
		return mPanelState;
	}

	/** The part of the height that shows when anchored, from 0 to 1. */
	public void setAnchorPoint(float anchorPoint) {
		if (anchorPoint > 0 && anchorPoint <= 1) {
			mAnchorPoint = anchorPoint;
		}
	}

	public int getPanelHeight() {
		return mPanelHeight;
	}

	/** The main view is not shifted while the panel moves, so the parallax offset stays 0. */
	public int getCurrentParalaxOffset() {
		return 0;
	}

	public boolean isPanelExpanded() {
		return mPanelState == PanelState.EXPANDED;
	}

	public boolean isPanelAnchored() {
		return mPanelState == PanelState.ANCHORED;
	}

	public void expandPanel() {
		setPanelState(PanelState.EXPANDED);
	}

	public void anchorPanel() {
		setPanelState(PanelState.ANCHORED);
	}

	public void collapsePanel() {
		setPanelState(PanelState.COLLAPSED);
	}

	public void hidePanel() {
		setPanelState(PanelState.HIDDEN);
	}

	public void showPanel() {
		if (mPanelState == PanelState.HIDDEN) {
			setPanelState(PanelState.COLLAPSED);
		}
	}

	private void setPanelState(PanelState state) {
		if (state == mPanelState) {
			return;
		}
		mPanelState = state;
		requestLayout();
		View panel = getPanel();
		if (mListener == null || panel == null) {
			return;
		}
		mListener.onPanelSlide(panel, getSlideOffset());
		switch (state) {
			case EXPANDED:
				mListener.onPanelExpanded(panel);
				break;
			case ANCHORED:
				mListener.onPanelAnchored(panel);
				break;
			case COLLAPSED:
				mListener.onPanelCollapsed(panel);
				break;
			case HIDDEN:
				mListener.onPanelHidden(panel);
				break;
		}
	}

	/** 0 when collapsed, 1 when expanded, the anchor point when anchored, below 0 when hidden. */
	private float getSlideOffset() {
		switch (mPanelState) {
			case EXPANDED:
				return 1f;
			case ANCHORED:
				return mAnchorPoint;
			case HIDDEN:
				return -1f;
			default:
				return 0f;
		}
	}

	private View getPanel() {
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	private int getPanelTop(int height) {
		switch (mPanelState) {
			case EXPANDED:
				return 0;
			case ANCHORED:
				return height - Math.max(mPanelHeight, (int) (height * mAnchorPoint));
			case HIDDEN:
				return height;
			default:
				return height - mPanelHeight;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		if (getChildCount() > 0) {
			getChildAt(0).layout(0, 0, width, height);
		}
		View panel = getPanel();
		if (panel != null) {
			int top = getPanelTop(height);
			panel.layout(0, top, width, top + height);
		}
	}
}
