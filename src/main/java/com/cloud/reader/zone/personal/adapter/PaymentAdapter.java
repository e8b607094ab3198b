/*
 * Lists payment records with a name, a sub-name, a price, a time and an optional coin icon. The
 * hideCoin flag fixed at construction picks the price format and the icon's visibility together:
 * true shows orderPrice as given and hides the icon, while false shows the whole-number part next
 * to a visible icon. Rows are recycled through a PaymentViewHolder kept in each view's tag.
 */
package com.cloud.reader.zone.personal.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.toutiao.reader.R;
import com.obnoren.protocol.binary.BaseNdData;
import com.obnoren.protocol.binary.NdPaymentData;

import java.util.ArrayList;

public class PaymentAdapter extends BaseAdapter {
	
	private ArrayList<NdPaymentData.Entry> entries;
	
	private Activity activity;
	
	private boolean hideCoin = false;

	public PaymentAdapter(Activity activity, boolean hideCoin) {
		super();
		this.activity = activity;
		this.hideCoin = hideCoin;
	}


	/**
	 * Keeps the list reference as is and notifies no observer, so call notifyDataSetChanged
	 * afterwards; a null list makes getCount report 0.
	 */
	public void setEntries(ArrayList<NdPaymentData.Entry> entries) {
		this.entries = entries;
	}


	@Override
	public int getCount() {
		return entries != null ? entries.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return entries != null ? entries.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row index serves as the id, so ids do not stay with an entry when the list is
		// replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		PaymentViewHolder viewHolder = null;
		if (view == null) {
			view = View.inflate(activity, R.layout.meta_payment_item, null);
			viewHolder = new PaymentViewHolder();
			view.setTag(viewHolder);
			
			viewHolder.nameView = (TextView) view.findViewById(R.id.name);
			viewHolder.subNameView = (TextView) view.findViewById(R.id.direction);
			viewHolder.priceView = (TextView) view.findViewById(R.id.cost);
			viewHolder.timeView = (TextView) view.findViewById(R.id.time);
			viewHolder.coinView = (ImageView) view.findViewById(R.id.coin);
		} else {
			Object tag = view.getTag();
			if (tag != null && tag instanceof PaymentViewHolder) {
				viewHolder = (PaymentViewHolder) tag;
			}
		}

		NdPaymentData.Entry entry = entries.get(position);
		if (entry != null) {
			viewHolder.entry = entry;
			
			viewHolder.nameView.setText(entry.bookName);
			viewHolder.subNameView.setText(entry.subName);
			
			if (hideCoin) {
				viewHolder.priceView.setText(entry.orderPrice);
			} else {
				// The float is cast to int, which truncates toward zero: if parseFloat gives 12.8,
				// the row shows "12".
				int intPrice = (int) BaseNdData.parseFloat(entry.orderPrice);
				viewHolder.priceView.setText(String.valueOf(intPrice));
			}
			viewHolder.timeView.setText(entry.payTime);
			
			// Visibility is set in both branches because views are recycled; hideCoin has no
			// setter, so every row of one adapter gets the same result.
			if (hideCoin) {
				viewHolder.coinView.setVisibility(View.GONE);
			} else {
				viewHolder.coinView.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}
	

	public static class PaymentViewHolder {
		
		public NdPaymentData.Entry entry;
		
		public TextView nameView;
		public TextView subNameView;
		public TextView priceView;
		public TextView timeView;
		public ImageView coinView;

	}

}
