/*
 * Feeds the deal list one row per parsed deal. A row gets the deal's text, a loading image that a
 * background task replaces with the deal's own image, and a tag holding the deal's id and link for
 * code that handles the row.
 */
package com.bravino.sdk.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravino.sdk.parsers.DealsParser;
import com.bravino.sdk.utils.MyResources;

/**
 * Rows of the deals list: each deal's text and image, tagged with its id and link.
 */
public class DealsAdapter extends BaseAdapter {

	private Context mContext;
	private DealsParser.Deal[] mDeals;

	public static class DealViewHolder {
		public String dealId;
		public String dealLink;
	}

	public DealsAdapter(Context context, DealsParser.Deal[] deals) {
		mContext = context;
		mDeals = deals;
	}

	@Override
	public int getCount() {
		// The deals array must not be null; an empty array gives an empty list.
		return mDeals.length;
	}

	@Override
	public Object getItem(int position) {
		return mDeals[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list hands back the row it made for this same position, image and all.
		if (convertView != null)
			return convertView;
		final DealsParser.Deal deal = mDeals[position];
		View row = LayoutInflater.from(mContext).inflate(MyResources.getLayout(mContext, "cfa_deals_item"), parent, false);
		((TextView) row.findViewById(MyResources.getId(mContext, "dealsText"))).setText(deal.dealString);
		final ImageView image = (ImageView) row.findViewById(MyResources.getId(mContext, "dealsImage"));
		// The placeholder stays when the image task returns null.
		image.setImageBitmap(MyResources.getDrawable("loading_image"));

		DealViewHolder holder = new DealViewHolder();
		holder.dealId = deal.dealId;
		holder.dealLink = deal.dealLink;
		// The holder goes on the row so that whoever handles the row can find the deal's id and
		// link from the view alone.
		row.setTag(holder);

		// deal.getImage runs off the main thread; onPostExecute runs on the main thread and sets
		// the result on the ImageView captured for this row.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return deal.getImage();
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null)
					image.setImageBitmap(bitmap);
			}
		}.execute();
		return row;
	}
}
