// Stand-in for za.co.immedia.pinnedheaderlistview.PinnedHeaderListView: a ListView over a
// PinnedSectionedHeaderAdapter that draws the header of the section at the top of the list pinned
// there while the section's rows scroll under it; the next header pushes it up. Rows added with
// addHeaderView stay plain list headers and pin nothing.
package za.co.immedia.pinnedheaderlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedHeaderListView extends ListView {

	public interface PinnedSectionedHeaderAdapter extends ListAdapter {
		boolean isSectionHeader(int position);

		int getSectionForPosition(int position);

		View getSectionHeaderView(int section, View convertView, ViewGroup parent);
	}

	private PinnedSectionedHeaderAdapter mAdapter;
	private View mPinnedHeader;
	private int mPinnedSection = -1;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		mAdapter = (PinnedSectionedHeaderAdapter) adapter;
		mPinnedHeader = null;
		mPinnedSection = -1;
		super.setAdapter(adapter);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mAdapter == null || getChildCount() == 0) {
			return;
		}
		int position = getFirstVisiblePosition() - getHeaderViewsCount();
		if (position < 0 || position >= mAdapter.getCount()) {
			return;
		}
		int section = mAdapter.getSectionForPosition(position);
		if (section < 0) {
			return;
		}
		View header = mAdapter.getSectionHeaderView(section, section == mPinnedSection ? mPinnedHeader : null, this);
		mPinnedHeader = header;
		mPinnedSection = section;
		int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		header.measure(widthSpec, heightSpec);
		header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

		// the next section's header, when it is on screen, pushes the pinned one up
		int offset = 0;
		for (int i = 1; i < getChildCount(); i++) {
			int childPosition = position + i;
			if (childPosition < mAdapter.getCount() && mAdapter.isSectionHeader(childPosition)) {
				int top = getChildAt(i).getTop();
				if (top < header.getMeasuredHeight()) {
					offset = top - header.getMeasuredHeight();
				}
				break;
			}
		}
		int saved = canvas.save();
		canvas.translate(getPaddingLeft(), offset);
		canvas.clipRect(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
		header.draw(canvas);
		canvas.restoreToCount(saved);
	}
}
