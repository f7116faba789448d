package net.zalsalio.simple.support.library.adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import net.zalsalio.simple.support.library.inflation.InflateHelper;

/**
 * A list adapter that inflates layoutId for each row. populateView binds the adapter's own
 * annotated fields to the row being filled and sets the getTypeface() font on its texts, so
 * overrides use the fields right after calling super.
 */
public class ListHolderAdapter<T> extends BaseAdapter {
    protected final Context context;
    private final int layoutId;
    protected List<T> items;

    public ListHolderAdapter(Context context, @LayoutRes int layoutId, List<T> items) {
        this.context = context;
        this.layoutId = layoutId;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(layoutId, parent, false);
        populateView(row, getItem(position), position);
        return row;
    }

    public void populateView(View root, T element, int position) {
        InflateHelper.injectViewsAndFragments(this, root, null, getClass());
        if (getTypeface() != null) {
            InflateHelper.setTypeface(root, getTypeface());
        }
    }

    /**
     * The font of the rows' texts, or null to keep the layout's.
     */
    public String getTypeface() {
        return null;
    }
}
