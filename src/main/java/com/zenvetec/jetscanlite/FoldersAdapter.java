/*
 * Backs a folder list view. Row 0 is a localized "all documents" entry and the remaining rows are
 * top-level folder directory names. Each row shows a display name, a document count and an icon,
 * all read from disk through Folder on every bind.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class FoldersAdapter extends BaseAdapter {

	static public class ViewHolder {
		TextView txtViewTitle;
		TextView txtViewDescription;
		ImageView icon;
	}   

	/**
	 * Static, so all adapter instances share it; each constructor call reloads it.
	 */
	private static ArrayList<String> mList = new ArrayList<String>();
	public LayoutInflater inflater;
	Activity parent;

	public FoldersAdapter(Activity pare) {
		parent = pare;
		inflater = (LayoutInflater) pare.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadFolders(parent);
	}
 
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public String getItem(int position) {
		// Position 0 maps to an empty string, which Folder's sort helpers treat as the root.
		// Positions past the end clamp to the last folder, and negative positions also give an
		// empty string.
		if ((position == 0) || (mList == null) || (mList.size() == 0)) 
			return new String("");
		
		if (position < 0) {
			return new String("");
		} else if (position >= mList.size() ) {
			return mList.get(mList.size() - 1);
		} else {
			return mList.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.row_folder, null);

            // The black selector for themes 3 and 4 is applied only when a row is first inflated,
            // so recycled rows keep whatever background they were created with.
            switch (Prefs.getTheme(this.parent)) {
                case 3:
                case 4: {
                    convertView.setBackgroundResource(R.drawable.list_row_selector_black);
                    break;
                }
            }

			holder.txtViewTitle = (TextView) convertView.findViewById(R.id.title);
			holder.txtViewDescription = (TextView) convertView.findViewById(R.id.description);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);

			convertView.setTag(holder);
		} else { 
			holder = (ViewHolder) convertView.getTag();
		}

  		String name = mList.get(position);
		if (position != 0)
			name = Folder.getFolderName(parent, name); 
		holder.txtViewTitle.setText(name);

		int numDocs = 0;
		// Row 0 counts documents by listing every folder, which repeats each time the row is
		// bound.
		if (position == 0) {
			ArrayList<String> docs = Folder.allDocs(parent);
			numDocs = docs.size();
		}
		else {
			ArrayList<String> docs = Folder.docs(parent, mList.get(position));
			numDocs = docs.size();
		}

		holder.txtViewDescription.setText(Integer.toString(numDocs) + " " + parent.getString(R.string.SomePage));
		Bitmap bitmap;
		if (position != 0) {
			// getFolderIcon expects an absolute path, hence the docsFolder prefix.
			bitmap = Folder.getFolderIcon(parent, Globals.docsFolder(parent) + "/" + mList.get(position));
		}
		else {
			bitmap = Folder.getAllFolderIcon(parent);
		}
		
		if (bitmap!=null) {
	        holder.icon.setImageBitmap(bitmap);
		}
		else {
	        holder.icon.setImageResource(R.drawable.folder);
		}

		return convertView;
	}

	void loadFolders (Activity activity) {
		// Inserting the label at index 0 shifts each folder down one row, so row i shows
		// allFolders entry i-1.
		mList = Folder.allFolders(activity);
		// insert "All" at the top
		mList.add(0, activity.getString(R.string.allDocuments));
	}

}
