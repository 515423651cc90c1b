/*
 * Runs the firmware update screen by combining a FirmwareUpdater, which finds local and remote
 * versions, syncs branches, downloads and sends updates, with version events that Rufus delivers
 * to a static Handler. The usual flow is: a new remote version shows the download dialog, a
 * finished download shows the install dialog, and a successful send records updatePendingTo. After
 * that, an "available" event matching the pending version prompts a reboot, and a "current" event
 * matching it reports success and resets the pending version. currentVersion, availableVersion and
 * updatePendingTo are written by the handler and read by the update button, which picks its action
 * from them. onCreate must build the dialogs and point the handler at this activity before the
 * updater callbacks and the Rufus events can fire.
 */
package com.alvedor.roadrunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.FirmwareUpdater;
import com.alvedor.roadrunner.util.datatypes.Version;
import com.alvedor.rufus.api.IRufus;
import com.alvedor.rufus.api.RufusRegistry;

public class FirmwareUpdateActivity extends Activity implements
		View.OnClickListener {
	public static final String TAG = "FirmwareUpdateActivity";

	private FirmwareUpdater firmwareUpdater;

	/**
	 * updatePendingTo counts as "no update pending" while it compares equal to Version("0.0.0"),
	 * as checked in onClick.
	 */
	private Version currentVersion, availableVersion, updatePendingTo;
	private Activity activityHandle;
	private View firmwareUpdate;
	private Button updateButton;
	private EditText consoleText;
	private Spinner branchesSpinner;
	private AlertDialog alertDownload, alertInstall, alertReboot;

	/**
	 * One handler is shared by all instances. outerClass points at the most recently created
	 * activity, and onDestroy clears it only if it still points there.
	 */
	private static ConfigurationCallbackHandler configurationCallbackHandler = new ConfigurationCallbackHandler();
	private IRufus mRufusHandler;
	private CheckBox checkBoxForcedUpdate;

	/**
	 * Only events with these two keys change state in the handler, and all other keys are ignored.
	 */
	private static final String KEY_CURRENT_VERSION = "deamon.version.current";
	private static final String KEY_AVAILABLE_VERSION = "deamon.version.available";

	/*
	 * Initialize all dialog messages
	 */
	private void initAlerts() {
		// Builds the three dialogs once. They are shown later from updater callbacks, the update
		// button and the handler, so this must run before any of those.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder
				.setMessage(R.string.updateAvailableDownloadNow)
				.setPositiveButton(R.string.alertOKText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The download starts only after the user confirms, and if it
								// fails to start, that is only logged.
								if (!firmwareUpdater.downloadLatestRemoteUpdate())
									appendLogMessage(getString(R.string.updateDownloadError));
							}
						})
				.setNegativeButton(R.string.alertCancelText, null);
		alertDownload = alertBuilder.create();

		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder
				.setMessage(R.string.updateAvailableInstallNow)
				.setPositiveButton(R.string.alertOKText,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								appendLogMessage("Trying to send firmware\n");
								// The send is refused while a download is running, so a partly
								// downloaded update is not sent.
								if (firmwareUpdater.isDownloadRunning()) {
									appendLogMessage("Download currently running. Try again later.");
								} else {
									if (firmwareUpdater.sendLatestLocalUpdate()) {
										// set the new version and sent update flag
										updatePendingTo = firmwareUpdater.getLatestLocalVersion();
										mRufusHandler.setParameter("dummy.nonexisting.key", "0");
										appendLogMessage(getString(R.string.updateSendSuccess));
									} else {
										appendLogMessage(getString(R.string.updateSendError));
									}
								}
							}
						}).setNegativeButton(R.string.alertCancelText, null);
		alertInstall = alertBuilder.create();

		alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setMessage(R.string.pleaseReboot).setPositiveButton(
				R.string.alertOKText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						appendLogMessage(getString(R.string.pleaseReboot));
					}
				});
		alertReboot = alertBuilder.create();
	}

	/*
	 * Setup all callbacks for the GUI
	 */
	private void initFirmwareUpdaterCallbacks() {
		// Log the status of the download
		 firmwareUpdater.setDownloadProgressCallback(new Runnable() {
		 @Override
		 public void run() {
		 // Logs the current percentage on each progress callback, for example "DL: 40%".
		 appendLogMessage("DL: " + firmwareUpdater.getDownloadPercentage() +
		 "%");
		 }
		 });

		// Update branch list of spinner when ready
		firmwareUpdater.setBranchesSyncedCallback(new Runnable() {
			public void run() {
				// The adapter is rebuilt from the local branches each time branches finish
				// syncing, and the updater's current branch is selected when it has one.
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
						activityHandle, android.R.layout.simple_spinner_item,
						firmwareUpdater.getLocalBranches());
				dataAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				branchesSpinner.setAdapter(dataAdapter);

				String curBranch = firmwareUpdater.getBranch();
				if (curBranch != null)
					branchesSpinner.setSelection(dataAdapter
							.getPosition(curBranch));
			}
		});

		// Notify user of available update and ask for download when done checking
		// for updates
		firmwareUpdater.setNewUpdateAvailableCallback(new Runnable() {
			@Override
			public void run() {
				appendLogMessage(getString(R.string.updateAvailableDownloadNow)
						+ ": " + firmwareUpdater.getLatestRemoteVersion());
				// The dialog is posted to the UI thread, just as appendLogMessage does for the
				// console.
				activityHandle.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						alertDownload.show();
					}
				});
			}
		});

		// Notify user of finished download and ask for update installation
		firmwareUpdater.setDownloadFinishedCallback(new Runnable() {
			@Override
			public void run() {
				appendLogMessage(getString(R.string.updateDownloadSuccess));
				checkNewLocalUpdateAlert();
			}
		});
	}

	/**
	 * Rescans local updates first, so the install dialog reflects what is on disk right now.
	 */
	private void checkNewLocalUpdateAlert() {
		firmwareUpdater.searchLatestLocalVersion();
		if (firmwareUpdater.isLocalUpdateAvailable())
			alertInstall.show();
	}

	/*
	 * Initialize everything
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.firmware_update);

		// All three versions start as default Version objects until the handler receives events.
		updatePendingTo = new Version();
		availableVersion = new Version();
		currentVersion = new Version();

		// Kept so that updater callbacks and inner classes can reach the UI thread and build
		// adapters.
		activityHandle = this;

		// Flag the outer class in the nested static class 
		configurationCallbackHandler.outerClass = this;

		// instantiate the buttons
		firmwareUpdate = findViewById(R.id.FirmwareUpdate);
		updateButton = (Button) firmwareUpdate.findViewById(R.id.buttonUpdate);
		updateButton.setOnClickListener(this);

		checkBoxForcedUpdate = (CheckBox) firmwareUpdate
				.findViewById(R.id.checkBoxForcedUpdate);
		checkBoxForcedUpdate.setOnClickListener(this);

		consoleText = (EditText) findViewById(R.id.console);
		branchesSpinner = (Spinner) findViewById(R.id.branch);

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Preferences are loaded before the first appendLogMessage reads enableDebugOutput.
		ConfigurationParameters.updateUserPreferences(sharedPref);

		// Initialize alert dialogs
		initAlerts();

		// Get local API Rufus 
		mRufusHandler = RufusRegistry.getInstance().getRufusHandle();
		// Set the callback handler for the reconfiguration events
		mRufusHandler.setDynamicReconfiguration(configurationCallbackHandler);
		mRufusHandler.setParameter("dummy.nonexisting.key", "0");

		// Set up the updater
		firmwareUpdater = new FirmwareUpdater(currentVersion);
		// Set up all callbacks
		initFirmwareUpdaterCallbacks();

		// SpinnerActivity is used here only as the spinner's selection listener.
		branchesSpinner.setOnItemSelectedListener(new SpinnerActivity());

		// Get latest local and remote version
		firmwareUpdater.searchLatestLocalVersion();
		// Local versions are searched first, then the branches are synced and the remote versions
		// searched. The remote results come back through the callbacks set above.
		firmwareUpdater.syncRemoteBranches();
		firmwareUpdater.searchLatestRemoteVersion();

		// Write status to log console
		logStatus();
	}

	@Override
	protected void onDestroy() {
		// the static handler lets go of this activity; later events only log
		if (configurationCallbackHandler.outerClass == this)
			configurationCallbackHandler.outerClass = null;
		super.onDestroy();
	}

	/*
	 * helper functions
	 */
	/**
	 * Appends text to the console if set by Settings
	 */
	final private void appendLogMessage(final String message) {
		// Every message goes to the log, but only in debug mode is it also appended to the
		// console, on the UI thread, so updater callbacks can call this.
		Log.d(TAG, message);

		// Check if we have to print the message to the UI
		if (!ConfigurationParameters.enableDebugOutput)
			return;

		activityHandle.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				consoleText.append((message + "\n"));
			}
		});
	}

	/**
	 * Displays the current state in the console
	 */
	private void logStatus() {
		appendLogMessage("currentVersion=" + currentVersion + " (on Rufus)");
		appendLogMessage("availableVersion=" + availableVersion + " (on Rufus)");
		appendLogMessage("updatePendingTo=" + updatePendingTo);
		appendLogMessage("getLocalPath()=" + firmwareUpdater.getLocalPath());
		appendLogMessage("getRemotePath()=" + firmwareUpdater.getRemotePath());
		appendLogMessage("getBranch()=" + firmwareUpdater.getBranch());
		appendLogMessage("getLatestLocalVersion()="
				+ firmwareUpdater.getLatestLocalVersion());
		appendLogMessage("getLatestRemoteVersion()="
				+ firmwareUpdater.getLatestRemoteVersion());
		appendLogMessage("getLocalBranches()={");
		// Lists each local branch on its own indented line between the braces.
		for (String loc : firmwareUpdater.getLocalBranches())
			appendLogMessage("\t" + loc);
		appendLogMessage("}");
	}

	/*
	 * Handle button and checkbox presses
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.checkBoxForcedUpdate:
			// Passes the checkbox state straight to the updater on every click.
			firmwareUpdater.setForcedUpdate(checkBoxForcedUpdate.isChecked());
			break;
		case R.id.buttonUpdate:
			logStatus();
			// Check if downloading is currently running
			if (firmwareUpdater.isDownloadRunning()) {
				appendLogMessage(getString(R.string.downloadRunningWait));
			} else {
				// If the device reports an available version greater than its current one, it has
				// already received an update, so the user is told to reboot instead of starting
				// another one.
				if (availableVersion.compareTo(currentVersion) > 0) {
					alertReboot.show();
				} else {
					// While a sent update is still pending, the user is asked to wait. Only with
					// nothing pending are the remote and local checks run again.
					if (updatePendingTo.compareTo(new Version("0.0.0")) != 0) {
						appendLogMessage(getString(R.string.updateSendWait));
					} else {
						firmwareUpdater.searchLatestRemoteVersion();
						checkNewLocalUpdateAlert();
					}
				}
			}
			break;
		}
	}

	/**
	 * The Callback Handler used to process the dynamic reconfiguration events.
	 * It filters the events according to their key and only processes the update
	 * message upon the version message.
	 */
	static class ConfigurationCallbackHandler extends Handler {
		FirmwareUpdateActivity outerClass;

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			// The key, and the value read below, come from the message's data Bundle.
			String key = b.getString("rufusParameterKey");

			// Events that arrive after the activity has been destroyed are only logged.
			if (outerClass == null) {
				Log.e(TAG, "Outer class null!");
				return;
			}

			// Any exception here, such as a null key from an event without one, is logged and the
			// event is dropped.
			try {
				if (key.equals(KEY_CURRENT_VERSION)) {

					outerClass.currentVersion = new Version(
							b.getString("rufusParameterValue"));
					outerClass.firmwareUpdater.setCurrentVersion(outerClass.currentVersion);

					// The device now runs the pending version, so the install is reported as
					// successful and the pending version is reset.
					if (outerClass.updatePendingTo
							.compareTo(outerClass.currentVersion) == 0) {
						outerClass
								.appendLogMessage(outerClass
										.getString(R.string.updateSuccessfullyInstalled));
						outerClass.updatePendingTo = new Version();
					}
				} else if (key.equals(KEY_AVAILABLE_VERSION)) {
					outerClass.availableVersion = new Version(
							b.getString("rufusParameterValue"));
					// The device has received the sent update, but it is not installed yet, so the
					// user is prompted to reboot.
					if (outerClass.updatePendingTo
							.compareTo(outerClass.availableVersion) == 0) {
						outerClass
								.appendLogMessage(outerClass
										.getString(R.string.updateReceivedSuccess));
						outerClass.alertReboot.show();

					}
				}
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * This class is necessary to get the correct branch out of the spinner menu
	 */
	public class SpinnerActivity extends Activity implements
			AdapterView.OnItemSelectedListener {

		/**
		 * Starts at 0, so the spinner's first selection of position 0 does not count as a branch
		 * change.
		 */
		int oldPos = 0;

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

			Log.d(TAG, "Item selected: " + parent.getItemIdAtPosition(pos));
			Log.d(TAG, "Old Item was: " + parent.getItemIdAtPosition(oldPos));
			// Only a change of position switches the branch and rescans the local and remote
			// versions for it.
			if (oldPos != pos) {
				Log.d(TAG, "Branch change detected!");
				firmwareUpdater.setBranch((String) parent
						.getItemAtPosition(pos));
				firmwareUpdater.searchLatestLocalVersion();
				firmwareUpdater.searchLatestRemoteVersion();
			}
			oldPos = pos;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}
}
