/*
 * Hosts a DocumentsFragment in R.id.documents_container and passes it the launching intent's
 * "folder_id" extra as an argument. It also starts whichever in-app payment helper
 * Customization.PAYMENT selects, exposes that helper through GetInAppData, and stops it in
 * onDestroy. Back presses are offered to the fragment before default handling, and a
 * multiple-pictures callback makes the fragment reload its list.
 */
package com.zenvetec.jetscanlite;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

public class DocumentsActivity extends FragmentActivityMDScan implements 
  ImageFileUtils.Callbacks,	
  InAppData {
	
  GoogleInapp googleInApp = null;
  SamsungInApp samsungInApp = null;
    	
  public Object GetInAppData() {
    if (Customization.PAYMENT == Customization.Payment.GOOGLE_INAPP) 
      return googleInApp;
    if (Customization.PAYMENT == Customization.Payment.SAMSUNG_INAPP) 
        return samsungInApp;
    return null;
  }
	
  protected String getHelpPage() {
    return "screen_scans.html";
  }
	
  protected Intent navigateUP() {
    // Up navigation goes to FoldersActivity when folders are enabled in Prefs, and to MainActivity
    // otherwise.
    return new Intent(this, Prefs.useFolders(this)? FoldersActivity.class : MainActivity.class);
  }
	
  public void onBackPressed() {
    DocumentsFragment fargmentDocs = (DocumentsFragment)getSupportFragmentManager().findFragmentById(R.id.documents_container);
    // When the fragment's canBack returns false, the press is consumed here. With no fragment
    // attached, default back handling runs.
    if (fargmentDocs != null && !fargmentDocs.canBack()) return;
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_documents);

	getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // This runs only on first creation, because after recreation the fragment manager restores the
    // fragment that was added here.
    if (savedInstanceState == null) {
      // During initial setup, plug in the documents fragment.
      String key = "folder_id";
      Bundle arguments = new Bundle();
      arguments.putString(key, getIntent().getStringExtra(key));
      DocumentsFragment fragmentDocs = new DocumentsFragment();
      fragmentDocs.setArguments(arguments);
      getSupportFragmentManager().beginTransaction().add(R.id.documents_container,fragmentDocs).commit();
    }
    
    // At most one helper is created, and the other field stays null, so GetInAppData and onDestroy
    // see the same instance.
    if (Customization.PAYMENT == Customization.Payment.GOOGLE_INAPP) {
    	googleInApp = new GoogleInapp();
	    googleInApp.start(this);
	}
    if (Customization.PAYMENT == Customization.Payment.SAMSUNG_INAPP) {
    	samsungInApp= new SamsungInApp();
    	samsungInApp.start(this);
    }
  }
	
  public void onDestroy() {
    if (googleInApp != null) {
    	googleInApp.stop(this);
    }
    if (samsungInApp != null) {
    	samsungInApp.stop(this);
    }
    super.onDestroy();
  }

  @Override
  public void onPictureTaken() {
  }

  @Override
  public void onMultiplePicturesTaken() {
    // Rebuilds the fragment's document list after several pictures were added.
    DocumentsFragment fragment = (DocumentsFragment) this.getSupportFragmentManager().findFragmentById(R.id.documents_container);
    if (fragment != null) fragment.listChanged();
  }
	
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }
}
