/*
 * Finds Rufus firmware updates for one active branch and delivers them, each update being a file
 * plus a matching hash file. Scanning local files and sending run synchronously on the caller.
 * Listing branches, searching the server and downloading run as AsyncTasks, each opening its own
 * FTP session through preparedFTP and reporting back through the Runnable callbacks. The remote
 * search fills latestRemoteUpdate, DownloadFirmware copies that package into the branch's local
 * folder, searchLatestLocalVersion picks it up as latestLocalUpdate, and sendLatestLocalUpdate
 * pushes it to the Rufus handle. The availability checks compare the current, local and remote
 * versions held in these shared fields, and setBranch clears both packages.
 */
package com.alvedor.roadrunner.util;

import android.os.AsyncTask;
import android.util.Log;

import com.alvedor.roadrunner.util.datatypes.Version;
import com.alvedor.rufus.api.RufusRegistry;
import com.alvedor.rufus.protocol.RufusProtocol.CryptoType;
import com.alvedor.rufus.protocol.RufusProtocol.RufusFileTransfer.FileTransferType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.io.CopyStreamAdapter;
import org.apache.commons.net.io.Util;

/**
 * This class is responsible for:
 * 
 * - checking if there are updates available on the company
 *   FTP server (searchLatestRemoteVersion)
 *   
 * - Checking whether there are newer update files locally
 *   (searchLatestLocalVersion)
 * 
 * - Downloading the files from the company FTP server 
 *   (downloadLatestRemoteUpdate)
 * 
 * - Sending the firmware files over the link to the Rufus 
 * 	 (sendLatestLocalUpdate)
 * */
public class FirmwareUpdater {
	
	/**
	 * Remote root whose subdirectories are the branches listed by SyncRemoteBranches;
	 * getRemotePath appends the active branch to it.
	 */
	public static final String FW_REMOTE_BASE_PATH = "/firmware_updates/latest"; 
	/**
	 * Local root under the directory named by the EXTERNAL_STORAGE environment variable;
	 * getLocalPath and getLocalBranches build on it, with one subfolder per branch.
	 */
	public static final String FW_LOCAL_BASE_PATH = 
			System.getenv("EXTERNAL_STORAGE") + "/rufus/firmware_updates";
	private static final String LOG_TAG = "FirmwareUpdater";
	
	/**
	 * FTP server settings 
	 */
	private class FTPConnection
	{
		String server;
		int port;
		String user;
		String password;
	}
	private FTPConnection ftpConn;
	
	/**
	 * An update package consists of an update file and a hash file
	 * belonging to the update file.
	 */
	private static class UpdatePackage
	{
		/** The rufus firmware version */
		public Version version; 
		
		/** The absolute path to the update file */ 
		String absolutePathUpdate; 
		/**
		 * Size from the FTP listing, passed to copyStream as the stream size so the download
		 * percentage can be computed; local packages never fill it.
		 */
		long updateSize;

		/** The absolute path to the update's hash */
		String absolutePathHash;
		/**
		 * Size of the hash file from the FTP listing, used the same way as updateSize for the
		 * second download.
		 */
		long hashSize;
		
		UpdatePackage()
		{
			// Starts from a default Version so comparisons work before any search has filled this
			// package.
			version = new Version();
		}
	}
	
	/** This is the version that the current Rufus runs on */
	private Version currentVersion;
	
	/** This is the latest local update available on the device */
	private UpdatePackage latestLocalUpdate;
	
	/** This is the latest remote update available on the FTP server */
	private UpdatePackage latestRemoteUpdate;
	
	/** Indicates whether an update download is currently running or not */
	private Boolean updateDownloadRunning;
	
	/** Download progress for the current download in percentage */
	private int percentageDownload;

	/** This is the callback that is executed, when the download of an
	 * update finishes */
	private Runnable notifyDownloadComplete;
	
	/** Executed whenever the percentage of the current download has 
	 * changed */
	private Runnable notifyDownloadProgress;
	
	/** Executed when the available branches were queried and all local folders
	 * were updated */
	private Runnable notifyBranchesSynced;

