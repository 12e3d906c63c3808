/*
 * Imports projects saved in an old binary format from the MDScan/Projects folder on external
 * storage. checkOldProjects runs once, guarded by a preference flag, and asks whether to convert
 * the .mds files it finds. Answering Yes calls convert, which parses each file on a worker thread
 * and passes the result to Document for saving. The constructor reads the header through
 * readHeader and then one OldPage per page from the same FileChannel, so every read depends on the
 * one before it. Parse failures surface only through the static error flag, which the main-thread
 * handler checks before deleting the old folder.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.content.DialogInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;

public class OldProject
{
	/**
	 * Shared by every instance and thread. Any parse failure sets it, checkOldProjects clears it,
	 * and convert's handler skips deletion while it is set.
	 */
	static boolean error = false;
	/**
	 * Mirrors the dialog's check box and lasts for the life of the process, so a reopened dialog
	 * starts in the last chosen state.
	 */
	static boolean deleteOldProjects = false;
	
    ArrayList<Object> pages;
	
    String projectName;
    /**
     * Taken from the file for version 1 and later; otherwise the parse time in milliseconds.
     */
    long dateOfCreation;
    
    /**
     * These three fields are filled only when a version 2+ header has a non-zero process count;
     * otherwise they keep false, 0 and null.
     */
    boolean processAutoCrop;
	int processAs;
	ArrayList<Integer> pagesToProcess;

    /**
     * Any exception, including a missing file, sets the shared error flag and leaves pages null or
     * partly filled.
     */
    public OldProject( String filename )
    {
    	try
    	{
    		File filehandle = new File( filename );
    		FileInputStream fileinputstream = new FileInputStream( filehandle );
    		FileChannel filechannel = fileinputstream.getChannel();
    		
    		// readHeader leaves the channel positioned at the first page record, which the page
    		// loop relies on.
    		int pages_count = readHeader( filechannel );

    		pages = new ArrayList<Object>();
    		
    		// Stops at whichever comes first, the declared count or end of file; e.g. a header
    		// saying 5 pages in a file holding 3 gives 3 entries. A page cut short is still added
    		// with whatever fields it read.
    		for( int i = 0; i < pages_count && filechannel.position() < filechannel.size(); i++ )
    			pages.add( new OldPage( filechannel ) );
    			
            filechannel.close();
            fileinputstream.close();
    	}
    	catch( Exception e )
    	{
    		error = true;
    	}
    }

    /**
     * Prompts at most once per preference flag. It returns quietly when the folder is missing or
     * holds no matching files.
     */
    public static void checkOldProjects( final Activity activity )
    {
        if( Prefs.oldProjectChecked( activity ) )
        	return;
        
        error = false;
        
        // The flag is set before the folder is scanned, so the early returns below still leave it
        // set.
        Prefs.setOldProjectChecked( activity );
        
        String projects_path = Environment.getExternalStorageDirectory().toString() + "/MDScan/Projects";
        File iprojects_path = new File( projects_path );

        if( iprojects_path.exists() )
        {
            final String projects_names[] = iprojects_path.list( new FilenameFilter()
            {
            	public boolean accept( File dir, String name )
            	{
            		// Matches ".mds" anywhere in the name, not only as the extension.
            		return name.contains( ".mds" );
            	}
            });
	        
            if( projects_names == null || projects_names.length == 0 )
                return;

            AlertDialog.Builder dialog = new AlertDialog.Builder( activity );
            dialog.setTitle( activity.getString( R.string.convert_old_projects ) );
	        
	        LinearLayout layout = new LinearLayout( activity );
	        layout.setOrientation( LinearLayout.VERTICAL );
	        
	        // Converts 8dp to pixels, e.g. 16 px at a density of 2.0, giving a bottom padding of 8
	        // px.
	        final int padding = (int)TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 8, activity.getResources().getDisplayMetrics() );
	        layout.setPadding( padding, 0, padding, padding/2 );
	        
	        CheckBox cb = new CheckBox( activity );
	        cb.setText( R.string.delete_old_projects );
	        cb.setChecked( deleteOldProjects );
	        cb.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
	        {
				@Override
				public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
				{
		            deleteOldProjects = isChecked;
				}	        	
	        });	                    
	        
	        layout.addView( cb );   
	        
	        dialog.setView( layout );	        
	        
		    dialog.setPositiveButton( activity.getString( android.R.string.yes ),
		    		new DialogInterface.OnClickListener()
		    {
		       public void onClick( DialogInterface dialog, int id )
		       {
		    	   dialog.dismiss();
                   // The dialog is dismissed before convert shows its own progress dialog.
                   convert( activity );
		       }
		    });
		    
		    dialog.setNegativeButton( activity.getString( android.R.string.no ),
		    		new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		    	   dialog.dismiss();
		        }
		    });

		    dialog.show();
	    }
    }

    /**
     * Scans the folder again instead of taking the list from checkOldProjects. Files are parsed
     * off the UI thread, and cleanup happens back on the thread that called convert.
     */
    static void convert( final Activity activity )
    {
		final String projects_path = Environment.getExternalStorageDirectory().toString() + "/MDScan/Projects";
        final File iprojects_path = new File( projects_path );

        if( iprojects_path.exists() )
        {
            final String projects_names[] = iprojects_path.list( new FilenameFilter()
            {
            	public boolean accept( File dir, String name )
            	{
            		return name.contains( ".mds" );
            	}
            });
	        
	        if( projects_names == null || projects_names.length == 0 )
	            return;

            final int length = projects_names.length;
            
            // Indeterminate progress dialog with an empty title; only the handler dismisses it.
            final ProgressDialog dialog = ProgressDialog.show(
            		activity, "", activity.getString( R.string.converting ), true);        
            
	        // A Handler built with no Looper binds to the calling thread. When convert is reached
	        // from the dialog button, that is the UI thread, so dismissing and deleting run there.
	        final Handler handler = new Handler()
	        {
	            @Override
	            public void handleMessage( Message msg )
	            {
	            	dialog.dismiss();
	            		
	            	// Deletes the whole MDScan folder, not just Projects, and only when no file in
	            	// the batch set the error flag.
	            	if( deleteOldProjects && error == false )
	            	{
	                	File projects = new File( Environment.getExternalStorageDirectory().toString() + "/MDScan" );
	                	Utils.deleteRecursive( projects );
	                }
	            }
	        };	        
	        
	        new Thread()
	        {
	            public void run()
	            {
        			// A failed parse does not stop the loop; the partly read project is still
        			// passed to Document.
        			for( int i = 0; i < length; i++ )
        			{
		        		OldProject project = new OldProject( projects_path + "/" + projects_names[i] );
		        		
			            new Document( activity, project ).save();
        			}

                	// Sent only after every file has been processed; it triggers the handler
                	// above.
                	handler.sendEmptyMessage( 0 );  
	            }
	        }.start();
        }
	}
	

	/**
	 * Layout, all big-endian ints: version, then for version 1+ an 8-byte date and a name length;
	 * name chars; page count; then for version 2+ a process count, and if non-zero auto-crop,
	 * processAs and that many page indices. Returns the page count, or 0 when the file ends before
	 * it.
	 */
	private int readHeader( FileChannel filechannel )
	{
		int pages_count = 0;
		
		int name_length;
	    
		try
		{
			//---------- Get format version

	        ByteBuffer buffer = ByteBuffer.allocate( 4 );

	        // FileChannel.read may fill only part of the buffer, so reading repeats until it is
	        // full. At end of file the method returns without setting error.
	        while( buffer.remaining() > 0 )
	        	if( filechannel.read( buffer ) == -1 )
	        		return pages_count;

	        // Rewinds so getInt reads from byte 0. The limit stays at capacity, so resetting the
	        // position lets the same buffer take the next int.
	        buffer.position( 0 );

	        int version = buffer.getInt();
	        
	        // A value below 1 means there is no version field and this int is the name length. A 0
	        // gives an empty name; a negative value fails fits.
	        if( version < 1 )
	        {
	    		dateOfCreation = new Date().getTime();
	        	name_length = version;
	        }
	        else
	        {
		        //---------- Get date created
	        	
                ByteBuffer buffer2 = ByteBuffer.allocate( 8 );

		        while( buffer2.remaining() > 0 )
		        	if( filechannel.read( buffer2 ) == -1 )
		        		return pages_count;

		        buffer2.position( 0 );

		        dateOfCreation = buffer2.getLong();
	    
		        //---------- Get the length of name
	        	buffer.position( 0 );

		        while( buffer.remaining() > 0 )
		        	if( filechannel.read( buffer ) == -1 )
		        		return pages_count;

		        buffer.position( 0 );

		        name_length = buffer.getInt();
	        }
	        
	        //---------- Read project name
	        
	        if( !fits( filechannel, (long)name_length * 2 ) )
	        {
	        	error = true;
	        	return pages_count;
	        }

	        ByteBuffer buffer2 = ByteBuffer.allocate( name_length * 2 );

	        while( buffer2.remaining() > 0 )
	        	if( filechannel.read( buffer2 ) == -1 )
	        		return pages_count;

	        buffer2.position( 0 );

	        // Each char is two big-endian bytes, e.g. a name length of 3 uses 6 bytes.
	        char[] charbuffer = new char[ name_length ];

	        for( int i = 0; i < name_length; i++ )
	            charbuffer[i] = buffer2.getChar();

	        this.projectName = new String(charbuffer);

	        //---------- Get the number of pages
	        
	        buffer.position( 0 );

	        while( buffer.remaining() > 0 )
	        	if( filechannel.read( buffer ) == -1 )
	        		return pages_count;

	        buffer.position( 0 );

	        pages_count = buffer.getInt();
	        
	        // Version 1 headers end after the page count.
	        if( version < 2 )
	        	return pages_count;
	        
	        //---------- Get the number of pages to process

	        buffer.position( 0 );

	        while( buffer.remaining() > 0 )
	        	if( filechannel.read( buffer ) == -1 )
	        		return pages_count;

	        buffer.position( 0 );

	        int process_count = buffer.getInt();
	        
	        if( process_count != 0 )
	        {
	            buffer.position( 0 );

		        while( buffer.remaining() > 0 )
		        	if( filechannel.read( buffer ) == -1 )
		        		return pages_count;

		        buffer.position( 0 );

		        int auto_crop = buffer.getInt();
		        
		        // Any non-zero value turns auto-crop on.
		        if( auto_crop != 0 )
		        	processAutoCrop = true;
		        else
		        	processAutoCrop = false;
		        
		        buffer.position( 0 );

		        while( buffer.remaining() > 0 )
		        	if( filechannel.read( buffer ) == -1 )
		        		return pages_count;

		        buffer.position( 0 );

		        processAs = buffer.getInt();
		        
		        pagesToProcess = new ArrayList<Integer>();
		        
		        // Reads one 4-byte page index per entry, so a count of 3 consumes 12 more bytes.
		        for( int i = 0; i < process_count; i++ )
		        {
		            buffer.position( 0 );

			        while( buffer.remaining() > 0 )
			        	if( filechannel.read( buffer ) == -1 )
			        		return pages_count;

			        buffer.position( 0 );

			        pagesToProcess.add( buffer.getInt() );
		        }
	        }
		}
		catch(Exception e)
		{
			error = true;
		}
				
		
        return pages_count;
    }

	/**
	 * True only when bytes is non-negative and no larger than what is left between the position
	 * and the end of the channel, e.g. 10 bytes at position 90 of a 100-byte file.
	 */
	private static boolean fits( FileChannel filechannel, long bytes ) throws IOException
	{
		return bytes >= 0 && bytes <= filechannel.size() - filechannel.position();
	}

	/**
	 * One page record: shot name length and chars, page name length and chars, four corners,
	 * angle. Returning early at end of file leaves names null, corners null and angle 0.
	 */
	class OldPage
	{
		Point[] clipcorners = new Point[4];
		float angle = 0;
		String shotFileName;
		String pageFileName;

		public OldPage( FileChannel filechannel )
	    {
	    	try
	    	{
	    		filechannel.position();
	    		
	            ByteBuffer buffer = ByteBuffer.allocate( 4 );

	            while( buffer.remaining() > 0 )
	            	if( filechannel.read( buffer ) == -1 )
	            		return;

	            buffer.position( 0 );

	            int length = buffer.getInt();

	            // ---------- Read shot file name

	            if( !fits( filechannel, (long)length * 2 ) )
	            {
	            	error = true;
	            	return;
	            }

	            ByteBuffer buffer2 = ByteBuffer.allocate( length * 2  );
	            
	            while( buffer2.remaining() > 0 )
	            	if( filechannel.read( buffer2 ) == -1 )
	            		return;

	            buffer2.position( 0 );

	            char[] charbuffer = new char[ length ];

	            for( int i = 0; i < length; i++ )
	                charbuffer[i] = buffer2.getChar();

	            shotFileName = new String(charbuffer);
	            
	            // ---------- Get the length of page file name

	            buffer.position( 0 );

	            while( buffer.remaining() > 0 )
	            	if( filechannel.read( buffer ) == -1 )
	            		return;

	            buffer.position( 0 );

	            length = buffer.getInt();

	            // ---------- Read page file name

	            if( !fits( filechannel, (long)length * 2 ) )
	            {
	            	error = true;
	            	return;
	            }

	            ByteBuffer buffer3 = ByteBuffer.allocate( length * 2 );
	            
	            while( buffer3.remaining() > 0 )
	            	if( filechannel.read( buffer3 ) == -1 )
	            		return;

	            buffer3.position( 0 );

	            char[] charbuffer2 = new char[ length ];

	            for( int i = 0; i < length; i++ )
	                charbuffer2[i] = buffer3.getChar();

	            pageFileName = new String(charbuffer2);

	            // ---------- Get clip corners
	            ByteBuffer buffer4 = ByteBuffer.allocate( 32 );
	            buffer4.position( 0 );
	            
	            while( buffer4.remaining() > 0 )
	            	if( filechannel.read( buffer4 ) == -1 )
	            		return;

	            buffer4.position( 0 );

	            for( int i = 0; i < 4; i++ )
	            {
	            	clipcorners[i] = new Point();
	            	clipcorners[i].x = buffer4.getInt();
	            	clipcorners[i].y = buffer4.getInt();
	            }

	            // ---------- Get angle
	                        
	            buffer.position( 0 );

	            while( buffer.remaining() > 0 )
	            	if( filechannel.read( buffer ) == -1 )
	            		return;

	            buffer.position( 0 );

	            // Stored as an int, so the angle is always a whole number.
	            angle = buffer.getInt();

				filechannel.position();
	    	}
			catch(Exception e)
			{
				// Sets the shared flag that stops convert from deleting the old folder.
				error = true;
			}
	    }
	}

}
