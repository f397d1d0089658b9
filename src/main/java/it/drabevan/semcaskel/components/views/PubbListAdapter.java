/*
 * A ListAdapter over a list of ReleaseLite that cycles through several row layouts by position:
 * the item at position p uses layoutIDs[p % n]. Subclasses get initView once for each newly
 * inflated row and setView on every bind. add, addAll and remove change the list passed to the
 * constructor and then call onChanged on every registered observer.
 */
package it.drabevan.semcaskel.components.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import it.drabevan.android.semcalib.model.releases.ReleaseLite;

import java.util.ArrayList;
import java.util.List;

public abstract class PubbListAdapter implements ListAdapter {

    private final int[] layoutR;
    private final Context ctx;
    private final List<ReleaseLite> contents;
    private List<DataSetObserver> observer;

    public PubbListAdapter(Context ctx, List<ReleaseLite> releases, int[] layoutIDs) {
        this.ctx = ctx;
        // Keeps the caller's list reference, so changes made directly to it send no notification.
        contents = releases;
        layoutR = layoutIDs;
        observer = new ArrayList<DataSetObserver>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // A recycled view skips initView. getItemViewType and getViewTypeCount let the list hand
        // back a row of the matching layout.
        if(convertView != null)
            v = convertView;
        else {
            // For example, with 3 layouts, position 7 uses layoutR[1].
            int layoutID = layoutR[getItemViewType(position)];
            v = LayoutInflater.from(ctx).inflate(layoutID, null);
            initView(v, getItemViewType(position));
        }
        setView(v, (ReleaseLite) getItem(position));
        return v;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean isEmpty() {
         return contents.size() == 0;
    }

    @Override
    public int getViewTypeCount() {
        return layoutR.length;
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    public void add(ReleaseLite l) {
        contents.add(l);
        notifySetChange();
    }

    public  void addAll(List<ReleaseLite> l) {
        contents.addAll(l);
        notifySetChange();
    }

    public void remove(ReleaseLite l) {
        // Removal goes by equals, and observers are notified even when nothing was removed.
        contents.remove(l);
        notifySetChange();
    }

    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public Object getItem(int pos) {
        return contents.get(pos);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, which is why hasStableIds reports false.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 2 layouts, even positions use the first one and odd positions the second.
        return position % layoutR.length;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver dataSetObserver) {
        this.observer.add(dataSetObserver);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
        this.observer.remove(dataSetObserver);
    }

    private void notifySetChange() {
        // Each registered observer receives onChanged, in registration order.
        for(DataSetObserver ob: observer)
            ob.onChanged();
    }

    public abstract void initView(View v, int viewType);

    public abstract void setView(View convertView, ReleaseLite item);
}
