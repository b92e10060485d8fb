package com.lanmevex.holoclock;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Calendar;

/**
 * The skin previews of the configuration screen, one page a skin. The page index is saved as
 * the widget's type, so page 0 is the Holo rings (type 0) and page 1 the classic dial.
 */
public class SkinsPagerAdapter extends PagerAdapter {
	/**
	 * Both the pages and the settings are read back by the tests through these fields.
	 */
	Context context;
	/**
	 * Index is both the page position and the skin type; a slot is null while its page is not
	 * instantiated.
	 */
	ImageView[] pages = new ImageView[2];

	// The settings that ConfigureActivity passes to updateSkins, before any page is made.
	int color;
	boolean drawDigitalClock;
	boolean use24format;
	int ampm;

	public SkinsPagerAdapter(Context context) {
		this.context = context;
	}

	/** Keeps the settings and redraws the pages that exist; later pages are drawn with them. */
	public void updateSkins(int color, boolean drawDigitalClock, boolean use24format, int ampm) {
		this.color = color;
		this.drawDigitalClock = drawDigitalClock;
		this.use24format = use24format;
		this.ampm = ampm;
		for (int type = 0; type < pages.length; type++) {
			// Pages the pager has destroyed are skipped; instantiateItem draws them with these
			// settings when they return.
			if (pages[type] != null) {
				drawSkin(type);
			}
		}
	}

	void drawSkin(int type) {
		Calendar now = Calendar.getInstance();
		// Calendar.HOUR runs 0 to 11, so noon and midnight both pass 0; the AM/PM value is the
		// saved ampm.
		pages[type].setImageBitmap(HoloClockWidgetProvider.getBitmap(context, now.get(Calendar.MINUTE),
				now.get(Calendar.HOUR), ampm, color, drawDigitalClock, use24format, type));
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		pages[position] = new ImageView(context);
		// Drawn before it is added, so the page never shows empty.
		drawSkin(position);
		container.addView(pages[position]);
		return pages[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		// Nulled so that updateSkins does not redraw a view the pager no longer holds.
		pages[position] = null;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the ImageView itself.
		return view == object;
	}
}
