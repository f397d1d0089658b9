// Stand-in for midalib's UniversalViewHolder (library source not in the project), written from its callers.
package it.drabevan.android.midalib.recycler;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class UniversalViewHolder extends RecyclerView.ViewHolder {
    public View convertView;

    public UniversalViewHolder(View itemView) {
        super(itemView);
        this.convertView = itemView;
    }
}
