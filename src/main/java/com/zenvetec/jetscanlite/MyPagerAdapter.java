/*
 * Supplies the shared document's pages to a ViewPager as zoomable image views, one per page, each
 * tagged with its page index as a string. The page count and bitmaps are read from
 * Document.getDoc() on every call, so the adapter keeps no page state of its own. The owning
 * fragment finds live views later through the container recorded in instantiateItem.
 */
package com.zenvetec.jetscanlite;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

class MyPagerAdapter extends PagerAdapter {
	final PageFragment fragment;

	MyPagerAdapter(PageFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		ZoomImageView imgView = (ZoomImageView) object;
		container.removeView(imgView);
		imgView.setImageBitmap(null);
		System.gc();
		System.runFinalization();
		System.gc();
	}

	public void freeAll() {
		if (fragment.pagerContainer != null) {
			int c = getCount();
			for (int i = 0; i < c; i++) {
				String ind = Integer.toString(i);
				ZoomImageView tmp = (ZoomImageView) fragment.pagerContainer
						.findViewWithTag(ind);
				if (tmp != null)
					tmp.setImageBitmap(null);
			}
		}

	}

	@Override
	public int getCount() {
		return Document.getDoc().numPages();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ZoomImageView imgView = new ZoomImageView(container.getContext());
		imgView.setRotateCallback(fragment);
		// The string tag is the key that freeAll and the fragment's update methods pass to
		// findViewWithTag.
		imgView.setTag(Integer.toString(position));
		Page page = Document.getDoc().getPage(position);
		synchronized (imgView) {
			imgView.setImageBitmap(page.getPageBitmap(true));
		}
		container.addView(imgView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Only the first container seen is kept; until a page has been instantiated, the fragment
		// skips every lookup by tag.
		if (fragment.pagerContainer == null)
			fragment.pagerContainer = container;
		return imgView;
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		return v == o;
	}
}
