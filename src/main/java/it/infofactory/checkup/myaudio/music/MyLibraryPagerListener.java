/*
 * Keeps one indicator image visible per selected pager page by hiding every image in the given
 * array and showing the one at the page position.
 */
package it.infofactory.checkup.myaudio.music;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

public class MyLibraryPagerListener implements ViewPager.OnPageChangeListener {
	
	private ImageView[] mSelection;
		
	public MyLibraryPagerListener(ImageView[] selection) {
		this.mSelection = selection;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		for (ImageView image: mSelection){
			image.setVisibility(View.INVISIBLE);
		}
		// The array needs at least as many images as the pager has pages, e.g. four for the
		// library pager.
		mSelection[position].setVisibility(View.VISIBLE);
	}

}
