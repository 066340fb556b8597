/*
 * Shows the configured no-scan folders as a checklist, where a checked item means the folder holds
 * a .nomedia file, and on OK creates or deletes that file to match each item. When opened from
 * SettingsActivity, a confirmation dialog comes first. onPrepareDialogBuilder fills two parallel
 * arrays, the item listener edits them, and onDialogClosed reads them, so closing relies on the
 * builder having been prepared.
 */
package com.lanvobex.audioplayer.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.SettingsActivity;

import java.io.File;

/** Lets the user create or delete .nomedia files in the configured no-scan folders */
public class NoScanFolderListPreference extends DialogPreference {
	/**
	 * Parallel to checkedFolders: index i in both refers to the same folder.
	 */
	private String[] folderPaths;
	private boolean[] checkedFolders;

	public NoScanFolderListPreference( Context context, AttributeSet attrs, int defStyle ){
		super( context, attrs, defStyle );
	}
	public NoScanFolderListPreference( Context context, AttributeSet attrs ){
		super( context, attrs );
	}
	
	@Override
	protected void onClick(){
		Context mContext = getContext();
		if( mContext instanceof SettingsActivity ){ // Ask for confirmation before opening the list
			((SettingsActivity) mContext).showConfirmDialog( R.drawable.ic_action_warning, mContext.getString( R.string.warning_issues_with_folder_scanning_will_reset_no_scan ),
					new DialogInterface.OnClickListener(){ @Override public final void onClick( DialogInterface dialog, int which ){
						// Opens the list only after the user confirms; the negative listener does
						// nothing, so cancelling leaves the list unopened.
						NoScanFolderListPreference.super.onClick();
					}}, new DialogInterface.OnClickListener(){ @Override public final void onClick( DialogInterface dialog, int which ){
					}} );
		}else{
			super.onClick();
		}
	}
 
	@Override
	protected void onPrepareDialogBuilder( AlertDialog.Builder builder ){
		super.onPrepareDialogBuilder( builder );

		String[] noScanPathsTmp = Settings.getNoScanFolders();

		// A single empty entry, as a blank stored value gives, counts as no folders at all.
		if( noScanPathsTmp.length == 1 && "".equals( noScanPathsTmp[ 0 ] )){
			noScanPathsTmp = new String[ 0 ];
		}
		String[] tempnoScanFolderPaths = new String[ noScanPathsTmp.length ];
		boolean[] tempCheckedFolders = new boolean[ noScanPathsTmp.length ];

		// Keep only readable directories; checked means a .nomedia file is present
		int i = 0;
		for( String noScanPath : noScanPathsTmp ){
			File noScanFolder = new File( noScanPath );
			// Unreadable or non-directory paths are skipped, so i can end up lower than the number
			// of stored paths.
			if( noScanFolder.canRead() && noScanFolder.isDirectory() ){
				tempnoScanFolderPaths[ i ] = noScanPath;
				File noMediaFile = new File( noScanPath + ".nomedia" );
				boolean exists = noMediaFile.exists();
				tempCheckedFolders[ i ] = exists;
				i++;
			}
		}
		// For example, three stored paths with one unreadable give numOfFolders of 2.
		final int numOfFolders = i;

		String[] tempFolderPaths = new String[ numOfFolders ];
		boolean[] tempChecked = new boolean[ numOfFolders ];

		// Trims to the kept count so the dialog never shows null trailing entries.
		System.arraycopy( tempnoScanFolderPaths, 0, tempFolderPaths, 0, numOfFolders );
		System.arraycopy( tempCheckedFolders, 0, tempChecked, 0, numOfFolders );

		checkedFolders = tempChecked;
		folderPaths = tempFolderPaths;

		builder.setMultiChoiceItems( folderPaths, checkedFolders,
				new DialogInterface.OnMultiChoiceClickListener(){
						@Override public final void onClick( DialogInterface dialog, int which, boolean isChecked ){
							// which is the item index, matching the arrays handed to
							// setMultiChoiceItems.
							checkedFolders[ which ] = isChecked;
						}
				} );
	}

	@Override protected void onDialogClosed( boolean positiveResult ){
		super.onDialogClosed( positiveResult );

		// Cancelling leaves every .nomedia file as it was.
		if( positiveResult ){
			int oldLen = checkedFolders.length;
			for( int i = 0; i < oldLen; i++ ){
				File noMediaFile = new File( folderPaths[ i ] + ".nomedia" );

				if( ! checkedFolders[ i ]){

					boolean exists = noMediaFile.exists();
					if( exists ){						
						try{
							// delete reports failure by returning false, while the catch handles
							// thrown exceptions.
							if( ! noMediaFile.delete() ){
								Log.w( "NoScanFolderListPreference", "failed to delete file=" + noMediaFile );
							}
						}catch( Exception ex ){
							Log.w( "NoScanFolderListPreference", "failed to delete file=" + noMediaFile, ex );
						}
					}
				}else{
					try{
						noMediaFile.createNewFile(); // Will Not create file if already exists!
					}catch( Exception ex ){
						Log.w( "NoScanFolderListPreference", "failed to create file=" + noMediaFile, ex );
					}				
				}
			}
		}
	}
}
