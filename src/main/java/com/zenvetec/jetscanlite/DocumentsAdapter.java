/*
 * Backs a document list for one folder, or for every folder when folder is null or empty, in which
 * case entries are "folder/doc" strings. mList holds names, mSelected holds parallel selection
 * flags, and icons holds parallel bitmaps filled by a background thread. searchIdx maps visible
 * positions to mList indices and carries the highlight range of a search match in the title or the
 * date. notifyDataSetChanged is overridden to rebuild searchIdx before redrawing, so every refresh
 * reapplies the current search string.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.sql.Date;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DocumentsAdapter extends BaseAdapter {
  String folder;
	
  /**
   * These lists are static and therefore shared by all adapter instances, and loadFileList
   * replaces them rather than clearing them.
   */
  static ArrayList mList = new ArrayList();
  public static ArrayList mSelected = new ArrayList();
	
  Activity context;
  public LayoutInflater inflater;
  public ArrayList icons;
	
  private boolean editmode = false;
  
  /**
   * Drops the row's bitmap reference so a recycled bitmap is not kept by the ImageView.
   */
  public static void freeView(View view) {
    if (view == null) return;
    ViewHolder holder = (ViewHolder) view.getTag();
    if (holder == null) return;
    holder.icon.setImageBitmap(null);
  }

  /**
   * Has one entry per visible row, holding an mList index, and is null or zero-length when nothing
   * is shown.
   */
  public MapIndex[] searchIdx;

  /**
   * Handshake between freeIcons and the icon loader thread: freeIcons sets stopThread and then
   * waits until threadStoped turns true.
   */
  Boolean stopThread = false;
  Boolean threadStoped = true;

  private String strSearch = "";

  private int foundPos;
  private boolean isInDate;
 
 /**
  * Matches the uppercased search string against the title first and then the formatted date. As
  * side effects it sets foundPos and isInDate, which search() reads right after the call. Example:
  * the search "REP" against the title "WORK/REPORT" gives foundPos 5 and isInDate false.
  */
 private boolean isFound(int i) {
	String docName;
	String title;

    if (folder == null || folder.length() == 0) {
	  // In all-documents mode an entry must split into exactly two parts. Any other shape never
	  // matches.
	  String flds[] = ((String) mList.get(i)).split("/");
	  if (flds.length != 2) 
		return false;
	  docName = (String) mList.get(i);
	  title = Folder.getFolderName(context, flds[0]) + "/" + Document.getProjectTitle(context,flds[0],flds[1]);
    } else {
      docName = (String) mList.get(i);
      title = Document.getProjectTitle(context,folder,(String) mList.get(i));
    }

    String s1 = title.toUpperCase(Locale.getDefault());
    int index = s1.indexOf(strSearch);
    if (index != -1) {
      foundPos = index;
      isInDate = false;
      return true;
    }

    // This fallback is reached only when the title does not contain the search string.
    Date date = Document.getLastModification(context, folder, docName);
    DateFormat df = DateFormat.getDateInstance();
    String ds = df.format(date);
    ds = ds.toUpperCase(Locale.getDefault());
    index = ds.indexOf(strSearch);
    if (index != -1) {
      foundPos = index;
      isInDate = true;
      return true;
    }

    return false;
  }

  /**
   * Loads one folder's documents, or all documents when folder is empty. On an empty list it
   * returns early, after clearing mSelected, and leaves searchIdx untouched.
   */
  final void loadFileList() {
    if (folder == null || folder.length() == 0) {
      mList = Folder.allDocs(context);
    } else {
      mList = Folder.docs(context,folder);
    }
    int count = mList.size();
    // Replacing mSelected clears every selection on each reload.
    mSelected = new ArrayList();

    if (count == 0) return;
            
    //
    // fill the search map
    //
    searchIdx = new MapIndex[count];

    for (int i=0; i<count; i++) {
       searchIdx[i] = new MapIndex();
       searchIdx[i].index = i;
       searchIdx[i].firstSelChar = 
       searchIdx[i].lastSelChar = -1;
       mSelected.add(false);
     }

    // The map built above is an identity map (i to i), so sorting mList afterwards keeps it valid.
    Folder.sortProjects(context,folder,mList);
    startloadicons();
  }

  /**
   * Makes two passes: the first counts matches and the second fills an array of exactly that size.
   * An empty search gives an identity map with no highlights.
   */
  private void search() {
    int count = mList.size();
    int sel = 0;

    if (strSearch.length() == 0) {
      searchIdx = new MapIndex[count];
      for (int i=0; i<count; i++) {
        searchIdx[i] = new MapIndex();
        searchIdx[i].index = i;
        searchIdx[i].firstSelChar = 
        searchIdx[i].lastSelChar = -1;
      }
      return;
    } else {
      for (int i=0;i<count;i++) {
        if(isFound(i)) sel++;
      }
    }
    // With no matches the result is a zero-length array, so getCount returns 0.
    if (sel == 0) 
      searchIdx = null;

    searchIdx = new MapIndex[sel];
    sel = 0;
    for (int i=0; i<count; i++) {
      if(isFound(i)) {
        searchIdx[sel] = new MapIndex();
        searchIdx[sel].index = i;
        searchIdx[sel].firstSelChar = foundPos;
        // The end is exclusive: a match at 5 for "REP" gives the span 5 to 8.
        searchIdx[sel].lastSelChar = searchIdx[sel].firstSelChar + strSearch.length();
        searchIdx[sel].inDate = isInDate;
        sel++;
      }
    }
  }

  public DocumentsAdapter(Activity context, String folder) 
  {
    this.folder = folder;  		  
    this.context = context;
    // Runs before the inflater is set and already starts the icon thread.
    loadFileList();     
    inflater = 
      (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
	
  public void remove(Object object)
  {    
  }

  /**
   * Stops and frees any earlier icons, then creates a null-filled icons list of the same size as
   * mList. A thread loads the icons one by one and posts a message after each one, so every loaded
   * icon triggers a full search and redraw.
   */
  private void startloadicons() 
  {
    freeIcons();
    stopThread = false;
    threadStoped = true;
    final int count = mList.size();

    icons = new ArrayList();
    for (int i=0; i<count; i++) {
      icons.add (null);
    }
		
    // The Handler binds to the calling thread's looper, so notifyDataSetChanged runs on that
    // thread and not on the loader thread.
    final Handler refresh = new Handler() {
      public void handleMessage(Message msg) {
        notifyDataSetChanged();
      }
    };
    Thread thread = new Thread() {
      public void run() {
        threadStoped = false;
        for (int i=0; i<count; i++) {
          if (stopThread) {
            threadStoped = true;
            break;
          }
          // A failed load leaves the slot null, and getView then shows the default page image.
          try {
            if (folder == null || folder.length() == 0) {
              String flds[] = ((String) mList.get(i)).split("/");
              if (flds.length == 2) 
                icons.set(i, Document.getDocIcon(context, flds[0], flds[1]));
            } else {
              icons.set(i, Document.getDocIcon(context, folder, (String) mList.get(i)));
            }
          } 
          catch (Exception e) {
          }
          refresh.sendEmptyMessage(0);
        }
        threadStoped = true;
      }
    };
    thread.start();
  }

  /**
   * Sets stopThread and polls every 100 ms until the loader reports it has stopped. It then
   * recycles and clears each bitmap and refreshes the rows, which fall back to the default image.
   */
  public void freeIcons()
  {
    if (icons == null) return;
    //
    // stop thread loading icons
    //
    stopThread = true;
    while (!threadStoped) {
      try { Thread.currentThread().sleep(100); } 
      catch(Exception e) { };
    }
			
    //
    // free icons
    //
    int count = icons.size();
    for (int i = 0; i < count; i++) {
      if (icons.get(i) != null) ((Bitmap)icons.get(i)).recycle();
      icons.set(i,null);
    }
    notifyDataSetChanged();
    
    System.gc();
    System.runFinalization();
    System.gc();
  }
	
  @Override
  public int getCount() {
    if (searchIdx == null) return 0;
    return searchIdx.length;
  }
	
  @Override
  public String getItem(int position) {
    // Converts the visible position to an mList index through searchIdx.
    int index = (int)getItemId(position);
    return (String) mList.get(index);
  }
	
  @Override
  public long getItemId(int position) {
	  return searchIdx[position].index;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup viewGroup) {
	ViewHolder holder;
		
    if (convertView == null)
    {
      holder = new ViewHolder();
			
      convertView = inflater.inflate(R.layout.list_item, null);
        
      // Themes 3 and 4 get the dark list selector.
      switch (Prefs.getTheme(context)) {
        case 3:
        case 4:
          convertView.setBackgroundResource(R.drawable.list_selector_background_dark);
      }
			
      holder.txtViewTitle = (TextView) convertView.findViewById(R.id.txtViewTitle);
      holder.txtViewDescription = (TextView) convertView.findViewById(R.id.txtViewDescription);
      holder.txtSize = (TextView) convertView.findViewById(R.id.txtViewSize);
      holder.mark = (ImageView) convertView.findViewById(R.id.markImage);
      holder.icon = (ImageView) convertView.findViewById(R.id.imageViewIcon);
      holder.grabber = (ImageView) convertView.findViewById(R.id.iconGrabber);
			
      convertView.setTag(holder);
    }
    else 
    {
      holder = (ViewHolder) convertView.getTag();
    }
			
    int index = searchIdx[position].index;

    String title;

	title = Document.getProjectDescription(context,folder,(String) mList.get(index));
	holder.txtViewTitle.setText(title);
	// The title is highlighted only when the match was found in the title and not in the date.
	if (searchIdx[position].firstSelChar != -1
	    && !searchIdx[position].inDate) {
	  Spannable spanText = new SpannableString(title);
	  spanText.setSpan(new BackgroundColorSpan(Color.RED),
			searchIdx[position].firstSelChar,
			searchIdx[position].lastSelChar,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	  holder.txtViewTitle.setText(spanText);
	}

    String  sizemsgPrefix = context.getString(R.string.size_colon);
	String  sizemsg = sizemsgPrefix + Document.getSizeString(context,folder,(String) mList.get(index));
	holder.txtSize.setText(sizemsg);

    String label = context.getString(R.string.last_modified_colon);
    Date date = Document.getLastModification(context, folder, (String)mList.get(index));
    java.text.DateFormat df = DateFormat.getDateInstance();
    String ds = df.format(date);
    ds = label + ds;
    holder.txtViewDescription.setText(ds);
    if (searchIdx[position].firstSelChar != -1
        && searchIdx[position].inDate) {
      Spannable spanText = new SpannableString(ds);
      // The date follows the label, so the span shifts by the label's length: with a 10-character
      // label, a match at 3 to 7 becomes 13 to 17.
      int offset = label.length();
      spanText.setSpan(new BackgroundColorSpan(Color.RED),
        searchIdx[position].firstSelChar + offset,
        searchIdx[position].lastSelChar + offset,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      holder.txtViewDescription.setText(spanText);
    }

      // Shows the default drawable when the icon is not loaded yet, is out of range, or has been
      // recycled by freeIcons.
      if (icons == null
        || index >= icons.size()
        || icons.get(index) == null
        || ((Bitmap)icons.get(index)).isRecycled())
        holder.icon.setImageResource(R.drawable.page2);
      else {
        holder.icon.setImageBitmap((Bitmap)icons.get(index));
      }
	

    holder.mark.setImageResource(R.drawable.mark);

    // Selection is looked up by mList index, so it follows the document when a search changes the
    // positions.
    if (position < mSelected.size() && (Boolean)mSelected.get(index))
      holder.mark.setVisibility(View.VISIBLE);
    else
      holder.mark.setVisibility(View.INVISIBLE);
		
    // The drag grabber is shown only in edit mode.
    if (position < mSelected.size() && editmode)
      holder.grabber.setImageResource(R.drawable.grabber2);
    else
      holder.grabber.setImageBitmap(null);
		
    return convertView;
  }

  /**
   * Returns the docs folder of the first selected document, or null when nothing is selected.
   */
  public String getselectedFolder(Activity mthis) {
    int count = mSelected.size();
    for (int i=0; i<count; i++) {
      if ((Boolean)mSelected.get(i)) {
        String docName = (String) mList.get(i);
        Document doc = new Document(mthis,folder,docName);
        return doc.getDocsFolder();
      }
    }
    return null;
  }

  public boolean isSelected()
  {
    int count = mSelected.size();
    for (int i=0; i<count; i++) {
      if ((Boolean)mSelected.get(i)) return true;
    }
    return false;
  }
	
  /**
   * Stops scanning as soon as a second selected entry is found.
   */
  public boolean isSelectedTwo()
  {
    int sel=0;
    int count = mSelected.size();
    for (int i=0; i<count; i++) {
      if ((Boolean)mSelected.get(i)) sel++;
      if (sel >= 2) return true;
    }
    return false;
  }
	
		
  public void setEditMode(boolean value)
  {
    this.editmode = value;
    // Leaving edit mode clears the selection.
    if (!editmode) deselectAll();
    this.notifyDataSetChanged();
  }
	
  public void select(int position) 
  {
    // Toggles the flag at the mList index behind the visible position.
    int index = (int)getItemId(position);
    mSelected.set(index, !(Boolean)mSelected.get(index));
    notifyDataSetChanged();
  }

  /**
   * selectAll and deselectAll do not refresh the rows, so callers must call notifyDataSetChanged.
   */
  public void selectAll() 
  {
    int count = mSelected.size();
    for (int i=0; i<count; i++) {
      mSelected.set(i, true);
    }
  }
	
  public void deselectAll() 
  {
    int count = mSelected.size();
    for (int i=0; i<count; i++) {
      mSelected.set(i, false);
    }
  }
	
  /**
   * Returns the names in mList order, not in visible order.
   */
  public ArrayList getSelected() 
  {
    ArrayList docsSelected = new ArrayList();
    int count = mSelected.size();
    for (int i=0; i<count; i++) {
      if ((Boolean)mSelected.get(i)) docsSelected.add(mList.get(i));
    }
    return docsSelected;
  }	
	
  /**
   * Returns the folder shared by every selected document. It returns null when nothing is selected
   * or when two selected documents have different folders.
   */
  public String strongGetselectedFolder(Activity mthis) {
    String folder = null;

    int count = mSelected.size();
    for (int i=0; i<count; i++) {
      if ((Boolean)mSelected.get(i)) {
        String docName = (String) mList.get(i);
        Document doc = new Document(mthis,this.folder,docName);
        if (folder==null)
          folder = doc.getDocsFolder();
        else 
          if (!folder.equals(doc.getDocsFolder())) 
          return null;
        }
      }
    return folder;
  }	

  public void setSearchString(String s) {
    // Uses the same default-locale uppercasing as isFound. It takes effect at the next
    // notifyDataSetChanged.
    strSearch = s.toUpperCase(Locale.getDefault());
  }
  
  public void listChanged() {
	loadFileList();
	notifyDataSetChanged();
  }

  @Override
  public void notifyDataSetChanged() {
    // searchIdx must be rebuilt before the superclass notifies, so that getCount and getView see
    // the new mapping.
    search();
    super.notifyDataSetChanged();
  }

  public void saveSortOrder() {
    Folder.saveSortOrder(context,folder,mList);
  }

  /**
   * Each sort runs SortUtils in process(). postprocess() then reloads from Folder, which applies
   * Folder.sortProjects again and restarts the icon loading.
   */
  public void sortSize(final Activity mthis) {
    new TaskWithProgress(mthis) {
      @Override void process() {
        SortUtils sortUtils = new SortUtils();
        sortUtils.sortBySize(mthis,folder,mList);
      }
		
      @Override void postprocess() {
        loadFileList();
        notifyDataSetChanged();
      }
    };
  }

  public void sortByCreate(final Activity mthis) {
    new TaskWithProgress(mthis) {
      @Override void process() {
        SortUtils sortUtils = new SortUtils();
        sortUtils.sortByCreate(mthis,folder,mList);
      }

      @Override void postprocess() {
        loadFileList();
        notifyDataSetChanged();
      }
    };
  }

  public void sortByModif(final Activity mthis) {
    new TaskWithProgress(mthis) {
      @Override void process() {
        SortUtils sortUtils = new SortUtils();
        sortUtils.sortByModif(mthis,folder,mList);
      }

      @Override void postprocess() {
        loadFileList();
        notifyDataSetChanged();
      }
    };
  }

  public void sortByName(final Activity mthis) {
    new TaskWithProgress(mthis) {
      @Override void process() {
        SortUtils sortUtils = new SortUtils();
        sortUtils.sortByName(mthis, folder, mList);
      }

      @Override void postprocess() {
        loadFileList();
        notifyDataSetChanged();
      }
    };
  }

  public void sortNumPages(final Activity mthis) {
    new TaskWithProgress(mthis) {
      @Override void process() {
        SortUtils sortUtils = new SortUtils();
        sortUtils.sortByNumPages(mthis, folder, mList);
      }

      @Override void postprocess() {
        loadFileList();
        notifyDataSetChanged();
      }
    };
  }

  /**
   * src and dst are visible positions mapped through searchIdx. The same element moves in mList,
   * mSelected and icons so the three lists stay aligned. Example: with an identity map, drop(0, 2)
   * removes entry 0 and reinserts it at index 2.
   */
  public void drop(int src, int dst) {
    String s = (String) mList.remove(searchIdx[src].index);
    boolean b = (Boolean)mSelected.remove(searchIdx[src].index);
    Bitmap icon = (Bitmap) icons.remove(searchIdx[src].index);

    mList.add(searchIdx[dst].index, s);
    mSelected.add(searchIdx[dst].index, b);
    icons.add(searchIdx[dst].index, icon);
    
    notifyDataSetChanged();
  }

  /**
   * index is the mList position. firstSelChar and lastSelChar are the highlight range, or -1 for
   * no highlight. inDate tells whether the range applies to the date text.
   */
  public static class MapIndex {
    int index;
    int firstSelChar;
    int lastSelChar;
    boolean inDate;
  }

  /**
   * Stored as the row view's tag so the child lookups happen only once per inflated row.
   */
  public static class ViewHolder {
	ImageView icon;
	TextView txtViewTitle;
	TextView txtViewDescription;
	TextView txtSize;
	ImageView mark;
	ImageView grabber;
  }
  
}
