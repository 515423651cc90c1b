/*
 * Shows two live line charts for a training session: heart rate in the top plot and speed in the
 * bottom plot, both over time in minutes. onCreateView finds both plots, then calls
 * setupPlotsGraphics to build the formatters and fixed axes from ConfigurationParameters, and only
 * then addSeriesToPlots, because adding series needs those formatters. All series come from the
 * shared static mTrainingActivity, which the base class sets in onCreate before the view is built.
 * Later the activity drives changeToManualControlMode, onSensorHistoryChanged and
 * onSensorHistoryTimeLimitReached, which redraw a plot or move its time window.
 */
package com.alvedor.roadrunner;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidplot.ui.SizeLayoutType;
import com.androidplot.ui.SizeMetrics;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYStepMode;
import com.alvedor.roadrunner.util.ConfigurationParameters;
import com.alvedor.roadrunner.util.datatypes.SensorHistorySeries;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

public class TrainingPlotsFragment extends TrainingScreenBaseTabFragment {

	public static final String TAG = TrainingPlotsFragment.class.getSimpleName();

	// Plot data
    private LineAndPointFormatter mFormatHeartRatePlot;
    private LineAndPointFormatter mFormatSpeedPlot;
    /**
     * One set-point formatter serves both plots, and only the plot matching the control mode gets
     * a set-point series.
     */
    private LineAndPointFormatter mFormatSetPointPlot;

