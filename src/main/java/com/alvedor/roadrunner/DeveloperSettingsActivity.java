/*
 * Lists Rufus parameters for editing and sends the edited ones back. onCreate registers a Handler
 * for dynamic reconfiguration updates; each message becomes a ParameterItem added to the static
 * list that the adapter shows. It then sets a dummy key, and replies come back as handler
 * messages. Apply sends the modified items and Refresh rebinds the adapter.
 */
package com.alvedor.roadrunner;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.alvedor.roadrunner.util.ParameterItem;
import com.alvedor.roadrunner.util.ParameterListAdapter;
import com.alvedor.roadrunner.util.ParametersList;
import com.alvedor.rufus.api.IRufus;
import com.alvedor.rufus.api.RufusRegistry;

public class DeveloperSettingsActivity extends Activity implements View.OnClickListener
{
	private static final String TAG = "SettingsActivity";
	private ListView list;
	private IRufus mRufusHandler;
	private Handler mConfigurationCallbackHandler;
	/**
	 * Static and replaced in every onCreate, so it always belongs to the most recently created
	 * activity.
	 */
	private static ParametersList mParametersList;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parameters_menu);

		mParametersList = new ParametersList();
		mRufusHandler = RufusRegistry.getInstance().getRufusHandle();
		list = (ListView) findViewById(R.id.listViewParameters);

		View vParametersListHeader = getLayoutInflater().inflate(R.layout.parameters_menu_header, null, false);

		Button applyButton = (Button) vParametersListHeader.findViewById(R.id.buttonApply);
		Button refreshButton = (Button) vParametersListHeader.findViewById(R.id.buttonRefresh);
		refreshButton.setOnClickListener(this);
		applyButton.setOnClickListener(this);

		list.addHeaderView(vParametersListHeader);
		final ListAdapter adapter = new ParameterListAdapter(DeveloperSettingsActivity.this, mParametersList);
		list.setAdapter(adapter);

		// Each message adds one item; ParametersList.add keeps keys unique. An unknown type still
		// produces an item whose type is null.
		mConfigurationCallbackHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				Bundle b = msg.getData();
				Log.d(TAG, "Recieved new dynamic reconfigure update: ");
				// Key, value and type arrive as strings; the limit entries are optional and
				// applied only when present.
				String key = b.getString("rufusParameterKey");
				String value = b.getString("rufusParameterValue");
				String strType = b.getString("rufusParameterType");
				Log.d(TAG, "\t\t[ " + key + ", " + value + ", " + strType + " ]");

				ParameterItem.ParameterType type = ParameterItem.getTypeFromString(strType);
				if (type == null)
				{
					Log.e(TAG, "Received parameter type is invalid!! Setting to null..");
				}
				ParameterItem item = new ParameterItem(type, key, value);
				if (b.get("rufusParameterLowerLimit") != null)
				{
					String lowerLimit = b.getString("rufusParameterLowerLimit");
					Log.d(TAG, "\t\t\twith lower limit = " + lowerLimit);

					item.setLowerLimit(lowerLimit);
				}
				if (b.get("rufusParameterUpperLimit") != null)
				{
					String upperLimit = b.getString("rufusParameterUpperLimit");
					Log.d(TAG, "\t\t\twith upper limit = " + upperLimit);

					item.setUpperLimit(upperLimit);
				}
				mParametersList.add(item);
			}
		};

		// Registered before the request below, so replies reach this handler.
		mRufusHandler.setDynamicReconfiguration(mConfigurationCallbackHandler);

		// Request all Rufus parameters
		mRufusHandler.setParameter("dummy.nonexisting.key", "0");
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.buttonApply)
		{
			// Sends only items edited since the last Apply and clears their flags, so pressing
			// Apply again resends nothing.
			for (int i = 0; i < mParametersList.size(); i++)
			{
				if (mParametersList.get(i).wasModified())
				{
					mRufusHandler.setParameter(mParametersList.get(i).getKey(), mParametersList.get(i).getValue());
					mParametersList.get(i).setModified(false);
				}
			}
			Log.e(TAG, "Sending new settings");
		}
		else if (v.getId() == R.id.buttonRefresh)
		{
			// A new adapter over the same list makes the view re-read every item, including those
			// the handler added after the first bind.
			final ListAdapter adapter = new ParameterListAdapter(DeveloperSettingsActivity.this, mParametersList);
			list.setAdapter(adapter);
		}
	}
}
