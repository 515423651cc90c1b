package com.alvedor.roadrunner;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class TrainingScreenBaseTabFragment extends Fragment {

	/**
	 * Static, so it is shared by all tabs and reset to the host activity on each onCreate. It is
	 * cleared when that activity's tabs are destroyed, so it keeps no finished activity.
	 */
	protected static TrainingActivity mTrainingActivity = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mTrainingActivity = (TrainingActivity)getActivity();		
	}

	@Override
	public void onDestroy() {
	    if (mTrainingActivity == getActivity())
	        mTrainingActivity = null;
	    super.onDestroy();
	}

}
