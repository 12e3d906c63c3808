/*
 * Shows a translated text with an optional attribution line and link, and lets the user copy, save
 * or share it. onCreate reads the text from the extras set by TextUtils.showTranslation and builds
 * the share control in the action bar. Menu commands go through processCommand to TextUtils.Copy
 * and Save, and on KitKat and later onActivityResult completes the save through
 * TextUtils.ProcessResult. Sharing sends a temporary file, which is rewritten with the current
 * text each time a share target is chosen.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.*;

import java.io.File;

public class TranslatedTextActivity extends ActivityMDScan {
	
	/**
	 * Intent extra keys shared with TextUtils.showTranslation.
	 */
	public static final String TEXT = "TEXT";
	public static final String MESSAGE = "MESSAGE";
	public static final String LINK = "LINK";
	
    public TranslatedTextActivity() {
    	super();
    }
 
    @Override
    protected String getHelpPage() {
        return null;
    }
	
    @Override
	protected Intent navigateUP() {
		return null;
	}

    @Override
	public int getMenuID() {
		return R.menu.translate_menu;
	}

	@Override
	public int getTBarMenuID() {
		return R.menu.translatetbar_menu;
	}

	@Override
	public int getABarMenuID() {
		return R.menu.translateabar_menu;		
	}

	@Override
	public void updateMenu(Menu menu) {		
		// Below Honeycomb the copy entry is removed from the menu.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			menu.removeItem(R.id.translate_copy_to_clipboard);
		}
	}

	@Override
	public boolean processCommand(int menuItem) {
		// Always returns false, so onOptionsItemSelected also passes every item, handled or not,
		// on to the superclass.
		switch(menuItem) {
		case R.id.translate_copy_to_clipboard:
			copy();
			break;
		case R.id.translate_save_file:
			save();
			break;
		}
		return false;
	}
	
	private void copy() {
		TextUtils.Copy(this, translatedText);
	}
	
	private void save() {
		TextUtils.Save(this, translatedText);
	}
    
    public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
    	// Only a successful result for TEXT_WRITE_CODE reaches ProcessResult, which checks neither
    	// value itself.
    	if ((requestCode == Globals.TEXT_WRITE_CODE) && (resultCode == RESULT_OK)) {
    		TextUtils.ProcessResult(this, requestCode, resultCode, data, translatedText);
    	}    			
    }
    
	/**
	 * The translation alone, without the attribution; copy, save and share all use this text.
	 */
	String translatedText;

	// share support
	private ShareActionProvider myShareActionProvider;
	Intent shareIntent;
	private String message;
	private String link;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu creation is delegated to the base class; returning true keeps the menu shown.
		this.superOnCreateOptionsMenu(menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (processCommand(item.getItemId()))
			return true;
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        translatedText = getIntent().getStringExtra(TEXT);
               
        setContentView(R.layout.translated_text_layout);
        
        TextView tv = (TextView)findViewById(R.id.translated_text);	
        String text = translatedText;
        
        message = getIntent().getStringExtra(MESSAGE);
        link = getIntent().getStringExtra(LINK);
        
        // The attribution goes two lines below the text, followed by the link when there is one.
        if (message != null) {
        	text += "\n\n" + message;
        	if (link != null)
        		text += " " + link;
        }
        
        tv.setText(text);
        // Linkify turns the appended link into a tappable web URL; it also applies to any URLs
        // inside the translation.
        if (message != null && link != null)
        	Linkify.addLinks(tv,Linkify.WEB_URLS);
        
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
        	actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP
        			| ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);
        	LayoutInflater inflater;
    		// Before ICE_CREAM_SANDWICH the plain system inflater is used; later versions inflate
    		// with the action bar's themed context.
    		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    			inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            else
            	inflater = LayoutInflater.from(actionBar.getThemedContext());

        	View customNav = inflater.inflate(R.layout.share_actionbar, null);
        	actionBar.setCustomView(customNav, new ActionBar.LayoutParams(Gravity.RIGHT));
   
        	myShareActionProvider = new ShareActionProvider(this);
   
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The share stream points to a file Uri for this temp path; the file is only written
            // when a target is chosen.
            final String tmpPath = Utils.tmpTxtFile(this, 
            		Document.getDoc().getNormalizedProjectName());
            File file = new File(tmpPath);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    
            myShareActionProvider.setShareIntent(shareIntent);
            myShareActionProvider.setOnShareTargetSelectedListener(
            		new ShareActionProvider.OnShareTargetSelectedListener() {
				@Override
				public boolean onShareTargetSelected(ShareActionProvider provider,
						Intent intent) {
					// Writing at selection time makes the file match translatedText before the
					// target app opens it.
					Utils.writeStringToFile(translatedText, tmpPath);
					return false;
				}
            });
            
            ActivityChooserView chooser = (ActivityChooserView) customNav.findViewById(R.id.share_provider);
            chooser.setProvider(myShareActionProvider);
            // Share targets are ranked from the history kept in "share_history.xml".
            chooser.setActivityChooserModel(ActivityChooserModel.get(this, "share_history.xml"));
            
            TypedValue typedValue = new TypedValue();
            // The overflow icon comes from the theme's more_vert attribute, so it follows the
            // active theme.
            getTheme().resolveAttribute(R.attr.more_vert, typedValue, true);
            chooser.setExpandActivityOverflowButtonDrawable(
            		getResources().getDrawable(typedValue.resourceId));
            chooser.setDefaultActionButtonContentDescription(R.string.share_action_provider_share_with_application);
            chooser.setExpandActivityOverflowButtonContentDescription(R.string.ocr_share_action_provider_more_apps);                
        }        
    }

}
