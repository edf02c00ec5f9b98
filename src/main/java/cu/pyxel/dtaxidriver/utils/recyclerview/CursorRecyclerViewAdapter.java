/*
 * Backs a RecyclerView with a database Cursor: the item count is the cursor's row count, and
 * subclasses create and bind the view holders. changeCursor stores the cursor and the index of its
 * _ID column. getElementPosition then scans the rows by that column to turn an id into an adapter
 * position. swapCursor adds a full refresh. remove sends removal notifications and tells the swipe
 * listener.
 */
package cu.pyxel.dtaxidriver.utils.recyclerview;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import cu.pyxel.dtaxidriver.type.CanceledType;

import java.util.HashMap;

public abstract class CursorRecyclerViewAdapter extends RecyclerView.Adapter {

	protected int mIdIndex;
	private boolean mDeleting = false;
	protected Cursor mItems;
	protected Context mContext;
	private OnItemSwipped mOnItemSwippedListener;
	private HashMap<Integer, Integer> mIndexPendingRemoval;

	@Override
	public abstract RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

	@Override
	public abstract void onBindViewHolder(RecyclerView.ViewHolder holder, int position);

	public CursorRecyclerViewAdapter(Context context) {
		this.mContext = context;
		mIndexPendingRemoval = new HashMap<>();
	}

	@Override
	public int getItemCount() {
		int size = 0;

		if (mItems != null) {
			size = mItems.getCount();
		}
		return size;
	}

	/**
	 * Walks the rows from the first one, comparing the _ID column to element. For ids 7, 3, 9 and
	 * element 3 it returns 1. The cursor is left on the matching row. It returns -1 when no row
	 * matches or when reading fails, for example on an empty cursor.
	 */
	public int getElementPosition(long element) {
		int position = 0;

		try {

			mItems.moveToFirst();
			do {
				if (mItems.getLong(mIdIndex) == element) {
					return position;
				}

				position++;
			} while (mItems.moveToNext());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return -1;
	}
	public void swapCursor(Cursor cursor) {

		// A null cursor is ignored and triggers no refresh.
		if (cursor != null) {
			changeCursor(cursor);
			this.notifyDataSetChanged();
		}
	}

	public void changeCursor(Cursor pCursor) {

		if (pCursor != null) {

			// The _ID index is only re-read when the cursor has at least one row, so an empty
			// cursor keeps the previous index.
			if (pCursor.moveToFirst()) {
				mIdIndex = pCursor.getColumnIndex(BaseColumns._ID);
			}

			mItems = pCursor;
		}
	}

	public void remove(final int position) {
		// Drops any pending-removal entry stored under this position.
		if(mIndexPendingRemoval.containsKey(position)) {
			mIndexPendingRemoval.remove(position);
		}
		notifyItemRemoved(position);
		// Rebinds the rows from position onward, so holders that keep mPosition get their shifted
		// positions.
		notifyItemRangeChanged(position, mItems.getCount());
		if(mOnItemSwippedListener!=null) mOnItemSwippedListener.onItemRemoved();
	}



	public interface OnItemSwipped {
		void onItemRemoved();
	}

	public interface OnItemClickListener {
		void onCursorRecyclerViewItemClick(RecyclerView.ViewHolder view, View button);
		void onDemandIconClick(CanceledType canceledType);
	}
	public static class ViewHolder extends RecyclerView.ViewHolder {

		public final View mView;
		public Context mContext;
		public int mPosition;
		public boolean mFixed=false;
		public OnItemClickListener mClickListener;


			public ViewHolder(View view) {
				super(view);
				mView = view;

			}


	}
}