    /**
     * Null before onCreateView and again after onDestroy, which is why setUserVisibleHint checks
     * both plots for null.
     */
    private XYPlot mPlotHeartRate;
    private XYPlot mPlotSpeed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.fragment_training_plots_tab,
    			container, false);

    	// initialize XYPlots
    	mPlotHeartRate = (XYPlot) rootView.findViewById(R.id.plotTop);
    	mPlotSpeed = (XYPlot) rootView.findViewById(R.id.plotBottom);
    	
    	// set up click listener for plots
        LinearLayout layoutPlots = (LinearLayout) rootView.findViewById(R.id.layoutPlots);
        // The host activity is the click listener, so it must implement View.OnClickListener for
        // this call to compile.
        layoutPlots.setOnClickListener(mTrainingActivity);

        // Must run before addSeriesToPlots, because addSeries uses the formatters built here, and
        // addSeriesToPlots may replace the domain boundaries set here.
        setupPlotsGraphics();
        addSeriesToPlots();
 
        return rootView;
    }

    @Override
    public void onPause() {
    	mPlotHeartRate.destroyDrawingCache();
    	mPlotSpeed.destroyDrawingCache();
    	super.onPause();
    }
    
    @Override
    public void onDestroy() {
    	mPlotHeartRate.destroyDrawingCache();
    	mPlotSpeed.destroyDrawingCache();   	
        // Clearing the fields lets setUserVisibleHint skip the redraw if the pager calls it after
        // the fragment is destroyed.
        mPlotHeartRate = null;
        mPlotSpeed = null;
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
    	super.setUserVisibleHint(isVisibleToUser);
    	// The pager can call this before onCreateView has created the plots or after onDestroy has
    	// cleared them, hence the null checks.
    	if (isVisibleToUser && mPlotHeartRate != null && mPlotSpeed != null) {
    		mPlotHeartRate.redraw();
		    mPlotSpeed.redraw();  		
    	}
    }
    
    private void setupPlotsGraphics() {
        double timeStepValue = ConfigurationParameters.timeStepValue;
        double heartRateStepValue  = ConfigurationParameters.heartRateStepValue;
        double heartRatePlotMin = ConfigurationParameters.heartRatePlotMin;
        double heartRatePlotMax = ConfigurationParameters.heartRatePlotMax;
        double timePlotMin = ConfigurationParameters.timePlotMin;
        double timePlotMax = ConfigurationParameters.timePlotMax;
        double speedStepValue = ConfigurationParameters.speedStepValue;
        double speedPlotMin = ConfigurationParameters.speedPlotMin;
        double speedPlotMax = ConfigurationParameters.speedPlotMax;
        
        // Plot formatter settings
        mFormatHeartRatePlot = new LineAndPointFormatter(Color.RED, null, null, null);
		mFormatSpeedPlot = new LineAndPointFormatter(Color.BLUE, null, null, null);
		mFormatSetPointPlot = new LineAndPointFormatter(Color.GREEN, null, null, null);
        // Each axis shows whole numbers, except its maximum value, which shows the unit string
        // instead. For example, if timePlotMax is 30, the last time tick reads the minutes unit in
        // place of 30.
        Format timeValueFormat = plotValueFormatFactory(getString(R.string.minutesUnit), timePlotMax);
        Format speedValueFormat = plotValueFormatFactory(getString(R.string.speedUnit), speedPlotMax);
        Format heartRateValueFormat = plotValueFormatFactory(getString(R.string.heartRateUnit), heartRatePlotMax);
     
        // Bigger line width for higher-density screens
        float screenDensity = this.getResources().getDisplayMetrics().density;
        // Line width scales with screen density. At a density of 2.0, measured lines are 6 px wide
        // and the set-point line is 8 px, so the set point stays visible under the measured line.
        mFormatHeartRatePlot.getLinePaint().setStrokeWidth(3 * screenDensity);
        mFormatSpeedPlot.getLinePaint().setStrokeWidth(3 * screenDensity);
        mFormatSetPointPlot.getLinePaint().setStrokeWidth(4 * screenDensity);
        
        // Zero with FILL on both axes makes the graph widget take the whole plot area. It fits
        // because the legend and axis titles are removed just below.
        SizeMetrics fillSize = new SizeMetrics(0, SizeLayoutType.FILL, 0, SizeLayoutType.FILL);
        
        // Configure heart rate plot
        mPlotHeartRate.getLayoutManager().remove(mPlotHeartRate.getLegendWidget());
        mPlotHeartRate.getLayoutManager().remove(mPlotHeartRate.getDomainLabelWidget());
        mPlotHeartRate.getLayoutManager().remove(mPlotHeartRate.getRangeLabelWidget());
        
        // Set size: entire width
        mPlotHeartRate.getGraphWidget().setSize(fillSize);
        
        mPlotHeartRate.getGraphWidget().setDomainValueFormat(timeValueFormat);
        mPlotHeartRate.getGraphWidget().setRangeValueFormat(heartRateValueFormat);
 
        // Dash grid lines
        mPlotHeartRate.getGraphWidget().getDomainGridLinePaint().
        	setPathEffect(new DashPathEffect(new float[]{3,2}, 1));
        mPlotHeartRate.getGraphWidget().getRangeGridLinePaint().
        	setPathEffect(new DashPathEffect(new float[]{3,2}, 1));

        mPlotHeartRate.setDomainStep(XYStepMode.INCREMENT_BY_VAL, timeStepValue);
        mPlotHeartRate.setRangeStep(XYStepMode.INCREMENT_BY_VAL, heartRateStepValue);
	    // FIXED boundaries stop the plot from autoscaling to the data, so the axes only move when
	    // the code below shifts the domain.
	    mPlotHeartRate.setRangeBoundaries(heartRatePlotMin, heartRatePlotMax, BoundaryMode.FIXED);
	    mPlotHeartRate.setDomainBoundaries(timePlotMin, timePlotMax, BoundaryMode.FIXED);	

    	// Configure speed plot
        mPlotSpeed.getLayoutManager().remove(mPlotSpeed.getLegendWidget());
        mPlotSpeed.getLayoutManager().remove(mPlotSpeed.getDomainLabelWidget());
        mPlotSpeed.getLayoutManager().remove(mPlotSpeed.getRangeLabelWidget());
        
        // Set size: entire width
        mPlotSpeed.getGraphWidget().setSize(fillSize);
        
        mPlotSpeed.getGraphWidget().setDomainValueFormat(timeValueFormat);
        mPlotSpeed.getGraphWidget().setRangeValueFormat(speedValueFormat);

        // Dash grid lines
        mPlotSpeed.getGraphWidget().getDomainGridLinePaint().
        	setPathEffect(new DashPathEffect(new float[]{3,2}, 1));
        mPlotSpeed.getGraphWidget().getRangeGridLinePaint().
        	setPathEffect(new DashPathEffect(new float[]{3,2}, 1));

        mPlotSpeed.setDomainStep(XYStepMode.INCREMENT_BY_VAL, timeStepValue);
        mPlotSpeed.setRangeStep(XYStepMode.INCREMENT_BY_VAL, speedStepValue);
	    mPlotSpeed.setRangeBoundaries(speedPlotMin, speedPlotMax, BoundaryMode.FIXED);
	    mPlotSpeed.setDomainBoundaries(timePlotMin, timePlotMax, BoundaryMode.FIXED);
    }

    private Format plotValueFormatFactory(final String lastValueLabel, final double lastValue) {
        Format plotValueFormat = new Format() {
			private static final long serialVersionUID = 1L;

			@Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                // The cast assumes the plot passes a Number; any other object would throw
                // ClassCastException.
                Number num = (Number) object;

                // display as whole number (truncated),
                // and replace final value with given units
                if (num.intValue() == lastValue) {
                	buffer.append(lastValueLabel);
                }
                else {
                	buffer.append(num.intValue());
                }
                return buffer;
            }

            @Override
            public Object parseObject(String string, ParsePosition position) {
                // Parsing is not supported
                return null;
            }
        };
        return plotValueFormat;
    }

    private void addSeriesToPlots() {
		// Use either training program history or manual mode history for set point series
		switch(mTrainingActivity.getControlMode()) {
		case SPEED_MODE:
			if (!mTrainingActivity.isTrainingProgramMode()){
				mPlotSpeed.addSeries(mTrainingActivity.getManualSetPointHistory(), mFormatSetPointPlot);
			}
			else {
				mPlotSpeed.addSeries(mTrainingActivity.getTrainingProgram(), mFormatSetPointPlot);
			}
	        break;
		case PULSE_MODE:
			if (!mTrainingActivity.isTrainingProgramMode()){
				mPlotHeartRate.addSeries(mTrainingActivity.getManualSetPointHistory(), mFormatSetPointPlot);
			}
			else {
				mPlotHeartRate.addSeries(mTrainingActivity.getTrainingProgram(), mFormatSetPointPlot);
			}
	        break;
		default:
	    }
		
		// Measured series are added after the set-point series, which keeps their order the same
		// as in changeToManualControlMode.
		mPlotHeartRate.addSeries(mTrainingActivity.getHeartRateHistory(), mFormatHeartRatePlot);
	    mPlotSpeed.addSeries(mTrainingActivity.getSpeedHistory(), mFormatSpeedPlot);
			
	    // If histories have already been shifted, set boundaries correctly
	    if ((mTrainingActivity.getHeartRateHistory().getTotalShiftedTimeInMin() + 
	    		mTrainingActivity.getSpeedHistory().getTotalShiftedTimeInMin()) > 0) {
	    	mPlotHeartRate.setDomainBoundaries(
	    			mTrainingActivity.getHeartRateHistory().getTotalShiftedTimeInMin(), 
	    			mTrainingActivity.getHeartRateHistory().getMaxTimeStampInMin(), 
	    			BoundaryMode.FIXED);
        	mPlotHeartRate.setDomainValueFormat(
        			plotValueFormatFactory(getString(R.string.minutesUnit), 
        				mTrainingActivity.getHeartRateHistory().getMaxTimeStampInMin()));
        	mPlotSpeed.setDomainBoundaries(
			    	mTrainingActivity.getSpeedHistory().getTotalShiftedTimeInMin(), 
			    	mTrainingActivity.getSpeedHistory().getMaxTimeStampInMin(), 
			    	BoundaryMode.FIXED);
	    	mPlotSpeed.setDomainValueFormat(
	    			plotValueFormatFactory(getString(R.string.minutesUnit), 
	    				mTrainingActivity.getSpeedHistory().getMaxTimeStampInMin()));
	    }
   }    
    
	/**
	 * The measured series is removed and added again after the manual set-point series, so it
	 * stays last in the plot's series list. The old set-point series, if any, is not removed here.
	 */
	public void changeToManualControlMode() {
		switch(mTrainingActivity.getControlMode()) {
		case SPEED_MODE:
			mPlotSpeed.removeSeries(mTrainingActivity.getSpeedHistory());
			mPlotSpeed.addSeries(mTrainingActivity.getManualSetPointHistory(), mFormatSetPointPlot);
			mPlotSpeed.addSeries(mTrainingActivity.getSpeedHistory(), mFormatSpeedPlot);
	        break;
		case PULSE_MODE:
			mPlotHeartRate.removeSeries(mTrainingActivity.getHeartRateHistory());
			mPlotHeartRate.addSeries(mTrainingActivity.getManualSetPointHistory(), mFormatSetPointPlot);
			mPlotHeartRate.addSeries(mTrainingActivity.getHeartRateHistory(), mFormatHeartRatePlot);
	        break;
		default:
	    }
	}
    
	public void onSensorHistoryChanged(SensorHistorySeries history) {
		// Histories are matched by title against the activity's two histories. A history whose
		// title matches neither is ignored, and if both titles were equal only the heart-rate plot
		// would redraw.
		if (history.getTitle().equals(mTrainingActivity.getHeartRateHistory().getTitle())) {
			mPlotHeartRate.redraw();
		}
		else if (history.getTitle().equals(mTrainingActivity.getSpeedHistory().getTitle())) {
			mPlotSpeed.redraw();
		}
    }
    
	/**
	 * Called when a history slides its time window. The matching plot's fixed domain becomes the
	 * new range, and a new axis format labels its new maximum instead of the old timePlotMax.
	 */
	public void onSensorHistoryTimeLimitReached(SensorHistorySeries history) {
		if (history.getTitle().equals(mTrainingActivity.getHeartRateHistory().getTitle())) {
			// Example: after the history shifts by 10 minutes with a maximum time stamp of 40, the
			// x axis runs from 10 to 40, and the 40 tick shows the unit.
			mPlotHeartRate.setDomainBoundaries(history.getTotalShiftedTimeInMin(), history.getMaxTimeStampInMin(),
					BoundaryMode.FIXED);
			mPlotHeartRate.getGraphWidget().setDomainValueFormat(
					plotValueFormatFactory(getString(R.string.minutesUnit),
							                mTrainingActivity.getHeartRateHistory().getMaxTimeStampInMin()));
		} 
		else if (history.getTitle().equals(mTrainingActivity.getSpeedHistory().getTitle())) {
			mPlotSpeed.setDomainBoundaries(history.getTotalShiftedTimeInMin(), history.getMaxTimeStampInMin(),
					BoundaryMode.FIXED);
			mPlotSpeed.getGraphWidget().setDomainValueFormat(
					plotValueFormatFactory(getString(R.string.minutesUnit), 
							                mTrainingActivity.getSpeedHistory().getMaxTimeStampInMin()));
		}
	}
}
