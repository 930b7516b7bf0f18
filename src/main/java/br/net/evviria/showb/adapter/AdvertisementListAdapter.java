/*
 * Backs a list view of advertisements, holding one ordered list that mixes beacon-based entries
 * (with a beacon) and location-based entries (null beacon). Callers pass batches to the
 * updateAdvertisements overloads. Each overload merges every item by id and kind, may drop entries
 * of the given beacon that the batch no longer holds, sorts by descending priority and then
 * notifies the view. getView binds each entry into a recycled row, shows the beacon distance or
 * the location distance, and wires the two feedback buttons to post a score for that entry. The
 * single-item add and remove methods and removeAllByBeacon change the list without sorting or
 * notifying.
 */
package br.net.evviria.showb.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import br.net.evviria.showb.R;
import br.net.evviria.showb.ShowbApp;
import br.net.evviria.showb.model.AdBeacon;
import br.net.evviria.showb.model.Advertisement;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AdvertisementListAdapter extends BaseAdapter {
	private final Context context;
	/**
	 * Shared by every method here; positions given to getItem, getItemId and getView index
	 * straight into it, so its order is the row order on screen.
	 */
	private List<Advertisement> advertisements;
	/**
	 * Taken from the application when the adapter is built; getView fetches it again if it is
	 * still null at bind time.
	 */
	ImageLoader imageLoader = ShowbApp.getInstance().getImageLoader();
	
	public AdvertisementListAdapter(Context context) {
		this.context = context;
		this.advertisements = new ArrayList<>();
	}
	
	/**
	 * Appends without sorting or calling notifyDataSetChanged, so the view shows the change only
	 * after a later notify.
	 */
	public void addAdvertisement(Advertisement ad){
		this.advertisements.add(ad);
	}
	
	/**
	 * Removes the first entry equal to ad; Advertisement does not override equals, so only the
	 * same object instance matches.
	 */
	public void removeAdvertisement(Advertisement ad){
		this.advertisements.remove(ad);
	}

	/**
	 * Replaces every entry with the same id and the same kind, so one id can appear twice, once
	 * beacon-based and once location-based. For example, an existing beacon ad with id 5 and an
	 * incoming location ad with id 5 leave both rows. When nothing matches, the item is appended;
	 * sorting and notifying are left to the batch methods.
	 */
	public void updateAdvertisement(Advertisement advertisement){
		boolean found =false;
		for (int i = 0; i < advertisements.size(); i++) {
			Advertisement existing = advertisements.get(i);
			// Replace only entries of the same kind (both beacon-based or both location-based)
			if(advertisement.id == existing.id && ((advertisement.beacon == null) == (existing.beacon == null))){
				advertisements.set(i,advertisement);
				found = true;
			}
		}
		
		if(!found){
			this.addAdvertisement(advertisement);
		}
	}
	
	/**
	 * Location-based entries (null beacon) are skipped.
	 */
	public void removeAllByBeacon(String uuid){
		// The iterator's remove drops entries during the walk without a
		// ConcurrentModificationException; this method neither sorts nor notifies.
		Iterator<Advertisement> iterator = advertisements.iterator();
		while (iterator.hasNext()) {
			AdBeacon beacon = iterator.next().beacon;
			if(beacon != null && beacon.uuid.equals(uuid)){
				iterator.remove();
			}
		}
	}
	
	/**
	 * Merges the batch but removes nothing, so entries missing from it stay; then sorts and
	 * notifies once for the whole batch.
	 */
	public synchronized void updateAdvertisements(List<Advertisement> advertisements){
		for (Advertisement advertisement : advertisements) {
			updateAdvertisement(advertisement);
		}
		sortAdvertisements();
		notifyDataSetChanged();
	}
	
	/**
	 * Merges first, then drops rows for this uuid that the batch lacks, so that uuid's rows mirror
	 * the latest result; sorting and notifying come last so the view sees one finished state.
	 */
	public synchronized void updateAdvertisements(List<Advertisement> advertisements, String uuid){
		for (Advertisement advertisement : advertisements) {
			updateAdvertisement(advertisement);
		}
		removeNotSettedAdvertisements(advertisements, uuid);
		sortAdvertisements();
		notifyDataSetChanged();
	}
	
	/**
	 * Matches beacons by uuid only; location-based entries (null beacon) are skipped.
	 */
	public synchronized void removeNotSettedAdvertisements(List<Advertisement> advertisements, String uuid){
		// Collects first and removes after the scan, because removing inside the indexed loop
		// would shift later entries down and skip one. Example: the list holds ids 1 and 2 for
		// uuid U and the batch holds only id 2, so id 1 is removed; an empty batch removes every
		// entry for U.
		List<Advertisement> ads2remove = new ArrayList<Advertisement>();
		for (int i = 0; i < this.advertisements.size(); i++) {
			Advertisement existing = this.advertisements.get(i);
			if(existing.beacon != null && existing.beacon.uuid.equals(uuid)){
				boolean found = false;
				for (Advertisement advertisement : advertisements) {
					if(advertisement.id == existing.id){
						found = true;
					}
				}
				if(!found){
					ads2remove.add(existing);
				}
			}
		}
		
		for (Advertisement ad2remove : ads2remove) {
			if(this.advertisements.contains(ad2remove)){
				this.advertisements.remove(ad2remove);
			}
		}
	}
	
	/**
	 * Same flow as the uuid overload, but rows are matched with AdBeacon.equals, which compares
	 * uuid, major and minor.
	 */
	public synchronized void updateAdvertisements(List<Advertisement> advertisements, AdBeacon beacon){
		for (Advertisement advertisement : advertisements) {
			updateAdvertisement(advertisement);
		}
		removeNotSetAdvertisements(advertisements, beacon);
		sortAdvertisements();
		notifyDataSetChanged();
	}
	
	/**
	 * Location-based entries are skipped.
	 */
	public synchronized void removeNotSetAdvertisements(List<Advertisement> advertisements, AdBeacon beacon){
		// A row belongs to the beacon only when the whole uuid, major and minor triple matches, so
		// other beacons that share the uuid keep their rows.
		List<Advertisement> ads2remove = new ArrayList<Advertisement>();
		for (int i = 0; i < this.advertisements.size(); i++) {
			Advertisement existing = this.advertisements.get(i);
			if(existing.beacon != null){
				if(existing.beacon.equals(beacon)){
					boolean found = false;
					for (Advertisement advertisement : advertisements) {
						if(advertisement.id == existing.id){
							found = true;
						}
					}
					if(!found){
						ads2remove.add(existing);
					}
				}
			}
		}
		
		for (Advertisement ad2remove : ads2remove) {
			if(this.advertisements.contains(ad2remove)){
				this.advertisements.remove(ad2remove);
			}
		}
	}
	
	public void clearAdvertisements() {
		this.advertisements.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Sorts in place, highest priority first. For priorities 3 and 7, the comparator returns 7 - 3
	 * = 4 when lhs is 3, which places it after 7. Collections.sort is stable, so equal priorities
	 * keep their merge order.
	 */
	private void sortAdvertisements(){
		Collections.sort(advertisements, new Comparator<Advertisement>() {

			@Override
			public int compare(Advertisement lhs, Advertisement rhs) {
				return rhs.priority - lhs.priority;
			}
		});
	}

	@Override
	public int getCount() {
		return this.advertisements.size();
	}

	@Override
	public Advertisement getItem(int position) {
		return this.advertisements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the advertisement id, so a beacon entry and a location entry with the same
		// id report the same item id.
		return this.advertisements.get(position).id;
	}

	/**
	 * Reuses convertView when it is given and reads its holder from the tag instead of looking up
	 * each child view again. Every view is then rebound, because a recycled row still shows the
	 * previous entry's data.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ImageListItemViewHolder itemViewHolder;
		
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.advertisement_list_item, null);

			itemViewHolder = new ImageListItemViewHolder();
			itemViewHolder.itemImgThumb = (NetworkImageView) convertView.findViewById(R.id.imgThumb);
			itemViewHolder.itemTitle = (TextView) convertView.findViewById(R.id.txtProductName);
			itemViewHolder.itemDescription = (TextView) convertView.findViewById(R.id.txtDescription);
			itemViewHolder.itemDetail = (TextView) convertView.findViewById(R.id.txtBeaconDistance);
			itemViewHolder.btnFeedbackGood = (ImageButton) convertView.findViewById(R.id.btnFeedbackGood);
			itemViewHolder.btnFeedbackBad = (ImageButton) convertView.findViewById(R.id.btnFeedbackBad);
			itemViewHolder.itemGPSLabel = (TextView) convertView.findViewById(R.id.gps_label);
			convertView.setTag(itemViewHolder);
		} else {
			itemViewHolder = (ImageListItemViewHolder) convertView.getTag();
		}

		final Advertisement advertisement = this.advertisements.get(position);
		
		if(imageLoader == null)
			imageLoader = ShowbApp.getInstance().getImageLoader();
       
        // A null or empty URL hides the image view, so a recycled row does not keep an earlier
        // entry's picture.
        if(advertisement.productImageUrl != null && !advertisement.productImageUrl.isEmpty()){
        	itemViewHolder.itemImgThumb.setVisibility(View.VISIBLE);
        	itemViewHolder.itemImgThumb.setImageUrl(advertisement.productImageUrl, imageLoader);
        }else{
        	itemViewHolder.itemImgThumb.setVisibility(View.GONE);
        }
		
		itemViewHolder.itemTitle.setText(advertisement.productName);
		itemViewHolder.itemDescription.setText(advertisement.description);
		// Beacon entries show the beacon distance and hide the GPS label; location entries show
		// locationDistance and show the label. DecimalFormat #.## keeps at most two decimals and
		// drops trailing zeros, so 3.456 becomes 3.46 and 2.0 becomes 2.
		if(advertisement.beacon != null){
			itemViewHolder.itemGPSLabel.setVisibility(View.GONE);
			String distanceLabel = String.format(context.getString(R.string.ad_distance_label), new DecimalFormat("#.##").format(advertisement.beacon.distance));
			itemViewHolder.itemDetail.setText(distanceLabel);
		}else{
			String distanceLabel = String.format(context.getString(R.string.ad_distance_label), new DecimalFormat("#.##").format(advertisement.locationDistance));
			itemViewHolder.itemDetail.setText(distanceLabel);
			itemViewHolder.itemGPSLabel.setVisibility(View.VISIBLE);
		}

		// Listeners are replaced on each bind, so a recycled row posts feedback for the entry it
		// now shows; good sends score 5 and bad sends score 1, both with the stored user id.
		itemViewHolder.btnFeedbackGood.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				advertisement.registerFeedback(5, getUserID());
				
			}
		});

		itemViewHolder.btnFeedbackBad.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				advertisement.registerFeedback(1, getUserID());
				
			}
		});
		
		// Alternate row background colors
		if (position % 2 == 0) {
			convertView.setBackgroundColor(1);
		} else {
			convertView.setBackgroundColor(Color.parseColor("#E4E6E7"));
		}

		return convertView;
	}
	
	/**
	 * Reads the id from the app's private preferences and returns 0 when none has been stored.
	 */
	private int getUserID(){
		SharedPreferences sharedPrefs = this.context.getSharedPreferences("br.net.evviria.showb.user_info", android.content.Context.MODE_PRIVATE);
		return sharedPrefs.getInt("userID", 0);
	}

	/**
	 * Removes every location-based entry and keeps the beacon rows. Collecting first and then
	 * calling removeAll avoids changing the list during the for-each; no sort is needed because
	 * removal keeps the remaining order.
	 */
	public synchronized void removeAllViaGeoLocationSearch() {
		List<Advertisement> ads2delete = new ArrayList<>();
		for (Advertisement ad : advertisements) {
			if(ad.beacon == null){
				ads2delete.add(ad);
			}
		}
		advertisements.removeAll(ads2delete);
		notifyDataSetChanged();
	}
}