	/** Executed when a new remote update was found */
	private Runnable notifyNewUpdateAvailable;
	
	/** The current active branch */
	private String activeBranch;
	
	/** Indicates whether updates should be installed by force, meaning
	 * no version check will be performed. */
	private Boolean isForcedUpdate;
	
	/**
	 * Shared by both public constructors. A package with null paths means no update is known,
	 * which downloadLatestRemoteUpdate and sendLatestLocalUpdate test for.
	 */
	private FirmwareUpdater()
	{
		this.ftpConn = new FTPConnection();
		this.ftpConn.server = "ftp.example";
		this.ftpConn.port = 83;
		this.ftpConn.user = "ftp-user";
		this.ftpConn.password = "<FTP_PASSWORD>";
		this.currentVersion = new Version();
		this.latestLocalUpdate = new UpdatePackage();
		this.latestRemoteUpdate = new UpdatePackage();
		this.updateDownloadRunning = false;
		this.percentageDownload = 0;
		this.activeBranch = "develop";
		this.isForcedUpdate = false;
	}
	
	public FirmwareUpdater(String currentVersion)
	{
		this();
		// A null or empty string keeps the default Version from the private constructor instead of
		// being parsed.
		if(currentVersion != null && !currentVersion.isEmpty())
			this.currentVersion = new Version(currentVersion);
	}
	
	public FirmwareUpdater(Version currentVersion)
	{
		this();
		// A null argument keeps the default Version set by the private constructor.
		if(currentVersion != null)
			this.currentVersion = currentVersion;
	}
	
	public void shutdown()
	{}
	
	/**
	 * Opens a logged-in session in either the active branch's folder or the base path, and returns
	 * null if any step throws, so callers only need a null check. The caller owns the returned
	 * client and must log out and disconnect it.
	 */
	private FTPClient preparedFTP(
			FTPConnection connection, Boolean changeToBranchDir)
	{
		FTPClient ftp = new FTPClient();
        // Echoes every FTP command to standard output; the true flag of PrintCommandListener keeps
        // the login credentials out of that echo.
        ftp.addProtocolCommandListener(
        		new PrintCommandListener(new PrintWriter(System.out), true));
        try
        {
        	ftp.connect(InetAddress.getByName(connection.server),
        			connection.port);
        	ftp.login(connection.user, connection.password);
			
			if(changeToBranchDir)
				ftp.changeWorkingDirectory(getRemotePath());
			else
				ftp.changeWorkingDirectory(FW_REMOTE_BASE_PATH);

			// Binary type keeps firmware and hash bytes free of FTP ASCII line-ending translation,
			// and passive mode makes the client open the data connections used by later listings
			// and downloads.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
        	ftp.enterLocalPassiveMode();      	
        } 
        catch (IOException e)
        {
            Log.e(LOG_TAG, e.toString());
            // The half-open connection is closed before null is returned.
            disconnect(ftp);
        	ftp = null;
        }
		
		return ftp;
	}

