/*
 * Stand-in for the CWAC MergeAdapter library (not served by any registry): a list adapter made of
 * added views and added adapters, in the order they were added. Only the members the app calls.
 */
package com.commonsware.cwac.merge;

import java.util.ArrayList;
import java.util.List;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Joins the added adapters and single views into one list. Each position-based method walks the
 * pieces in the order they were added, subtracting each piece's count until the position falls
 * inside one piece. It then asks that adapter with the local position, or answers for the view
 * itself. View types stack each adapter's types at a running offset, with one last type shared by
 * all static views.
 */
public class MergeAdapter extends BaseAdapter {
    /** A piece is either an adapter or one static view. */
    private static class Piece {
        final ListAdapter adapter;
        final View view;
        final boolean enabled;

        Piece(ListAdapter adapter, View view, boolean enabled) {
            this.adapter = adapter;
            this.view = view;
            this.enabled = enabled;
        }

        int getCount() {
            return adapter != null ? adapter.getCount() : 1;
        }
    }

    private final List<Piece> pieces = new ArrayList<Piece>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
    }

    public void addAdapter(ListAdapter adapter) {
        pieces.add(new Piece(adapter, null, true));
        adapter.registerDataSetObserver(observer);
    }

    /** Adds a view as a row that cannot be selected. */
    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        pieces.add(new Piece(null, view, enabled));
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Piece piece : pieces) {
            total += piece.getCount();
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (Piece piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.adapter != null ? piece.adapter.getItem(position) : piece.view;
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        for (Piece piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.adapter != null ? piece.adapter.getItemId(position) : -1;
            }
            position -= size;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Piece piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.adapter != null ? piece.adapter.getView(position, convertView, parent) : piece.view;
            }
            position -= size;
        }
        return null;
    }

    /** The adapters' view types, one after the other, and after them one type for the static views. */
    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Piece piece : pieces) {
            if (piece.adapter != null) {
                total += piece.adapter.getViewTypeCount();
            }
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (Piece piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                if (piece.adapter == null) {
                    return getViewTypeCount() - 1;
                }
                int type = piece.adapter.getItemViewType(position);
                return type < 0 ? type : typeOffset + type;
            }
            position -= size;
            if (piece.adapter != null) {
                typeOffset += piece.adapter.getViewTypeCount();
            }
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (Piece piece : pieces) {
            int size = piece.getCount();
            if (position < size) {
                return piece.adapter != null ? piece.adapter.isEnabled(position) : piece.enabled;
            }
            position -= size;
        }
        return false;
    }
}
