/*
 * Packs the app's scan directory into a zip and restores such a zip into the documents folder,
 * showing a progress dialog with a cancel button. storeBackup and restoreBackup each show the
 * dialog, create a Handler on the calling thread and start a worker thread. The worker posts OK,
 * PROGRESS or ERROR codes, which the Handler turns into dialog updates, toasts or delivery of the
 * zip. Storing counts files with calcFiles, then zip writes every file followed by a "_dt" entry
 * holding its 8-byte modification time. Restoring unzips into the cache and merges folders and
 * projects, replacing a local project only when the stored time is newer; needCancel, curFile,
 * numFiles, mProgress, strToSend and handler are shared between the UI thread and the worker.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.galdatec.FileSelector.FileOperation;
import com.galdatec.FileSelector.FileSelector;
import com.galdatec.FileSelector.OnHandleFileListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Backup {

	/**
	 * Total file count added up by calcFiles and used as the divisor of the progress percentage;
	 * only storeBackup resets it to zero.
	 */
	int numFiles;
	/**
	 * Incremented by zip after each file is written; for example, 37 of 120 files gives
	 * (int)(30.83 + 0.5) = 31 percent.
	 */
	int curFile;
	/**
	 * storeBackup's Handler sets this to null after OK or ERROR; zipDirectory counts files and zip
	 * posts progress only while it is non-null.
	 */
	ProgressDialog mProgress;
	/**
	 * Path of the zip being written. It is emptied on failure or cancel, and the Handler reads an
	 * empty value as nothing to deliver.
	 */
	String strToSend;
	/**
	 * Chooses where the finished zip goes: STORE writes it to the external storage root and toasts
	 * the path, STORE_SEND writes it to the external cache and hands it to SendPicture, and
	 * DROPBOX writes it to the cache and uploads it with DropBoxUtils.uploadFile.
	 */
	enum BACKUP_SERVICE {
		BACKUP_STORE,
		BACKUP_STORE_SEND,
		BACKUP_DROPBOX
	}
    /**
     * Codes in Message.what. OK and ERROR end a run, and PROGRESS only updates the bar.
     */
    final int OK_MESSAGE = 0;
    final int PROGRESS_MESSAGE = 1;
    final int ERROR_MESSAGE = 2;
    /**
     * Set by the dialog's cancel button on the UI thread and polled by the worker between files
     * and after unzipping.
     */
    boolean needCancel = false;
    Handler handler;
    
    // Backup file name on disk or DropBox
    final String backupName = "MDScan3Backup";

	/**
	 * Recursively adds the number of non-"_dt" files under folder to numFiles, deleting every
	 * "_dt" file it meets so that it is not counted. It returns early once cancel is requested.
	 */
	private void calcFiles(File folder) {
		for (File f : folder.listFiles()) {
			if (needCancel) return;
			
			if (f.isDirectory()) {
				calcFiles(f);
			} else {
				if (isDateFile(f)) {
					f.delete();
				} else {
					numFiles++;
				}
			}
		}
	}


    /**
     * Moves an extracted folder into the documents folder under the first unused name "Folder N",
     * counting from 1. For example, if Folder 1 and Folder 2 exist, it creates Folder 3 and
     * renames the source onto it; the method returns at the first free name whether or not mkdirs
     * succeeded.
     */
    private void copyFolder(Activity activity, String path, String folderName) {
   	 	int i = 1;
   	 	while (true) {
   	 		String name = "Folder " + Integer.toString(i);
   	 		String fpath = Globals.docsFolder(activity) + "/" + name;
   	 		File f = new File(fpath);
   	 		i++;
   	 		if (!f.exists()) {
   	 			// found one that doesn't exist
   	 			
   	 			if (f.mkdirs()) {
	   	 			// copy folder to that name
	   	 			File src = new File(path + "/" + folderName);
	   	 			src.renameTo(f);
   	 			}
   	 			return;
   	 		}
   	 		
   	 	}
    	
    }

    /**
     * Moves an extracted project into the local folder under the first unused name "Scan N",
     * counting from 0, then strips the "_dt" companions from the moved tree. The project therefore
     * never keeps its name from the backup.
     */
    private void copyProject(Activity activity, String path, String folderName, String projectName) {
    	int i = 0;
    	while (true) {
    		String name = "Scan " + Integer.toString(i);
	        String fpath = Globals.docsFolder(activity) + "/" + folderName + "/" + name;
	        File f = new File(fpath);
	        i++;
	        if (!f.exists()) {
	        	// rename project to new name
	        	File src = new File(path + "/" + folderName + "/" + projectName);
	        	src.renameTo(f);
	        	deleteDateFiles(f);
	        	return;
	        }
    	}    	
    }
    
	
	 // delete all date files
	 private void deleteDateFiles(File folder) {
		// Recursion into subdirectories removes date files at any depth, leaving only the
		// project's own files.
		for (File f : folder.listFiles()) {
			if (f.isDirectory()) {
				deleteDateFiles(f);
			} else {
				if (isDateFile(f)) {
					f.delete();
				}
			}
		}		    	
	 }
	 

	/**
	 * A "_dt" suffix marks the companion entries that zip writes with modification times, for
	 * example "page.jpg_dt" next to "page.jpg".
	 */
	private boolean isDateFile(File f) {
		return (f.getName().endsWith("_dt"));
	}



	/**
	 * Extracts every entry below targetDirectory. Canonical paths are compared, so an entry that
	 * resolves anywhere else, such as "../x", closes the stream and throws IOException. Directory
	 * entries only create folders, while file entries create missing parents and overwrite any
	 * existing file of the same name.
	 */
	public final static void unzip(InputStream zippedFile, File targetDirectory) throws IOException {
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(zippedFile));
        ZipEntry ze;
        int count;
        byte[] buffer = new byte[8192];
        String targetPath = targetDirectory.getCanonicalPath();
        while ((ze = zis.getNextEntry()) != null) {
            File file = new File(targetDirectory, ze.getName());
            String filePath = file.getCanonicalPath();
            // Appending the separator keeps a sibling such as ".../mdscan2" from passing the
            // prefix test for ".../mdscan".
            if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
                zis.close();
                throw new IOException("Zip entry outside of target directory: " + ze.getName());
            }
            if (ze.isDirectory() && !file.exists()) {
                file.mkdirs();
                continue;
            }
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            try (BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(file))) {
                while ((count = zis.read(buffer)) != -1)
                    fout.write(buffer, 0, count);
            }
        }

        zis.close();
    }
    
    
    // add a folder to the zip file
    private void zip(File f, File root, ZipOutputStream zout, Handler handler) throws IOException
    {
      // A cancel requested while a subtree is being walked stops the recursion here and in the
      // loop below; the partly written zip is left to the caller.
      if (needCancel) return;
    	
      File[] flist = f.listFiles();
      byte data[] = new byte[8192];
      int fileCount = flist.length;

      for (int i = 0; i < fileCount; i++) {
        if (needCancel) return;
    	  
        if (!flist[i].isDirectory())
        {
           // The entry name is the path relative to root; length()+1 drops the root and its
           // separator, so root "/sd/MD" and file "/sd/MD/a/p.jpg" give "a/p.jpg".
           try (FileInputStream fi = new FileInputStream(flist[i])) {

             // set zip entry
             ZipEntry entry = new ZipEntry(flist[i].getPath().substring(root.getPath().length()+1));
             zout.putNextEntry(entry);
           
             int count;
             while ((count = fi.read(data)) != -1)
             {
              zout.write(data, 0, count);
             }
             // add a date
             ZipEntry entry1 = new ZipEntry(flist[i].getPath().substring(root.getPath().length()+1) + "_dt");
             zout.putNextEntry(entry1);

             long value = flist[i].lastModified();

             // ByteBuffer writes the long big-endian, the same order getLong uses in
             // restoreProject when it reads the value back.
             ByteBuffer dbuf = ByteBuffer.allocate(8);
             dbuf.putLong(value); 
             zout.write(dbuf.array(), 0, 8);
           }

           curFile++;

           // Progress is posted only while the dialog exists and a handler was passed in.
           if (mProgress != null && handler != null) {
        	   handler.sendEmptyMessage(PROGRESS_MESSAGE);
           }
        }
        else zip(flist[i], root, zout, handler);
      }

    }
    
    /**
     * Shows a spinner, unzips the stream into "mdscan" under the external cache on a worker
     * thread, then merges every directory found under ".Projects". The Handler dismisses the
     * dialog, shows a toast only on an uncancelled ERROR, and closes the stream.
     */
    public void restoreBackup(final Activity activity, final InputStream stream) {
     
      // Cleared so that a cancel from an earlier run does not stop this one.
      needCancel = false;

      mProgress = new ProgressDialog(activity);
      mProgress.setMessage(activity.getString(R.string.backlup_restore_msg));
      mProgress.setCancelable(false);
      String cancel = activity.getString(android.R.string.cancel);
      mProgress.setButton(DialogInterface.BUTTON_NEGATIVE,
        cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        	   needCancel = true;        	   
            }
         });
      mProgress.show();        
      
      // progress thread handler
        handler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
        	  
        	  // The restore worker itself posts only OK or ERROR; this branch uses whatever
        	  // counters the last store left behind.
        	  if (msg.what == PROGRESS_MESSAGE) {
        		  try {
	        		  int progress = (int)((100.0*(double)curFile/(double)numFiles)+0.5);
	    	          mProgress.setProgress(progress);
        		  } catch (Exception e) {}
                  return;
        	  }
        	  
              	
              // dismiss progress dialog and go back
              try {
            	  // Exceptions from dismiss are swallowed so that the stream below is still
            	  // closed.
            	  mProgress.dismiss();
              } catch (Exception e) {    	  
              }
              
              // ERROR comes only from a failed unzip, and a user cancel suppresses the toast.
              if (msg.what == ERROR_MESSAGE && !needCancel) {
	              Toast toast = Toast.makeText(activity, R.string.empty_prj_list_txt, Toast.LENGTH_LONG);
	              toast.setGravity(Gravity.CENTER, 0, 0);
	              toast.show();
              }
              
              // close input stream
              try {
				stream.close();
			} catch (IOException e) {				
			}              
          }            
        };
      
      new Thread() {
          @Override
          public void run() {
            // An unexpected failure sends OK rather than ERROR, so the dialog closes and the
            // stream is closed without a toast.
            setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
              @Override
              // if an error occurs, close the progress dialog
              public void uncaughtException(Thread thread, Throwable e) {
                handler.sendEmptyMessage(OK_MESSAGE);
              }
            });
            
            // Open or create temp directory
            String cachePath = activity.getExternalCacheDir().getPath();
            File tmp = new File(cachePath, "mdscan");
            try {
            	tmp.mkdirs();
            	unzip(stream, tmp);
            } catch (Exception e) {
            	handler.sendEmptyMessage(ERROR_MESSAGE);
            	return;
            }

            // needCancel is checked only after the whole archive is extracted, because unzip does
            // not poll it.
            if (needCancel) {
            	handler.sendEmptyMessage(OK_MESSAGE);
            	return;
            }
            
            // If ".Projects" is absent, list returns null and the exception that follows reaches
            // the handler above, which sends OK.
            File folder = new File(tmp, ".Projects");
   		 	String[] foldersList = folder.list(new FilenameFilter() {
	   			@Override
	   			public boolean accept(File dir, String filename) {
	   	  			File sel = new File(dir, filename);
	   	  			return sel.isDirectory();
	   			}
	   		});
	   		 	
	   		// for each folder do the restore
	   		 	
	   		int len = foldersList.length;
	   		for (int i = 0; i < len; i++) {
	   			restoreFolder(activity, folder.getPath(), foldersList[i]);
	   		}
	   		
  		
			// tell to exit
			handler.sendEmptyMessage(OK_MESSAGE);
            
          }
        }.start();

    }
    
    /**
     * Opens the file and delegates to the stream overload. A missing file is ignored, and no
     * dialog is shown.
     */
    public void restoreBackup(Activity activity, String path)  {
    	try {
    		restoreBackup(activity, new FileInputStream(new File(path)));
    	} catch (FileNotFoundException e) {    		
    	}    	
    }
    
    
   /**
    * When Folder.equalFolders does not match the extracted folder with the local one of the same
    * name, the whole folder moves in as a new "Folder N"; otherwise the projects are restored one
    * by one.
    */
   protected void restoreFolder(Activity activity, String path, String folderName) {

   	 	// check if we have that folder in docsFolder
   	 	if (!Folder.equalFolders(path + "/" + folderName, 
  				Globals.docsFolder(activity) + "/" + folderName)) {
   	 		copyFolder(activity, path, folderName);
   	 		return;
   	 	}
   	 	
	 	// already have that folder. Go through projects and restore them
	 	
   	 	String dirPath = path + "/" + folderName;
 		File sampleDir = new File(dirPath);
   	 	// Only subdirectories count as projects; loose files in the folder are ignored.
   	 	String[] projectsList = sampleDir.list(new FilenameFilter() {
    			@Override
    			public boolean accept(File dir, String filename) {
    	  			File f = new File(dir, filename);
    	  			return f.isDirectory();
    			}
    		});

   	 	// for each project - restore if needed
   	 	for (String pr : projectsList) {
   	 		restoreProject(activity, path, folderName, pr);
   	 	}

    }   

    public void restoreFromDropBox(final Activity activity) {
    	
        // The download arrives through the callback, which runs the normal stream restore on it.
        DropBoxUtils.getInputStream(activity, "/" + backupName + ".zip", new ProcessDownloadStream() {
			@Override
			public void processDownloadStream(InputStream stream) {
				restoreBackup(activity, stream);
			}        	
        });    	
    }
    
    public void restoreFromSD(final Activity activity) {
        // Looks for the zip in the external storage root. If it is not there, an alert names the
        // expected file and its OK button opens a FileSelector filtered to that name, whose choice
        // goes to restoreBackup.
        String path = Environment.getExternalStorageDirectory().getPath() + "/" + backupName + ".zip";  
        File f2 = new File(path);
	    if (f2.exists()) {
	    	restoreBackup(activity, path);
	    } else {
	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
	    	alertDialog.setMessage(activity.getString(R.string.backup_restore_msg2) + backupName + ".zip");
	    	alertDialog.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog,int which) {
	            	// Show file open dialog
	            	String[] ext = new String[1];
	            	ext[0] = backupName + ".zip";
	            	FileSelector fs = new FileSelector(activity, FileOperation.LOAD, new OnHandleFileListener() {

								@Override
								public void handleFile(String filePath,
										boolean owned) {
									restoreBackup(activity, filePath);
									
								}      						
	            	        }, ext);
	            	fs.show();
	            }
	         });
	         alertDialog.show();   	
    	}
    }

  // restore a project if needed
  protected void restoreProject(Activity activity, String path, String folderName,
   		 String projectName) {
 	 
    // don't have that project. Copy
	if (!Document.equalDocuments(path + "/" + folderName + "/" + projectName,
				Globals.docsFolder(activity) + "/" + folderName + "/" + projectName)) {
		// When Document.equalDocuments reports no match, the backup project is added beside the
		// local one under a new "Scan N" name instead of overwriting it.
		copyProject(activity, path, folderName, projectName);
		return;
	}
		
	// we have that document. Check if we need to replace.
		
	final String datFname = Document.DOC_DAT_FNAME;
	// This is the companion date file that zip wrote for the project's Document.DOC_DAT_FNAME
	// file, built by appending that name and "_dt" to the project path.
	File f = new File(path + "/" + folderName + "/" + projectName + datFname + "_dt");
			
	// valueSent stays 0 when the date file is missing or unreadable. Since 0 is below any real
	// timestamp, the local copy is then kept.
	long valueSent = 0;
			
	// read stored modification time
	try {
		InputStream fis = new FileInputStream(f);		
		ByteBuffer dbuf = ByteBuffer.allocate(8);
		fis.read(dbuf.array(), 0, 8);
		valueSent = dbuf.getLong();
		fis.close();
		
	} catch (Exception e) {
	}
			
	// fetch date currently have locally
			
	File f2 =new File(Globals.docsFolder(activity) + "/" + folderName + "/" + projectName+ datFname);       
	// lastModified is 0 when the local file is missing. For example, local 1000 and backup 2000
	// delete the local project, and copyProject then re-adds it as a new "Scan N", not under
	// projectName.
	long value = f2.lastModified();
			
	 // replace project if backup is newer.
	 if (value < valueSent) {
		 // delete project
		 Document.delete(activity, folderName, projectName);
		 // copy new
		 copyProject(activity, path, folderName, projectName);
	 }		    	
   
 } 	     


    /**
     * Shows a horizontal progress bar and zips Prefs.getMDScanDir on a worker thread. The Handler
     * then delivers the zip according to svc, or shows the empty-list toast when nothing was
     * produced and the user did not cancel.
     */
    public void storeBackup(final Activity activity, BACKUP_SERVICE svc) {
	 
	 final BACKUP_SERVICE service = svc;

      needCancel = false;
	
	  mProgress = new ProgressDialog(activity);
      mProgress.setMax(100);
      mProgress.setMessage(activity.getString(R.string.backlup_restore_msg));
      mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      mProgress.setProgress(0);
      mProgress.setCancelable(false);
      String cancel = activity.getString(android.R.string.cancel);
      mProgress.setButton(DialogInterface.BUTTON_NEGATIVE,
        cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
        	   needCancel = true;        	   
              }
         });
      mProgress.show();        
      
      // progress thread handler
        strToSend = "";
        // Reset before the worker starts, because calcFiles and zip only ever add to these
        // counters.
        numFiles = 0;
        curFile = 0;

        handler = new Handler() {
          @Override
          public void handleMessage(Message msg) {
              // dismiss progress dialog and go back; an error ends the backup the same way
              if (msg.what == OK_MESSAGE || msg.what == ERROR_MESSAGE) {
                  try {
                	  mProgress.dismiss();
                  } catch (Exception e) {}     
                  mProgress = null;
    				if (needCancel) {
                        strToSend = "";                    		
                    }

    				if (strToSend.length() != 0) {
		          	  switch (service) {
		        	  case BACKUP_STORE:
		  		            Toast toast = Toast.makeText(activity, activity.getString(R.string.backup_created_msg) + " " +
		  		  		            		strToSend, Toast.LENGTH_LONG);
					        toast.setGravity(Gravity.CENTER, 0, 0);
					        toast.show();
		        		  break;
		        	  case BACKUP_STORE_SEND:
                			String subj = activity.getString(R.string.backup_msg_subject);
                			SendPicture sp = new SendPicture(strToSend, "application/zip", activity,
                					subj, backupName);
		        		   break;
		        	  case BACKUP_DROPBOX:
		        		   DropBoxUtils.uploadFile(activity, strToSend);
		        		   break;
		          	  }
                	} else if (!needCancel) {
	  	               Toast toast = Toast.makeText(activity, R.string.empty_prj_list_txt, Toast.LENGTH_LONG);
				        toast.setGravity(Gravity.CENTER, 0, 0);
				        toast.show();                		
                	}	          	    		         	
              }
            	
        	  // A PROGRESS message that arrives after mProgress has been set to null throws inside
        	  // the try block and is ignored.
        	  if (msg.what == PROGRESS_MESSAGE) {
        		  try {
	        		  int progress = (int)((100.0*((double)curFile/(double)numFiles))+0.5);
	    	          mProgress.setProgress(progress);
        		  } catch (Exception e) {}
              }            
            
            
          }            
        };
      
      new Thread() {
          @Override
          public void run() {
            // Dropping the path makes the Handler report the empty-list toast unless the user
            // cancelled.
            setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
              @Override
              // if an error occurs, drop the result and report an error
              public void uncaughtException(Thread thread, Throwable e) {
                  strToSend = "";
                  handler.sendEmptyMessage(ERROR_MESSAGE);
              }
            });
            
            // Create zip file
            
	      	if (service == BACKUP_SERVICE.BACKUP_STORE) {
	      		strToSend = Environment.getExternalStorageDirectory().getPath();
	      	} else {
	      		strToSend = activity.getExternalCacheDir().getPath();
	      	}

           
            strToSend += "/" + backupName + ".zip";

            try {

                File f2 = new File(strToSend);
	            if (f2.exists()) {
	            	f2.delete(); 
	            }

            	zipDirectory(new File(Prefs.getMDScanDir(activity)), 
            			new File(strToSend), handler);
            	// A cancelled run leaves the partial zip on disk, and the Handler discards its
            	// path because needCancel is set.
            	if (needCancel) {
            		handler.sendEmptyMessage(ERROR_MESSAGE);
            		return;
            	}
            } catch (Exception e) {
            	strToSend = "";
            	handler.sendEmptyMessage(ERROR_MESSAGE);
            	return;
            }
   			// tell to exit
            handler.sendEmptyMessage(OK_MESSAGE);
            
          }
        }.start(); 

    }
   
   /**
    * Counts files, and deletes any "_dt" files, only while a progress dialog exists, because the
    * count only feeds the bar. It then zips with root equal to the source so that entry names are
    * relative to it, and closes the stream even when zip throws.
    */
   public void zipDirectory(File sourceDirectory, File zipFile, Handler handler) throws IOException  {
       if (mProgress != null) calcFiles(sourceDirectory);
       
	   ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
	   try {
		   // add mdscan folder to archive
		   zip(sourceDirectory, sourceDirectory, zos, handler);
	   } finally {
		   zos.close();
	   }
	}

    }
