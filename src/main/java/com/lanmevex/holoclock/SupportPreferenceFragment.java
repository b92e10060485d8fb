/*
 * Builds a settings list with four fixed rows: color swatches, a digital-clock checkbox, a 24-hour
 * format checkbox and a rate entry. The fragment creates the adapter once its activity exists, and
 * the adapter inflates each row a single time and hands the same views back to the list. User
 * actions on the rows go through inner listener classes to the hosting activity, which must
 * implement the callback interface. The adapter keeps the selected swatch id, which decides which
 * swatch shows its solid image.
 */
package com.lanmevex.holoclock;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SupportPreferenceFragment extends ListFragment {
	
	/**
	 * The color callback passes the clicked swatch's view id, not a color resource.
	 */
	public interface OnPrefsChangedListener{
		public void onColorChanged(int id);
		public void on24FormatChanged(boolean value);
		public void onDigitalChanged(boolean value);
	}
		
	OnPrefsChangedListener mListener;
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    // The cast throws ClassCastException if the host activity does not implement the callback
	    // interface.
	    mListener = (OnPrefsChangedListener)activity;
	}
	
	SupportAdapter adapter;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here because the adapter inflates through the activity and reads resources, and
		// getListView needs the fragment's view to exist.
		adapter = new SupportAdapter(getActivity());
		getListView().setVerticalScrollBarEnabled(false);
		setListAdapter(adapter);
	}
	
	class SupportAdapter extends BaseAdapter{

	    LinearLayout colorPref;
	    LinearLayout digitalHour;
	    LinearLayout amFormat;
	    TextView rate;
		
		/**
		 * Rows in display order: position 0 is the swatches, 1 the digital checkbox, 2 the format
		 * checkbox and 3 the rate entry.
		 */
		ArrayList<View> list;
		int currentColorId;
		
		@SuppressWarnings("deprecation")
		public SupportAdapter(Activity activity) {
			colorPref = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.color_preference, null);
			digitalHour = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.support_checkbox, null);
			amFormat = (LinearLayout)activity.getLayoutInflater().inflate(R.layout.support_checkbox, null);
			((TextView)digitalHour.findViewById(android.R.id.title)).setText(R.string.digital_clock);
			((TextView)amFormat.findViewById(android.R.id.title)).setText(R.string.hour_format);
		    AbsListView.LayoutParams params = new AbsListView.LayoutParams(
		            AbsListView.LayoutParams.MATCH_PARENT,
		            AbsListView.LayoutParams.WRAP_CONTENT);
			rate = new TextView(activity);
			rate.setLayoutParams(params);
			Resources res = getResources();
			rate.setText(res.getString(R.string.rate));
			// 16 dp converted to pixels, for example 32 px at density 2.0, truncated by the int
			// cast.
			int pad = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, res.getDisplayMetrics()));
			int side = (int)(res.getDimension(R.dimen.preference_item_padding_side));
			rate.setPadding(side, pad, 0, pad);
			rate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			rate.setTextColor(res.getColor(android.R.color.white));
			list = new ArrayList<View>();
			list.add(colorPref);
			list.add(digitalHour);
			list.add(amFormat);
			list.add(rate);
			// Blue starts as the selection, and OnColorClickListener relies on this id pointing at
			// a swatch inside colorPref.
			currentColorId = R.id.color_blue;
			OnColorClickListener listener = new OnColorClickListener();
			for(int i : new int[]{R.id.color_blue, R.id.color_green, R.id.color_yellow, R.id.color_red, R.id.color_purple, R.id.color_black}){
				colorPref.findViewById(i).setOnClickListener(listener);
			}
			// Below Honeycomb the sixth child of the swatch row is removed. Its click listener was
			// already set above, so only the view goes away.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
				colorPref.removeViewAt(5);
			}
			CheckBox digitalCheckBox = (CheckBox)digitalHour.findViewById(android.R.id.checkbox);
			// The box is checked before its listener is attached, so this initial state sends no
			// callback to the host.
			digitalCheckBox.setChecked(true);
			digitalCheckBox.setOnCheckedChangeListener(new OnDigitalClockChangeListener());
			CheckBox formatCheckBox = (CheckBox)amFormat.findViewById(android.R.id.checkbox);
			formatCheckBox.setOnCheckedChangeListener(new On24FormatChangeListener());
			rate.setOnClickListener(new OnRateClickListener());
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Returns the prebuilt view and ignores convertView, since each position has its own
			// distinct view that keeps its own state.
			return list.get(position);
		}
		
		/**
		 * Maps a swatch view id to its solid color resource and falls back to Blue for unknown
		 * ids.
		 */
		int getColorForId(int id){
			int color = R.color.Blue;
	    	switch (id) {
			case R.id.color_blue:
				color = R.color.Blue;
				break;
			case R.id.color_purple:
				color = R.color.Purple;
				break;
			case R.id.color_green:
				color = R.color.Green;
				break;
			case R.id.color_yellow:
				color = R.color.Yellow;
				break;
			case R.id.color_red:
				color = R.color.Red;
				break;
			case R.id.color_black:
				color = R.color.Black;
				break;
			default:
				break;
			}
	    	return color;
		}
	    
	    /**
	     * Maps a swatch view id to the faded resource shown while that swatch is not selected.
	     */
	    int getColorAlphaForId(int id){
	    	int color = R.id.color_blue;
	    	switch (id) {
			case R.id.color_blue:
				color = R.color.BlueAlpha;
				break;
			case R.id.color_purple:
				color = R.color.PurpleAlpha;
				break;
			case R.id.color_green:
				color = R.color.GreenAlpha;
				break;
			case R.id.color_yellow:
				color = R.color.YellowAlpha;
				break;
			case R.id.color_red:
				color = R.color.RedAlpha;
				break;
			case R.id.color_black:
				color = R.color.BlackAlpha;
				break;
			default:
				break;
			}
	    	return color;
	    }
	    
		class OnColorClickListener implements View.OnClickListener {
			
			/**
			 * Fades the previously selected swatch, then shows the clicked one solid. For example,
			 * clicking red while blue is current sets blue to BlueAlpha, red to Red and
			 * currentColorId to color_red. Clicking the current swatch fades it and then restores
			 * it, so it ends solid, and the host is still notified.
			 */
			@Override
			public void onClick(View v) {
				((ImageView)colorPref.findViewById(currentColorId)).setImageResource(getColorAlphaForId(currentColorId));
				((ImageView)v).setImageResource(getColorForId(v.getId()));
				currentColorId = v.getId();
				mListener.onColorChanged(currentColorId);
			}
		}
	    
		class On24FormatChangeListener implements CheckBox.OnCheckedChangeListener {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mListener.on24FormatChanged(isChecked);
			}
		}
		
		class OnDigitalClockChangeListener implements CheckBox.OnCheckedChangeListener {

			/**
			 * Enables or disables the first child of the format row's first RelativeLayout and the
			 * row's second child, so the 24-hour option follows the digital checkbox. It then
			 * notifies the host.
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((RelativeLayout)(amFormat.getChildAt(0))).getChildAt(0).setEnabled(isChecked);
				amFormat.getChildAt(1).setEnabled(isChecked);
				mListener.onDigitalChanged(isChecked);
			}
		}
		
		class OnRateClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				// Opens the app's store page through an implicit view intent. startActivity
				// belongs to the fragment, so the fragment must be attached when the row is
				// clicked.
				Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.lanmevex.holoclock");
				Intent rateIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(rateIntent);
			}
			
		}
	}
}
