// Stand-in for za.co.immedia.pinnedheaderlistview.SectionedBaseAdapter: lays sections out as one
// list, each section a header row followed by its items. Within a section the header row has
// position -1, so getItem/getItemId ask the subclass with -1 for it.
package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import za.co.immedia.pinnedheaderlistview.PinnedHeaderListView.PinnedSectionedHeaderAdapter;

public abstract class SectionedBaseAdapter extends BaseAdapter implements PinnedSectionedHeaderAdapter {

	private static final int ITEM_VIEW_TYPE = 0;
	private static final int HEADER_VIEW_TYPE = 1;

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	@Override
	public int getCount() {
		int count = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			count += getCountForSection(section) + 1;
		}
		return count;
	}

	@Override
	public int getSectionForPosition(int position) {
		int first = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			int next = first + getCountForSection(section) + 1;
			if (position < next) {
				return section;
			}
			first = next;
		}
		return -1;
	}

	/** The position inside its section, -1 for the section's header row. */
	public int getPositionInSectionForPosition(int position) {
		int first = 0;
		for (int section = 0; section < getSectionCount(); section++) {
			int next = first + getCountForSection(section) + 1;
			if (position < next) {
				return position - first - 1;
			}
			first = next;
		}
		return -1;
	}

	@Override
	public boolean isSectionHeader(int position) {
		return getPositionInSectionForPosition(position) == -1;
	}

	@Override
	public Object getItem(int position) {
		return getItem(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return getItemId(getSectionForPosition(position), getPositionInSectionForPosition(position));
	}

	/**
	 * Here the view type count is fixed at 2, with items as type 0 and headers as type 1. The
	 * library's SectionedBaseAdapter instead adds getItemViewTypeCount() and
	 * getSectionHeaderViewTypeCount(), which a subclass can override. It gives the same 2 only
	 * when neither is overridden.
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		if (isSectionHeader(position)) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, getPositionInSectionForPosition(position), convertView, parent);
	}
}
