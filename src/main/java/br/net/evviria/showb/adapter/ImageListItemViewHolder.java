/*
 * Holds the child views of one advertisement row so the adapter can rebind a recycled row without
 * looking them up again.
 */
package br.net.evviria.showb.adapter;

import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

public class ImageListItemViewHolder {
	public NetworkImageView itemImgThumb;
	public TextView itemTitle;
	public TextView itemDescription;
	public TextView itemDetail;
	public TextView itemGPSLabel;
	public ImageButton btnFeedbackGood;
	public ImageButton btnFeedbackBad;
}