	/** Closes the connection of a transfer that ends early. */
	private static void disconnect(FTPClient ftp)
	{
		try
		{
			// Errors while closing are only logged, so the cleanup paths that call this never
			// throw.
			ftp.disconnect();
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, e.toString());
		}
	}

	/**
	 ** Searches trough the selected branch's directory in the local update
	 * folder and finds the newest update (version)
	 * 
	 * NOTE: this should be done in the background! It is blocking!
	 */
	public void searchLatestLocalVersion()
	{
		// Skips the scan while DownloadFirmware may be writing files into the branch folder.
		if(updateDownloadRunning)
			return;
		
		File file = new File(getLocalPath());
		File[] fileList = file.listFiles();

		// A missing, unreadable or empty folder leaves latestLocalUpdate as it was.
		if(fileList != null && fileList.length > 0)
		{
	        // These are used to keep track of the highest
			// version found so far
	        String curLatestUpdateFile = fileList[0].getName();
	        Version curLatestVersion = new Version(curLatestUpdateFile);
	        
	        Log.d(LOG_TAG, 
	        		"found " + fileList.length + " files in local folder");
	        
	        for (int i = 1; i < fileList.length; ++i)
			{
	        	Version iterVersion = new Version(fileList[i].getName());
				if(curLatestVersion.compareTo(iterVersion) < 0)
				{
					curLatestVersion = iterVersion;
		        	curLatestUpdateFile = fileList[i].getName();
				}
			}
	        
	        String curLatestUpdateFileHash;
	        try
	        {
	        	// If the hash name can't be derived, the scan stops here and latestLocalUpdate is
	        	// left untouched.
	        	curLatestUpdateFileHash = 
	        			Version.getUpdateHashFileName(curLatestUpdateFile);
	        }
	        catch(IllegalArgumentException exception)
	        {
	            Log.e(LOG_TAG, exception.toString());
	        	return;
	        }
	        
	        // Check if hash exists for latest update
			File hashFile = new File(getLocalPath()
					+ "/" + curLatestUpdateFileHash);
			// The chosen update becomes latestLocalUpdate only if its hash file sits beside it;
			// otherwise the previous package stays.
			if(!hashFile.exists())
			{
				Log.e(LOG_TAG, "Hash file does not exist locally: " +
						getLocalPath() + "/" + hashFile.getName());
				return;
			}
				
			Log.d(LOG_TAG, "newest local update: " + 
						curLatestVersion + " (" + curLatestUpdateFile + ")");
			// A fresh package replaces the old one, so no path or size from an earlier result
			// carries over.
			this.latestLocalUpdate = new UpdatePackage();
			this.latestLocalUpdate.version = curLatestVersion;
			this.latestLocalUpdate.absolutePathUpdate = 
					getLocalPath() + "/" + curLatestUpdateFile;
			this.latestLocalUpdate.absolutePathHash =
					getLocalPath() + "/" + curLatestUpdateFileHash;
		}
	}
	
	/**
	 ** Searches through the selected branch's directory on the remote FTP and 
	 * finds the newest update. The results of this are written into the 
	 * member variable 'latestRemoteUpdate'. Its path 'absolutePathUpdate'
	 * is set to indicate, that there is an update available.
	 * 
	 * If the remote version (if any) is newer than the local one, the listener
	 * 'notifyNewUpdateAvailable' is called.
	 * 
	 */
	public void searchLatestRemoteVersion()
	{
		// Returns at once. The result lands in latestRemoteUpdate later, and
		// notifyNewUpdateAvailable fires from onPostExecute.
		new SearchLatestRemoteVersion().execute();
	}
	
	public List<String> getLocalBranches()
	{
		// Every directory in the local root counts as a branch, and plain files are ignored; an
		// unreadable or empty root gives an empty list.
		File file = new File(FW_LOCAL_BASE_PATH);
		File[] fileList = file.listFiles();
		
		List<String> branchList = new ArrayList<String>();
		
		// No branches? Impossible...
		if(fileList == null || fileList.length < 1)
			return branchList;
		
        for(File fObj : fileList)
		{
			if (fObj.isDirectory()) 
				branchList.add(fObj.getName());
		}

        return branchList;
	}
	
	/**
	 * Connects to remote FTP and retrieves a list of available branches.
	 * Creates a directory for each available branch.
	 */
	public void syncRemoteBranches()
	{
		// Returns at once; the folders are created and notifyBranchesSynced runs in the task's
		// onPostExecute.
		new SyncRemoteBranches().execute();
	}
	
	/**
	 * Starts the download only, if the paths of 'latestRemoteUpdate' are set.
	 */
	public Boolean downloadLatestRemoteUpdate()
	{
		// True means the task was started, not that the download succeeded; success is reported
		// through notifyDownloadComplete.
		if(updateDownloadRunning)
			return false;
		
		if(this.latestRemoteUpdate.absolutePathUpdate == null ||
			this.latestRemoteUpdate.absolutePathHash == null ||
			this.latestRemoteUpdate.absolutePathUpdate.isEmpty() || 
			this.latestRemoteUpdate.absolutePathHash.isEmpty())
			return false;
		
		new DownloadFirmware().execute();
		return true;
	}
	
	/**
	 * Reads the update and its hash fully into memory and passes both to the Rufus handle, update
	 * first and hash second. Returns false without sending anything if either file is missing, is
	 * a directory, is empty or can't be read.
	 */
	private Boolean sendFirmware(File update, File hash)
	{
		if(!update.exists() || update.isDirectory())
		{
			 Log.e(LOG_TAG, "Could not find file (" + update.getName() + ")");
			return false;
		}

		if(!hash.exists() || hash.isDirectory())
		{
			 Log.e(LOG_TAG, "Could not find hash file (" + 
					 hash.getName() + ")");
			return false;
		}

		// Both buffers are sized from File.length cast to int, so each file is read in a single
		// call.
		byte[] updateData = new byte[(int)update.length()];
		byte[] hashData = new byte[(int)hash.length()];
		String updateFileName = update.getName();
		String hashFileName = hash.getName();
		String modUpdFileName = updateFileName;
		
		String fileExt = Version.getUpdateFileExtension(updateFileName);
		
		// .rup files go out as SIGNED_AND_ENCRYPTED and every other extension as PLAIN; the
		// transfer type is always FIRMWARE_UPDATE.
		FileTransferType fileType = FileTransferType.FIRMWARE_UPDATE;  
		CryptoType cryptoType = CryptoType.PLAIN;
		if(fileExt.compareTo(".rup") == 0)
			cryptoType = CryptoType.SIGNED_AND_ENCRYPTED;
		
		try
		{
			InputStream updateStream = new FileInputStream(update);
			updateStream.read(updateData);
			updateStream.close();
			InputStream hashStream = new FileInputStream(hash);
			hashStream.read(hashData);
			hashStream.close();
			// A zero-length file gives an empty array; the exception thrown here is caught below,
			// and the method returns false.
			if(updateData.length < 1 || hashData.length < 1)
			{
				throw new Exception("Update or hash file length is not " +
						"possible, abort");
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
		// In forced mode the update is sent under a fixed file name, so the line in the hash file
		// is rebuilt to name that file too; .rup packages are refused in this mode.
		if(this.isForcedUpdate)
		{
			if(fileExt.compareTo(".rup") == 0)
			{
				Log.e(LOG_TAG, "Forced update for .rup updates not possible " +
						"(yet?).");
				return false;
			}
			
			// When forcing an update, we need to modify the old update file name
			// to make proper comparisons with the one in the hash file
			modUpdFileName = "rufus-update_10000.0.0_" +
					"00-00-00_00-00-00_00000000" + fileExt;
			hashFileName = Version.getUpdateHashFileName(modUpdFileName);
			
			// The new buffer keeps the digest and swaps the old name for the new one, assuming the
			// hash file holds a digest, two spaces, the file name and a newline. For example, the
			// 13-byte file "abcd  fw.bin\n" with the 6-character update name fw.bin and a new name
			// of length N gives 13 - 6 + N = 7 + N bytes, exactly 4 digest bytes + 2 spaces + N +
			// 1 newline.
			byte[] hashNew = 
					new byte[(int)hash.length() - update.getName().length() +
					        modUpdFileName.length()];
			int k = 0;
			// Copies bytes up to the first space, which is the digest, and leaves k pointing at
			// that space.
			for(k = 0; k < hashData.length; k++)
			{
				if(hashData[k] != ' ')
					hashNew[k] = hashData[k];
				else
					break;
			}
			hashNew[k++] = ' ';
			hashNew[k++] = ' ';
			for(int m = 0; m < modUpdFileName.length(); m++)
				hashNew[k++] = (byte)modUpdFileName.charAt(m);
			hashNew[k++] = '\n';
			
			hashData = hashNew;
		}

		Log.d(LOG_TAG, "sendRufusFile() with name: " + modUpdFileName);
		// The update goes out under modUpdFileName and the hash under hashFileName; in forced mode
		// both are the substituted names.
		RufusRegistry.getInstance().getRufusHandle().sendRufusFile(
				updateData, modUpdFileName, fileType, cryptoType);
		
		Log.d(LOG_TAG, "sendRufusFile() with name: " + hash.getName());
		RufusRegistry.getInstance().getRufusHandle().sendRufusFile(
				hashData, hashFileName, fileType, cryptoType);
		
		return true;
	}
	
	/**
	 * Sends the latest local update (and corresponding hash) over the link 
	 * to the Rufus. The files must exist in the local storage, otherwise 
	 * false is returned.
	 * 
	 * Call this function only, if 'latestLocalUpdate.absolutePathUpdate'
	 * is not empty!
	 */
	public Boolean sendLatestLocalUpdate()
	{
		// Only the update path is checked here; sendFirmware rejects a missing hash file.
		if(this.latestLocalUpdate.absolutePathUpdate == null || 
				this.latestLocalUpdate.absolutePathUpdate.isEmpty())
		{
			Log.e(LOG_TAG, "Absolute path of latestLocalUpdate was empty.");
			return false;
		}

		File file = new File(this.latestLocalUpdate.absolutePathUpdate);
		File fileHash = new File(this.latestLocalUpdate.absolutePathHash);
		
		return sendFirmware(file, fileHash);
	}
	
	public Boolean isUpdateAvailable()
	{
		// True if either check succeeds; the local check is evaluated first.
		return isLocalUpdateAvailable() || isRemoteUpdateAvailable();
	}
	
	public Boolean isLocalUpdateAvailable()
	{
		// If this is a forced update, ignore all version information
		if(isForcedUpdate)
		{
			Log.d(LOG_TAG, "isLocalUpdateAvailable: yes, " + 
					"since this is a forced update.");
			return true;
		}
		
		// True only when the current version is strictly lower than the latest local one, for
		// example current 1.2 and local 1.3; equal versions give false.
		return !(
				this.currentVersion.compareTo(
					this.latestLocalUpdate.version) >= 0);
	}
	
	public Boolean isRemoteUpdateAvailable()
	{
		// Compares the remote version with the latest local one, not with the current version, so
		// a remote update counts as new only until it has been downloaded and found locally.
		// Forced mode has no effect here.
		return !(
				this.latestLocalUpdate.version.compareTo(
						this.latestRemoteUpdate.version) >= 0);
	}
	
	public Boolean isDownloadRunning()
	{
		return updateDownloadRunning;
	}

	public void setBranch(String newBranch)
	{
		this.activeBranch = newBranch;
		// Dropping both packages stops versions found in the old branch from being compared or
		// sent for the new one.
		this.latestLocalUpdate = new UpdatePackage();
		this.latestRemoteUpdate = new UpdatePackage();
	}
	
	public String getBranch()
	{
		return activeBranch;
	}

	public void setDownloadFinishedCallback(Runnable callback)
	{
		notifyDownloadComplete = callback;
	}
	
	public void setDownloadProgressCallback(Runnable callback)
	{
		notifyDownloadProgress = callback;
	}
	
	public void setBranchesSyncedCallback(Runnable callback)
	{
		notifyBranchesSynced = callback;
	}
	
	public void setNewUpdateAvailableCallback(Runnable callback)
	{
		notifyNewUpdateAvailable = callback;
	}

	public Version getCurrentVersion()
	{
		return currentVersion;
	}
	public void setCurrentVersion(String currentVersion)
	{
		// Unlike the Version overload and the constructors, this setter has no null or empty
		// check.
		this.currentVersion = new Version(currentVersion);
	}
	public void setCurrentVersion(Version currentVersion)
	{
		if(currentVersion != null)
			this.currentVersion = currentVersion;
	}
	
	public void setForcedUpdate(Boolean isForcedUpdate)
	{
		this.isForcedUpdate = isForcedUpdate;
	}
	
	public Version getLatestLocalVersion()
	{
		return latestLocalUpdate.version;
	}
	
	public Version getLatestRemoteVersion()
	{
		return latestRemoteUpdate.version;
	}
	
	/**
	 * This holds the progress of the current download in percentage.
	 * This may be queried from outside, also regularly
	 * 
	 * @return This is the percentage of the current download.
	 *         Before the first download, zero will be returned.
	 */
	public int getDownloadPercentage() 
	{
		// Written by the download's stream listener on the background thread. It keeps the last
		// value after a download ends and is never reset.
		return this.percentageDownload;
	}
	
	/**
	 * @return Returns the corresponding path to the remote update
	 * directory. It is based on the branch name and FW_REMOTE_BASE_PATH
	 */
	public String getRemotePath()
	{
		// For example, branch "develop" gives /firmware_updates/latest/develop.
		return FW_REMOTE_BASE_PATH + "/" + this.activeBranch;
	}
	
	/**
	 * @return Returns the corresponding path to the local update
	 * directory. It is based on the branch name and FW_LOCAL_BASE_PATH
	 */
	public String getLocalPath()
	{
		// For example, branch "develop" gives the develop subfolder of FW_LOCAL_BASE_PATH.
		return FW_LOCAL_BASE_PATH + "/" + this.activeBranch;
	}
	
	/**
	 * Connects to FTP, lists the available branches and creates a local
	 * directory for each of them.
	 */
	private class SyncRemoteBranches extends AsyncTask<Void, Void, List<String>>
	{
		@Override
		protected List<String> doInBackground(Void... params)
		{
			// Stays in the base path, where each subdirectory is a branch.
			FTPClient ftp = preparedFTP(ftpConn, false);
			List<String> branches = new ArrayList<String>();
			FTPFile[] ftpFiles = null;

			if(ftp != null)
			{
				try
				{
					// If the listing fails, an empty list is returned; onPostExecute still runs
					// and calls notifyBranchesSynced.
					ftpFiles = ftp.listDirectories();
				} 
				catch (IOException e)
				{
		            Log.e(LOG_TAG, e.toString());
		            disconnect(ftp);
					return branches;
				}

				Log.d(LOG_TAG, "Connected to ftp, listing content of " +
						FW_REMOTE_BASE_PATH + " (" +
						ftpFiles.length + " directories):\n");
				
				for(int i = 0; i < ftpFiles.length; i++)
				{
					Log.d(LOG_TAG, "Dir #" + i + ": "
							+ ftpFiles[i].getName() + "\n");
					branches.add(ftpFiles[i].getName());
					// Cancellation is checked after each entry, and the branches collected so far
					// are still returned.
					if(isCancelled())
						break;
				}
				
				try
				{
					// A failing logout or disconnect is only logged; the collected branches are
					// still returned.
					ftp.logout();
					ftp.disconnect();
				}
				catch(IOException e)
				{
		            Log.e(LOG_TAG, e.toString());
					return branches;
				}
			}
			
			return branches;
		}

		@Override
		protected void onPostExecute(List<String> branchList)
		{
			// Runs on the UI thread and creates a folder for each listed branch that lacks one;
			// existing folders and branches that exist only locally are left alone.
			for(String branch : branchList)
			{
				File branchDir = new File(FW_LOCAL_BASE_PATH + "/" + branch);
				if(!branchDir.exists())
				{
					if(!branchDir.mkdirs())
						Log.e(LOG_TAG, "Could not create branch folder: " +
								branchDir.getAbsolutePath());
				}
			}
			
			// Runs even when the listing failed and no folder was created.
			if(notifyBranchesSynced != null)
				notifyBranchesSynced.run();
		}
	}
	
	private class SearchLatestRemoteVersion extends AsyncTask<Void, Void,
								Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			// Works in the branch folder. It returns -1 when no session or listing is available
			// and 0 otherwise, and onPostExecute ignores the value.
			FTPClient ftp = preparedFTP(ftpConn, true);
			FTPFile[] ftpFiles = null;
			
			if(ftp == null)
				return -1;
			
			try
			{
				ftpFiles = ftp.listFiles();
			} 
			catch (IOException e)
			{
				Log.e(LOG_TAG, e.toString());
				disconnect(ftp);
				return -1;
			}

			Log.d(LOG_TAG, "Connected to ftp, listing content of " +
					getRemotePath() + " (" +
					ftpFiles.length + " files):\n");
			
			for(int i = 0; i < ftpFiles.length; i++)
			{
				String updateFileName = ftpFiles[i].getName();
				Version curVersion = new Version(updateFileName);
				
				Log.d(LOG_TAG, "File #" + i + ": " + updateFileName + "\n");
				
				// If this is not a newer update, skip this iteration
				if(latestRemoteUpdate.version.compareTo(curVersion) >= 0)
				{
					if(isCancelled())
						break;
					
					continue;
				}
				
				String updateFileNameHash;
		        try
		        {
		        	updateFileNameHash = 
		        			Version.getUpdateHashFileName(updateFileName);
		        }
		        catch(IllegalArgumentException exception)
		        {
		            Log.e(LOG_TAG, exception.toString());
		        	continue;
		        }
		        
		        // Check if a hash file exists
		        String hashPath = null;
		        long hashSize = 0;
		        // The hash must appear in the same listing under exactly the derived name.
		        for(FTPFile i_ftpFile : ftpFiles)
		        {
		        	if(i_ftpFile.getName().compareTo(updateFileNameHash) == 0)
		        	{
		        		hashPath = 
		        				getRemotePath() + "/" + 
		        				updateFileNameHash;
		        		hashSize = i_ftpFile.getSize();
		        		break;
		        	}
		        }
		        
		        // Hash file does not exist, skip this iteration
		        if(hashPath == null)
		        {
		        	Log.e(LOG_TAG, "Failed to find corresponding hash file on " +
			        		"FTP: " + getRemotePath() + "/" + 
			        		updateFileNameHash);
			        
		        	continue;
		        }
		        
		        // If we get to this point, the current iteration contains the
		        // hash and the newer firmware update
		        latestRemoteUpdate.absolutePathHash = hashPath;
		        latestRemoteUpdate.hashSize = hashSize;
		        latestRemoteUpdate.version = curVersion;
		        latestRemoteUpdate.absolutePathUpdate = 
		        			getRemotePath() + 
		        			"/" + updateFileName;
		        latestRemoteUpdate.updateSize = ftpFiles[i].getSize();
		        
		        if(isCancelled())
		        	break;
			}
			
			try
			{
				ftp.logout();
				ftp.disconnect();
			}
			catch(IOException e)
			{
				Log.e(LOG_TAG, e.toString());
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
	    	// Runs on the UI thread and fires only when the remote version beats the latest local
	    	// one, so a package that is already downloaded does not trigger it.
	    	if(isRemoteUpdateAvailable() && notifyNewUpdateAvailable != null)
	    		notifyNewUpdateAvailable.run();
		}
	}

	/**
	 * Connects to the FTP and downloads the latest update and its hash
	 * into the local directory of the active branch.
	 */
	private class DownloadFirmware extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{ 
			// Set on the background thread and cleared only in onPostExecute, which runs after
			// success and after every failure path; searchLatestLocalVersion and
			// downloadLatestRemoteUpdate check this flag.
			updateDownloadRunning = true;
			
			FTPClient ftp = preparedFTP(ftpConn, true);
			if(ftp == null)
			{
				Log.e(LOG_TAG, "The ftpClient is null!");
				return false;
			}
			
			// Checked again here because setBranch, called after the task started, replaces the
			// package with one whose paths are null.
			if(latestRemoteUpdate.absolutePathUpdate == null || 
					latestRemoteUpdate.absolutePathUpdate.isEmpty())
			{
				Log.e(LOG_TAG, "The path to the firmware update on the FTP " +
						"is empty.");
				disconnect(ftp);
				return false;
			}
			
			if(latestRemoteUpdate.absolutePathHash == null ||
					latestRemoteUpdate.absolutePathHash.isEmpty())
			{
				Log.e(LOG_TAG, "The path to the hash on the FTP is empty.");
				disconnect(ftp);
				return false;
			}
			
			// One listener serves both downloads. It keeps the last reported percentage and
			// reports only on change, so progress climbs to 100 for the update and then starts
			// again from a low value for the hash.
			CopyStreamAdapter streamListener = new CopyStreamAdapter()
			{
				int percent = -1;
				
				@Override
				public void bytesTransferred(
						long totalBytesTransferred, int bytesTransferred, 
						long streamSize)
				{
					// A stream size of -1 means the size is unknown, so no percentage can be
					// computed.
					if(streamSize == -1)
						return;
					
					// For example, 512 of 2048 bytes gives 51200 / 2048 = 25; multiplying first
					// keeps integer division from rounding early values down to 0.
					int percentNew =  
						(int) (((totalBytesTransferred * 100) / streamSize));
					
					if(percentNew != percent)
					{
						percent = percentNew;
						percentageDownload = percentNew;

						if(notifyDownloadProgress != null)
						{
							// Runs on the download thread inside copyStream, not on the UI thread.
							notifyDownloadProgress.run();
						}
					}
				}
			};
			
			InputStream is = null;
			OutputStream os = null;
			try
			{
				// Download the firmware update
				File remoteUpdFile = new File(latestRemoteUpdate.
						absolutePathUpdate);
				// The local copy keeps the remote file name inside the active branch folder and
				// overwrites any existing file of that name.
				File localUpdFile = new File(
						getLocalPath() + "/" + remoteUpdFile.getName());
				
				Log.i(LOG_TAG, "Downloading " + remoteUpdFile.getAbsolutePath() +
						" -> " + localUpdFile.getAbsolutePath());
				Log.i(LOG_TAG, "File size on FTP: " + 
						latestRemoteUpdate.updateSize);
				
				is = new BufferedInputStream(
						ftp.retrieveFileStream(
								remoteUpdFile.getAbsolutePath()));
				os = new FileOutputStream(localUpdFile);
				
				Util.copyStream(
						is, os, ftp.getBufferSize(), 
						latestRemoteUpdate.updateSize, streamListener); 
				// Both streams are closed before the transfer is completed
				is.close();
				os.close();
				// Reads the server's transfer-complete reply that follows retrieveFileStream; this
				// must happen before the next FTP command, here the hash retrieval.
				ftp.completePendingCommand();
				
				// Download the update's hash
				File remoteHashFile = new File(latestRemoteUpdate.
						absolutePathHash);
				File localHashFile = new File(
						getLocalPath() + "/" + remoteHashFile.getName());
				
				Log.i(LOG_TAG, "Downloading " + remoteHashFile.getAbsolutePath() +
						" -> " + localHashFile.getAbsolutePath());
				Log.i(LOG_TAG, "File size on FTP: " +
						latestRemoteUpdate.hashSize);

				is = new BufferedInputStream(
						ftp.retrieveFileStream(
								remoteHashFile.getAbsolutePath()));
				os = new FileOutputStream(localHashFile);
				
				Util.copyStream(
						is, os, ftp.getBufferSize(), 
						latestRemoteUpdate.hashSize, streamListener);
				is.close();
				os.close();
				ftp.completePendingCommand();
				
				ftp.logout();
				ftp.disconnect();
			}
			catch(Exception e)
			{
				// On any failure both streams and the connection are closed, and false is
				// returned.
				Util.closeQuietly(is);
				Util.closeQuietly(os);
				disconnect(ftp);
				Log.e(LOG_TAG, "Failed to download update.");
				Log.e(LOG_TAG, e.getMessage());
				return false;
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Cleared before the callback so the callback can start new work; only a successful
			// download runs notifyDownloadComplete, and failures are only logged.
			updateDownloadRunning = false;
			
			if(result)
			{
				Log.d(LOG_TAG, "Latest update successfully retrieved");

				if(notifyDownloadComplete != null)
					notifyDownloadComplete.run();
			}
			else
			{
				Log.e(LOG_TAG, "Failed to retrieve latest update");
			}
		}
	}
}
