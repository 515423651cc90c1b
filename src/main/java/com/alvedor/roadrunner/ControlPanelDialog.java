/*
 * Shows a control panel for Rufus: buttons to start, stop, release the brakes and go home, plus
 * arrows that step a speed or pulse set point and, when the heading feature is on, a heading set
 * point. Each change goes first to the Rufus handle from RufusRegistry and then to the host
 * activity through IControlPanelDialogListener, which onAttach requires the host to implement.
 * onCreateDialog inflates the panel, wires every listener, and matches the buttons to the current
 * Rufus state. A tap steps the value once and sends it at once. A long press sets an auto flag and
 * starts RepeatUpdater, which steps only the display; onTouch sends the final value on release.
 */
package com.alvedor.roadrunner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.rufus.api.IRufus;
import com.alvedor.rufus.api.RufusRegistry;

import java.util.Locale;

public class ControlPanelDialog extends DialogFragment implements
		View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

	private final String TAG = "ControlPanelDialog";

	private IRufus mRufusHandler;

	private Button buttonStart, buttonStop, buttonHome, buttonBrake;
	private ImageButton buttonUp, buttonDown, buttonLeft, buttonRight;
	
	private TextView setPointInfoText;

	/**
	 * mSetPointDelta is the step for one press of Up or Down, fixed by the control mode in the
	 * constructor; mCurrentSetPoint goes to Rufus as km/h in SPEED_MODE and as beats per minute in
	 * PULSE_MODE.
	 */
	private float mCurrentSetPoint, mSetPointDelta;
	private ConfigurationParameters.ControlMode mCurrentControlMode;
	private IControlPanelDialogListener mDialogListener;
	/**
	 * Of the four auto flags, RepeatUpdater and onTouch act on only the first one set, in the
	 * order increment, decrement, left, right; onLongClick sets one per long press.
	 */
	private boolean mAutoIncrement = false;
	private boolean mAutoDecrement = false;

	private float mCurrentHeadingSetPoint = 0.0f;
	private float mHeadingSetPointDelta;
	private boolean mAutoLeftAdjustment = false;
	private boolean mAutoRightAdjustment = false;

	/**
	 * Bound to the looper of the thread that constructs the fragment; RepeatUpdater writes to the
	 * views, so that thread must be the UI thread.
	 */
	private Handler repeatUpdateHandler = new Handler();

	/**
	 * Set-point callbacks come after the matching Rufus call, so the host always sees values that
	 * have already been sent.
	 */
	public interface IControlPanelDialogListener {
		void onStartButtonClicked();
		void onStopButtonClicked();
		void onHomeButtonClicked();
		void onDismissControlPanel();
		void onNewSetPoint(float newSetPoint);
		void onNewHeadingSetPoint(float newHeadingSetPoint);
	}

	/**
	 * Used by the system when it recreates the dialog with its activity. The recreated activity
	 * brings up a panel of its own, so this one closes at once in onCreate.
	 */
	public ControlPanelDialog() {
		super();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the system rebuilt the fragment through the no-argument
		// constructor, leaving mRufusHandler and mCurrentControlMode null; turning off dialog mode
		// keeps onCreateDialog, which uses both, from running.
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	/**
	 * In any mode other than the two handled, mSetPointDelta stays 0.0, so Up and Down only round
	 * the value. The text is first shown when onCreateDialog calls updateSetPoint.
	 */
	public ControlPanelDialog(ConfigurationParameters.ControlMode currentControlMode,
			float currentSetPoint, float currentHeadingSetPoint) {
		super();
		mRufusHandler = RufusRegistry.getInstance().getRufusHandle();

		mCurrentControlMode = currentControlMode;
		mCurrentSetPoint = currentSetPoint;
		mCurrentHeadingSetPoint = currentHeadingSetPoint;

		switch (mCurrentControlMode) {
			case SPEED_MODE:
				mSetPointDelta = ConfigurationParameters.speedIncrementDelta;
				if (setPointInfoText != null)
				    setPointInfoText.setText(mCurrentSetPoint + " " + getString(R.string.speedUnit));
				break;
			case PULSE_MODE:
				mSetPointDelta = ConfigurationParameters.pulseIncrementDelta;
				if (setPointInfoText != null)
					setPointInfoText.setText(mCurrentSetPoint + " " + getString(R.string.heartRateUnit));
				break;
		}
		mHeadingSetPointDelta = ConfigurationParameters.headingIncrementDelta;
	}

	/**
	 * Lets the host push a value received elsewhere; only the display changes and nothing is sent
	 * to Rufus. Call it only after onCreateDialog, because updateSetPoint writes to
	 * setPointInfoText.
	 */
	public void setCurrentSetPoint(float currentSetPoint) {
		mCurrentSetPoint = currentSetPoint;
		updateSetPoint();
	}

	public void setCurrentHeadingSetPoint(float currentHeadingSetPoint) {
		mCurrentHeadingSetPoint = currentHeadingSetPoint;
		updateSetPoint();
	}

	/**
	 * Rebuilds the whole text from both set points. Example: with speed 5.0, heading 1.2 and the
	 * feature on, the text is "5.0 ", the speed unit, a line separator and "1.2°"; with the
	 * feature off, the heading line is left out. The heading uses the default locale's decimal
	 * separator.
	 */
	private void updateSetPoint() {
		// Only display the heading set point if the manual heading feature is enabled
		String headingIndication = "";
		if(ConfigurationParameters.enableManualHeadingControlFeature) {
			headingIndication = String.format(Locale.getDefault(),
					"%n%.1f%s", mCurrentHeadingSetPoint, "\u00B0");
		}

		switch (mCurrentControlMode) {
		case SPEED_MODE:
			setPointInfoText.setText(mCurrentSetPoint + " "
					+ getString(R.string.speedUnit) + headingIndication);
			break;
		case PULSE_MODE:
			setPointInfoText.setText(mCurrentSetPoint + " "
					+ getString(R.string.heartRateUnit) + headingIndication);
			break;
		}
	}

    /**
     * Only SWITCHED_OFF, IDLE and MOVING change the buttons. Any other code leaves them as they
     * are. Before onCreateDialog the call only logs.
     */
    public void updateState(int state) {
    	// setPointInfoText is assigned in onCreateDialog along with the buttons, so it serves as
    	// the check that all of them exist.
    	if (setPointInfoText != null) {
        	switch(state){
                case IRufus.SWITCHED_OFF:
            		buttonStart.setEnabled(false);
                    buttonBrake.setEnabled(false);
                    buttonStop.setEnabled(false);
                    buttonHome.setEnabled(true);
                    break;
                case IRufus.IDLE:
                    buttonStart.setEnabled(true);
                    buttonBrake.setEnabled(true);
                    buttonStop.setEnabled(false);
                    buttonHome.setEnabled(true);
                    break;
                case IRufus.MOVING:
                    buttonStart.setEnabled(false);
                    buttonBrake.setEnabled(false);
                    buttonStop.setEnabled(true);
                    buttonHome.setEnabled(false);
                    break;
                default:
                    break;
        	}	
    	}
    	else
    		Log.e(TAG, "GUI elements not initialized yet!");
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the IControlPanelDialogListener so we can send events to the
			// host
			mDialogListener = (IControlPanelDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement IControlPanelListener");
		}
	}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View panelView = getActivity().getLayoutInflater().inflate(R.layout.control_panel, null);
        
        builder.setView(panelView);

        buttonStart = (Button) panelView.findViewById(R.id.buttonStart);
        buttonStop = (Button) panelView.findViewById(R.id.buttonStop);
        buttonHome = (Button) panelView.findViewById(R.id.buttonHome);
        buttonBrake = (Button) panelView.findViewById(R.id.buttonBrake);
        buttonUp = (ImageButton) panelView.findViewById(R.id.buttonUp);
        buttonDown = (ImageButton) panelView.findViewById(R.id.buttonDown);
        buttonLeft = (ImageButton) panelView.findViewById(R.id.buttonLeft);
        buttonRight = (ImageButton) panelView.findViewById(R.id.buttonRight);
        setPointInfoText = (TextView) panelView.findViewById(R.id.setPointInfoText);

        // Every button takes clicks; the four arrows also take long-click and touch listeners,
        // which together give press-and-hold stepping.
        buttonStart.setOnClickListener(this);
        buttonStop.setOnClickListener(this);
        buttonHome.setOnClickListener(this);
        buttonBrake.setOnClickListener(this);
        buttonUp.setOnClickListener(this);
        buttonDown.setOnClickListener(this);
		buttonLeft.setOnClickListener(this);
		buttonRight.setOnClickListener(this);
        buttonUp.setOnLongClickListener(this);
        buttonDown.setOnLongClickListener(this);
        buttonUp.setOnTouchListener(this);
        buttonDown.setOnTouchListener(this);
		buttonLeft.setOnLongClickListener(this);
		buttonRight.setOnLongClickListener(this);
		buttonLeft.setOnTouchListener(this);
		buttonRight.setOnTouchListener(this);

    	// Sets the buttons from the Rufus state at creation; later state changes show only when
    	// updateState is called.
    	updateState(mRufusHandler.getCurrentState());
    	updateSetPoint();
    	Dialog dialog = builder.create();
    	// An outside touch cancels the dialog, which still ends in onDismiss and so notifies the
    	// host.
    	dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

	@Override
	public void onResume() {
		DisplayMetrics display = getActivity().getResources()
				.getDisplayMetrics();
		// Each dimension becomes 70% of the screen, truncated to an int; e.g. 1080 x 1920 pixels
		// gives 756 x 1344.
		int width = (int) (display.widthPixels * 0.7f);
		int height = (int) (display.heightPixels * 0.7f);
		getDialog().getWindow().setLayout(width, height);
		super.onResume();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs for the explicit dismiss after Start and for cancels, so the host learns of every
		// close.
		mDialogListener.onDismissControlPanel();
		super.onDismiss(dialog);
	}

	private void setPointModify(float factor) {
		mCurrentSetPoint = mCurrentSetPoint + (mSetPointDelta * factor);
		// Round to 1 digit accuracy
		mCurrentSetPoint = ((float) Math.round(mCurrentSetPoint * 10)) / 10;
		if (mCurrentSetPoint < 0.0f)
			mCurrentSetPoint = 0.0f;
		updateSetPoint();
	}

	private void headingSetPointModify(float factor) {
		mCurrentHeadingSetPoint = mCurrentHeadingSetPoint + (mHeadingSetPointDelta * factor);
		// Round to 3 digit accuracy
		mCurrentHeadingSetPoint = ((float) Math.round(mCurrentHeadingSetPoint * 1000)) / 1000;
		updateSetPoint();
	}

	private void sendSetPointToRufus() {
		// Rufus gets the value before the host; in any mode other than these two, nothing is sent.
		switch (mCurrentControlMode) {
			case SPEED_MODE:
				mRufusHandler.setTargetSpeedKmPerHour(mCurrentSetPoint);
				mDialogListener.onNewSetPoint(mCurrentSetPoint);
				break;
			case PULSE_MODE:
				mRufusHandler.setTargetPulseBeatPerMinute(mCurrentSetPoint);
				mDialogListener.onNewSetPoint(mCurrentSetPoint);
				break;
		}
	}

	private void sendHeadingSetPointToRufus() {
		mRufusHandler.setTargetAngleRad(mCurrentHeadingSetPoint);
		mDialogListener.onNewHeadingSetPoint(mCurrentHeadingSetPoint);
	}

	/**
	 * Motion starts only from IDLE. From SWITCHED_OFF it returns to the main menu,
	 * and any other state is only logged.
	 */
	private void startTraining() {
		switch (mRufusHandler.getCurrentState()) {
			case IRufus.SWITCHED_OFF:
				Log.e(TAG, "Rufus status = SWITCHED_OFF... exiting manualControl");
				returnToMainMenu();
				break;
			case IRufus.IDLE:
				switch (mCurrentControlMode) {
					case SPEED_MODE:
						Log.d(TAG, "Starting manualSpeedControl");
						mRufusHandler.setTargetSpeedKmPerHour(mCurrentSetPoint);
						mDialogListener.onNewSetPoint(mCurrentSetPoint);
						break;
					case PULSE_MODE:
						Log.d(TAG, "Starting manualPulseControl");
						// This rewrite drops the heading line until the next updateSetPoint.
						setPointInfoText.setText(mCurrentSetPoint + " " + getString(R.string.heartRateUnit));
						mRufusHandler.setTargetPulseBeatPerMinute(mCurrentSetPoint);
						mDialogListener.onNewSetPoint(mCurrentSetPoint);
						break;
				}
				Log.d(TAG, "Sending RufusHandler.startMotion and resetPositionToZero");
				// The target set above is already in place when motion starts.
				mRufusHandler.startMotion();
				mDialogListener.onStartButtonClicked();
				break;
			default:
				Log.e(TAG, "Cannot resolve current state. Value is: " + mRufusHandler.getCurrentState());
				break;
		}
	}

	private void stopTraining() {
		// Stopping is only sent while MOVING.
		if (mRufusHandler.getCurrentState() == IRufus.MOVING) {
			Log.d(TAG, "Sending RufusHandler.stopMotion");
			mRufusHandler.stopMotion();
			mDialogListener.onStopButtonClicked();
		} else {
			Log.i(TAG,
					"Rufus current state is different then MOVING. Value is: "
							+ mRufusHandler.getCurrentState());
		}
	}

	private void releaseBrakes() {
		if (mRufusHandler.getCurrentState() == IRufus.IDLE) {
			Log.d(TAG, "Sending RufusHandler.releaseBrakes");
			mRufusHandler.releaseBrakes();
			// Disabled locally at once; updateState enables it again when it is called with IDLE.
			buttonBrake.setEnabled(false);
		} else {
			Log.i(TAG,
					"Rufus current state is different then IDLE. Value is: "
							+ mRufusHandler.getCurrentState());
		}
	}

	private void returnToMainMenu() {
		//Go back to main menu
		mDialogListener.onHomeButtonClicked();
	}

	@Override
	public void onClick(View v) {
		// Start dismisses the dialog whether or not startTraining started motion. Right lowers the
		// heading and Left raises it, and both do nothing when the heading feature is off, while
		// Up and Down always step and send.
		switch (v.getId()) {
			case R.id.buttonStart:
				Log.d(TAG, "Button: buttonStart clicked");
				startTraining();
				dismiss();
				break;
			case R.id.buttonBrake:
				Log.d(TAG, "Button: buttonBrake clicked");
				releaseBrakes();
				break;
			case R.id.buttonHome:
				Log.d(TAG, "Button: buttonMenu clicked");
				returnToMainMenu();
				break;
			case R.id.buttonStop:
				Log.d(TAG, "Button: buttonStop clicked");
				stopTraining();
				break;
			case R.id.buttonRight:
				Log.d(TAG, "Button: buttonRight clicked");
				if(ConfigurationParameters.enableManualHeadingControlFeature) {
					headingSetPointModify(-1.0f);
					sendHeadingSetPointToRufus();
				}
				break;
			case R.id.buttonUp:
				Log.d(TAG, "Button: buttonUp clicked");
				setPointModify(1.0f);
				sendSetPointToRufus();
				break;
			case R.id.buttonDown:
				Log.d(TAG, "Button: buttonDown clicked");
				setPointModify(-1.0f);
				sendSetPointToRufus();
				break;
			case R.id.buttonLeft:
				Log.d(TAG, "Button: buttonLeft clicked");
				if(ConfigurationParameters.enableManualHeadingControlFeature) {
					headingSetPointModify(1.0f);
					sendHeadingSetPointToRufus();
				}
				break;
		}
	}

	/**
	 * While one of the auto flags is set, it steps the value every LONG_CLICK_REPETITION_DELAY ms
	 * and reschedules itself. The flags are checked in a fixed order. Holding Up for 1 s with a
	 * delta of 0.1 adds about 2.0. Only the display changes; onTouch sends the final value on
	 * release. The heading flags keep rescheduling even when the heading feature is off.
	 */
	private class RepeatUpdater implements Runnable {
		/**
		 * Each pass posts a new instance; once onTouch clears the flag, the pending pass finds no
		 * flag set and the chain ends.
		 */
		public void run() {
			if (mAutoIncrement) {
				setPointModify(1.0f);
				repeatUpdateHandler.postDelayed(new RepeatUpdater(), ConfigurationParameters.LONG_CLICK_REPETITION_DELAY);
			} else if (mAutoDecrement) {
				setPointModify(-1.0f);
				repeatUpdateHandler.postDelayed(new RepeatUpdater(), ConfigurationParameters.LONG_CLICK_REPETITION_DELAY);
			} else if (mAutoLeftAdjustment ) {
				if(ConfigurationParameters.enableManualHeadingControlFeature) {
					headingSetPointModify(1.0f);
				}
				repeatUpdateHandler.postDelayed(new RepeatUpdater(), ConfigurationParameters.LONG_CLICK_REPETITION_DELAY);
			} else if (mAutoRightAdjustment ) {
				if(ConfigurationParameters.enableManualHeadingControlFeature) {
					headingSetPointModify(-1.0f);
				}
				repeatUpdateHandler.postDelayed(new RepeatUpdater(), ConfigurationParameters.LONG_CLICK_REPETITION_DELAY);
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Posting at once gives the first step right after the long press, with no wait for a full
		// delay. Returning false leaves the long click unconsumed, so the view still calls onClick
		// on release, adding one more step and send after onTouch has sent.
		switch (v.getId()) {
			case R.id.buttonRight:
				Log.i(TAG, "Button: buttonRight long click");
				mAutoRightAdjustment = true;
				repeatUpdateHandler.post(new RepeatUpdater());
				break;
			case R.id.buttonUp:
				Log.i(TAG, "Button: buttonUp long click");
				mAutoIncrement = true;
				repeatUpdateHandler.post(new RepeatUpdater());
				break;
			case R.id.buttonDown:
				Log.i(TAG, "Button: buttonDown long click");
				mAutoDecrement = true;
				repeatUpdateHandler.post(new RepeatUpdater());
				break;
			case R.id.buttonLeft:
				Log.i(TAG, "Button: buttonLeft long click");
				mAutoLeftAdjustment = true;
				repeatUpdateHandler.post(new RepeatUpdater());
				break;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// CANCEL counts as a release, so a press dragged off the button or taken by a parent still
		// stops the repetition. Only the first flag set is cleared, and returning false lets the
		// view go on handling the event, its click included.
		if ((event.getAction() == MotionEvent.ACTION_UP)
				|| (event.getAction() == MotionEvent.ACTION_CANCEL)) {

			if (mAutoIncrement) {
				mAutoIncrement = false;
				sendSetPointToRufus();
			} else if (mAutoDecrement) {
				mAutoDecrement = false;
				sendSetPointToRufus();
			} else if (mAutoLeftAdjustment) {
				mAutoLeftAdjustment = false;
				if(ConfigurationParameters.enableManualHeadingControlFeature) {
					sendHeadingSetPointToRufus();
				}
			} else if (mAutoRightAdjustment) {
				mAutoRightAdjustment = false;
				if(ConfigurationParameters.enableManualHeadingControlFeature) {
					sendHeadingSetPointToRufus();
				}
			}
		}
		return false;
	}
}
