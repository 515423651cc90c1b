/*
 * Lets the user browse folders under a configured training program directory and pick a ".rtp"
 * training program, whose raw bytes are handed with the file name to the Rufus handle before
 * TrainingActivity is started. createFileList rebuilds the folder and file lists and the combined
 * list behind the grid on every navigation. onItemClick looks up the tapped entry by position in
 * that same combined list, so the list and the adapter must always be replaced together. The flag
 * set after starting a training makes the next onResume close this browser.
 */
package com.alvedor.roadrunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.datatypes.GridItem;
import com.alvedor.roadrunner.util.datatypes.GridViewAdapter;
import com.alvedor.rufus.api.RufusRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileSelectionActivity extends Activity implements AdapterView.OnItemClickListener {

	private static final String TAG = "FileSelectionActivity";
	
	private GridView gridView;
	private GridViewAdapter gridAdapter;
	/**
	 * Compared as a string with each listed path to decide whether navigation entries are added,
	 * so only a path spelled exactly like this counts as the root.
	 */
	private String rootDirectory = null;
	
	/**
	 * completeList holds the folders, including any "../" and "root" entries, followed by the
	 * files, and grid positions index straight into it.
	 */
	private ArrayList<GridItem> fileList, directoryList, completeList;
	
	/**
	 * Static, but decoded again on every onCreate before the first listing uses them.
	 */
	private static Bitmap rtpFileIcon, folderIcon, rootFolderIcon, parentFolderIcon;
	
	private TextView pathTextViewer;
	private boolean returnsFromTrainingActivity = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences settings = getSharedPreferences("Login", MODE_PRIVATE);
	    @SuppressWarnings("unused")
		int loggedInUserId = settings.getInt("activeUserid", 0);
	    
	    rootDirectory = ConfigurationParameters.trainingProgramsDirectory;  
	    
		setContentView(R.layout.file_browser_grid);
		
		pathTextViewer = (TextView) findViewById(R.id.fileBrowserPathText);
		
		if(!ConfigurationParameters.enableDebugOutput)
			pathTextViewer.setVisibility(View.INVISIBLE);
		
		gridView = (GridView) findViewById(R.id.fileBrowserGridView);
		
		rtpFileIcon = BitmapFactory.decodeResource(getResources(), R.drawable.runner_icon);
		folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder);
		rootFolderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_home_folder);
		parentFolderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_blue_arrow_up);
		
        fileList = new ArrayList<GridItem>();
        directoryList = new ArrayList<GridItem>();
		
		// The first listing needs the icons and both lists, so it must come after they are set up.
		createFileList(rootDirectory);
		
		gridView.setOnItemClickListener(this);
	}

	/**
	 * Lists the entries of path, then sorts folders and ".rtp" files separately. If listFiles
	 * returns null, for example because the path is missing or not a directory, only the
	 * navigation entries remain. A new adapter is built on each call.
	 */
	private void createFileList(String path) {
		pathTextViewer.setText(path);
		
		fileList.clear();
		directoryList.clear();
		
		File f = new File(path);
		
		File file[] = f.listFiles();
		
		if(file != null)
		{
			for(int i = 0; i < file.length; i++) {
				if(file[i].isDirectory())
					directoryList.add(new GridItem(folderIcon, file[i].getName(), file[i].getPath()));
				else {
					if(file[i].getName().endsWith(".rtp")) {
						// The label is cut at the first ".rtp", so "Hill.rtp" shows as "Hill" and
						// "a.rtp.rtp" shows as "a".
						fileList.add(new GridItem(rtpFileIcon, file[i].getName().substring(0, file[i].getName().indexOf(".rtp")), file[i].getPath()));
					}
				}
			}
			
			// Order by alphabet
			Collections.sort(directoryList, new GridItemNameComparator());
			Collections.sort(fileList, new GridItemNameComparator());
		}
		else {
			Log.e(TAG, "Cannot find directory " + rootDirectory);
		}
		if(!path.equals(rootDirectory)) {
			// Inserted after sorting so that "../" and "root" always stay in the first two cells
			// away from the root.
			directoryList.add(0, new GridItem(parentFolderIcon, "../", f.getParent()));
			directoryList.add(1, new GridItem(rootFolderIcon, "root", rootDirectory));
		}
		
		completeList = new ArrayList<GridItem>(directoryList);
		completeList.addAll(fileList);
		
		gridAdapter = new GridViewAdapter(FileSelectionActivity.this, R.layout.file_browser_grid_item, completeList);
		gridView.setAdapter(gridAdapter);		
	}	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The position indexes completeList, which is the list the current adapter was built from.
		File file = new File(completeList.get(position).getPath());
		if(file.isDirectory()) {
			// An unreadable folder leaves the current listing unchanged and only shows the alert.
			if(file.canRead())
				createFileList(file.getPath());
			
			else {
				new AlertDialog.Builder(this)
				.setTitle("[" + file.getName() + "] folder can't be read!")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
					}).show();
			}
		}
		else {				
			// This check is without the dot, so it is looser than the ".rtp" filter used for the
			// listing.
			if (file.getName().endsWith("rtp")) {
				Log.d(TAG, "File with correct training program file extension ("
						+ file.getName() + ")");
				
				// The whole file is read into a buffer sized from its length before anything is
				// sent.
				byte[] trainingProgramData = new byte[(int) file.length()];
				try {
				    FileInputStream fis = new FileInputStream(file);
				    fis.read(trainingProgramData);
				    fis.close();
				} catch (Exception e) {
					e.printStackTrace();
					// nothing is sent and no training starts without the program
					return;
				}				
				
			    Log.d(TAG, "sendRufusRawTrainingProgram() with name: " + file.getName() );							
				// The raw bytes go out together with the full file name, extension included,
				// before the training screen is started.
				RufusRegistry.getInstance().getRufusHandle().sendRufusRawTrainingProgram(trainingProgramData, file.getName());
				
				Intent myIntent = new Intent(FileSelectionActivity.this, TrainingActivity.class);
				myIntent.putExtra("isTrainingProgramMode", true);
				myIntent.putExtra("trainingProgramFileName", file.getPath());
				FileSelectionActivity.this.startActivity(myIntent);
				// Set after startActivity, so it is the resume on coming back from
				// TrainingActivity that finishes this activity.
				returnsFromTrainingActivity = true;
			}
			else {
				new AlertDialog.Builder(FileSelectionActivity.this)
				.setTitle(file.getName() + " " + getString(R.string.programControlSelectionWrongFileAlertText))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) { }
					}).show();
			}
		}
			
	}

	// Sort in alphanumerical order
	public class GridItemNameComparator implements Comparator<GridItem> {		
	    @Override
		public int compare(GridItem o1, GridItem o2) {
	        // Case-insensitive, so "apple" sorts before "Banana".
	        return (o1.getFileName().compareToIgnoreCase(o2.getFileName()));
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d("RoadRunnerProgramSelertor", "onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("RoadRunnerProgramSelector", "onResume()");
		
		// Only the resume after a started training closes the browser; any other resume, such as
		// after the screen was off, keeps it.
		if(returnsFromTrainingActivity) {
			finish();
		}
	}
	
}
