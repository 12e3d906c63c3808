/*
 * Backs a list of scanned pages, taking each row's data from the shared Document and its thumbnail
 * from a per-page icon list that a background thread fills. startloadicons runs from the
 * constructor and from listChanged. It first calls freeIcons, which stops any running loader and
 * recycles the old bitmaps. It then sizes icons and the static mSelected flags to the page count
 * and starts a thread that posts a Handler message after each icon, so getView redraws. The
 * stopThread and threadStoped flags are the handshake between the loader and freeIcons, and drop
 * keeps icons and flags aligned with page order.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.sql.Date;
import java.util.ArrayList;

public class PagesListAdapter extends BaseAdapter {

	public Activity context;
	public boolean editmode = false;
	/**
	 * Static, so every adapter instance shares these flags; index i belongs to page i, and the
	 * list is replaced whenever icons is rebuilt.
	 */
	public static ArrayList mSelected = new ArrayList();
	public LayoutInflater inflater;
	/**
	 * Holds one Bitmap or null per page in page order; the loader thread writes it and getView
	 * reads it.
	 */
	public ArrayList icons;
	/**
	 * stopThread asks the loader to quit and threadStoped turns true once it has, so freeIcons can
	 * wait before recycling bitmaps.
	 */
	volatile Boolean stopThread = false;
	volatile Boolean threadStoped = true;

	public PagesListAdapter(Activity context) {
		super();
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		startloadicons();
	}

	/**
	 * Drops the row's reference to its page icon; a view without a ViewHolder tag is left
	 * untouched.
	 */
	public static void freeView(View convertView) {

		if (convertView != null) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			if (holder != null) {
				holder.icon.setImageBitmap(null);
			}
		}
	}
	private void	startloadicons(){

		freeIcons();

		stopThread = false;
		// Marked running before it starts, so freeIcons waits for this loader.
		threadStoped = false;
		final int numPages = Document.getDoc().numPages();

		// Both lists are rebuilt only when the page count changed, which resets every selection to
		// false; with the same count, existing selections are kept.
		if ((icons == null) 
				|| (icons.size() != numPages)) {
			icons = new ArrayList();
			mSelected = new ArrayList();
			for (int i = 0; i < numPages ; i ++) {
				icons.add(null);
				mSelected.add(false);
			}
		}

		// The Handler is created on the calling thread, so notifyDataSetChanged runs there rather
		// than on the loader thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				notifyDataSetChanged();
			}
		};

		// Loads the page icons in the background, refreshing the list after each one
		Thread t = new Thread() {
			@Override
			public void run() {
				for (int i = 0; i < numPages; i++){
					// The flag is checked once per page, so a stop request takes effect only after
					// the icon being loaded finishes.
					if (stopThread) {
						threadStoped = true;
						break;
					}

					// A page whose icon fails keeps a null slot, and getView shows the placeholder
					// for it.
					try {
						icons.set(i,Document.getDoc().getPage(i).getPageIcon());
					}
					catch (Exception e) {
					}
					handler.sendEmptyMessage(0);
				}
				threadStoped = true;
			}
		};
		t.start();
	}

	public void deselectAll() {
		int n = mSelected.size();
		for (int i = 0; i < n; i++) {
			mSelected.set(i, false);
		}
	}	

	/**
	 * Moves a page together with its icon and flag, where to indexes the list after removal; for
	 * example, drop(0, 2) on A,B,C leaves B,C, then inserts to give B,C,A.
	 */
	public void drop(int from, int to){
		Page p= Document.getDoc().removePage(from);
		Bitmap i = (Bitmap)icons.remove(from);
		boolean b = (Boolean) mSelected.remove(from);
		
		Document.getDoc().addPage(to, p);
		icons.add(to, i);
		mSelected.add(to, b);

		notifyDataSetChanged();
	}
	/**
	 * Blocks the caller, polling every 100 ms, until the loader exits; if no loader has run,
	 * threadStoped is still true and the wait ends at once.
	 */
	public void freeIcons() {
		if (icons != null){
			stopThread = true;
			while (!threadStoped){
				try{
					Thread.currentThread().sleep(100);
				}
				catch (Exception e){
				}
			}
			final int n = icons.size();
			for (int i = 0; i < n; i++) {
				if (icons.get(i) != null) {
					Bitmap bf = (Bitmap) icons.get(i);
					// Each slot is recycled and then cleared, so getView's null and isRecycled
					// checks fall back to the placeholder.
					bf.recycle();
				}
				icons.set(i, null);
			}
			notifyDataSetChanged();

			System.gc();
			System.runFinalization();
			System.gc();
		}
	}
	/**
	 * The count comes from the Document, not from icons or mSelected, which is why getView
	 * bounds-checks position against both lists.
	 */
	public int getCount() {
		return Document.getDoc().numPages();
	}

	public Object getItem(int position) {
		return Document.getDoc().getPage(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Counts the true flags; for example, [true,false,true] gives 2.
	 */
	public int getNumSelected() {

		int n = mSelected.size();
		int ret = 0;

		for (int i = 0; i < n; i++) {
			if (((Boolean) mSelected.get(i))) {
				ret++;
			}
		}
		return ret;
	}

	public ArrayList<Boolean> getSelected() {
		return mSelected;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Only newly inflated rows get a ViewHolder and run findViewById; reused rows take theirs
		// from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.page_item, null);

			// Themes 3 and 4 get the menu background; any other value keeps the layout's own
			// background.
			switch (Prefs.getTheme(context)){
			case 3:
			case 4:
				convertView.setBackgroundResource(R.drawable.menubackgr);
				break;
			}
			holder.txtViewTitle = (TextView) convertView
					.findViewById(R.id.title);
			holder.txtViewDescription = (TextView) convertView
					.findViewById(R.id.description);
			holder.txtSize = (TextView) convertView.findViewById(R.id.size);
			holder.mark = (ImageView) convertView.findViewById(R.id.mark);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.grabber = (ImageView) convertView.findViewById(R.id.grabber);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		String filename = Document.getDoc().getPage(position)
		.getPageFileName();

		// The bounds-only decode fills outWidth and outHeight for the size line without loading
		// any pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filename, options);

		File f = new File(filename);

		String str = context.getString(R.string.lPage);
		holder.txtViewTitle.setText(str + Integer.toString(position + 1));
		str = context.getString(R.string.lSize);
		holder.txtSize.setText(str
				+ Document.getDoc().getPage(position).getSizeString() + ", "
				+ Integer.toString(options.outWidth) + "x"
				+ Integer.toString(options.outHeight));

		str = context.getString(R.string.lModified);
		Date d = new Date(f.lastModified());
		holder.txtViewDescription.setText(str + d.toLocaleString());

		// Shows the placeholder while an icon is missing, failed, out of range or already
		// recycled.
		if ((icons == null) || (position >= icons.size())
				|| (icons.get(position) == null)
				|| (((Bitmap) icons.get(position)).isRecycled())) {
			holder.icon.setImageResource(R.drawable.scanner_image);
		} else
			holder.icon.setImageBitmap((Bitmap) icons.get(position));

		holder.mark.setImageResource(R.drawable.markceck);
		if ((position < mSelected.size()) && (((Boolean) mSelected.get(position)).booleanValue())) {
			holder.mark.setVisibility(View.VISIBLE);
		} else
			holder.mark.setVisibility(View.INVISIBLE);

		// The drag grabber appears only in edit mode.
		if ((position < mSelected.size()) && editmode) {
			holder.grabber.setImageResource(R.drawable.grabber);
		} else {
			holder.grabber.setImageBitmap(null);
		}



		return convertView;
	}

	/**
	 * The flag is placed at position + 1, the slot right after the given row.
	 */
	public void insertSelection(int position, boolean b) {
		mSelected.add(position + 1, b);

	}

	public boolean isSelected() {
		final int n = mSelected.size();
		for (int i = 0; i < n; i++) {
			if ((Boolean) mSelected.get(i)) {
				return true;
			}
		}
		return false;
	}

	public void listChanged() {
		startloadicons();
		notifyDataSetChanged();
	}

	public void remove(Object object) {

	}

	public void select(int position) {

		// getItemId returns the position itself, so the flag is read and written at the same index
		// and toggled.
		Boolean b = (Boolean) mSelected.get((int) getItemId(position));
		mSelected.set(position, !b);
		notifyDataSetChanged();
	}

	public void selectAll() {
		int n = mSelected.size();
		for (int i = 0; i < n; i++) {
			mSelected.set(i, true);
		}
	}

	public void setEditMode(boolean e) {
		editmode = e;

		// Leaving edit mode clears every selection.
		if (!editmode) {
			deselectAll();
		}

		notifyDataSetChanged();
	}

	public static class ViewHolder {
		TextView txtViewTitle;
		TextView txtViewDescription;
		TextView txtSize;
		ImageView icon;
		ImageView mark;
		ImageView grabber;
	}
}
