/*
 * Binds a list of CountryCodeBean entries to item_city rows that show each country's name and
 * code, and reports a tap on a row's content view to an optional OnItemClickListener as that row's
 * position. The list is held by reference and swapped with setData, which leaves refreshing to the
 * caller.
 */
package com.tortarix.ipcam.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortarix.ipcam.android.bean.CountryCodeBean;
import com.tortarix.ipcam.android.R;

import java.util.List;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.ViewHolder> {

    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Every element must be a CountryCodeBean, as onBindViewHolder casts each one; null is allowed
     * and counts as zero rows.
     */
    protected List data;

    private OnItemClickListener itemClickListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView countryNameText;
        TextView countryCodeText;
        View contentView;

        public ViewHolder(View itemView) {
            super(itemView);
            countryNameText = itemView.findViewById(R.id.country_name_text);
            countryCodeText = itemView.findViewById(R.id.country_code_text);
            contentView = itemView.findViewById(R.id.content);
        }
    }

    public CityAdapter(Context context, List list) {
        this.context = context;
        data = list;
        inflater = LayoutInflater.from(context);
    }

    /**
     * No notify call is made here, so the caller must tell the RecyclerView the data changed;
     * returning this allows chaining.
     */
    public CityAdapter setData(List list) {
        this.data = list;
        return this;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = new ViewHolder(inflater.inflate(R.layout.item_city, parent, false));
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CountryCodeBean bean = (CountryCodeBean) data.get(position);
        holder.countryNameText.setText(bean.getCountryname());
        holder.countryCodeText.setText(bean.getCountrycode());
        // The tap handler is attached only when a listener exists at bind time, so rows bound
        // before setItemClickListener stay without one until they are bound again.
        if (itemClickListener != null) {
            holder.contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the position captured when the row was bound.
                    itemClickListener.onItemClick(position);
                }
            });
        }
    }

    public void setItemClickListener(OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }
}
