package com.zenvetec.jetscanlite;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Toast;

import java.io.FileOutputStream;

public class NewSignActivity extends DrawActivity {
	public NewSignActivity() {
		// Set here and again before super.onCreate so the base activity sees text and image tools
		// disabled.
		super.useText = false;
		super.useImage = false;
		// The signature pen keeps its own settings; the painter reads them when its view is made.
		super.prefSuffics = "_sign";
	}
	
	@Override
	void done(){
		if (painter == null)
			return;
		
		// Each signature goes to a new private app file.
		String name = SignUtils.newSignFileName(NewSignActivity.this);
			
		try (FileOutputStream fos = openFileOutput(
					      name, MODE_PRIVATE)) {
			
			if (painter.saveDrawing(fos)) {
				// The current signature changes only when the drawing was saved; on failure the
				// activity stays open to retry.
				Prefs.setCurSignature(this, name);
				
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			} 
			else {
				// Nothing was written: the empty file must not count as a signature.
				deleteFile(name);
	    		Toast toast = Toast.makeText(NewSignActivity.this, getString(R.string.file_not_saved),
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
	
			fos.flush();
			
		} catch (Exception e) {
			deleteFile(name);
    		Toast toast = Toast.makeText(NewSignActivity.this, getString(R.string.file_not_saved),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.useText = false;
		super.useImage = false;
        super.onCreate(savedInstanceState);
    }

}
