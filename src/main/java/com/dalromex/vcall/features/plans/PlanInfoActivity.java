/*
 * Shows one plan's name and price from the launching intent, fills its list with names from a
 * single-plan request, and lets the user buy the plan after a confirm dialog. onCreate reads the
 * extras and binds the views, then setListeners builds the row click handler and both response
 * listeners before the single-plan task starts. A successful buy marks the plan active in the text
 * and asks the balance handler to refresh.
 */
package com.dalromex.vcall.features.plans;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.VippieListActivity;
import com.dalromex.vcall.features.balance.IBalanceHandler;
import com.dalromex.vcall.features.plans.methods.BuyPlanAsyncTask;
import com.dalromex.vcall.features.plans.methods.GetSinglePlanAsyncTask;
import com.dalromex.vcall.features.plans.methods.IPlansResponse;
import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanInfoActivity extends VippieListActivity
{
	public static final String INTENT_EXTRA_PLAN_ID_KEY = "key_id";
	public static final String INTENT_EXTRA_PLAN_NAME_KEY = "key_name";
	public static final String INTENT_EXTRA_PLAN_PRICE_KEY = "key_price";
	public static final String INTENT_EXTRA_PLAN_ACTIVE_KEY = "key_active";
	private RelativeLayout buyClickReceiver;
	private TextView planTitleBar;
	private TextView priceValue;
	private TextView buyCommand;
	private boolean active;
	private String planName;
	private double price;
	private int id;
	private IPlansResponse singlePlanInfoListener;
	private Context mContext;
	private IPlansResponse buyPlanListener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plan_info_activity);
		// getExtras returns null when the intent carries no extras, so the activity must be
		// started with them, as PlansActivity does; a missing key falls back to 0, null or false.
		Bundle bundle = getIntent().getExtras();
		id = bundle.getInt(INTENT_EXTRA_PLAN_ID_KEY);
		planName = bundle.getString(INTENT_EXTRA_PLAN_NAME_KEY);
		price = bundle.getDouble(INTENT_EXTRA_PLAN_PRICE_KEY);
		active = bundle.getBoolean(INTENT_EXTRA_PLAN_ACTIVE_KEY);
		buyClickReceiver = (RelativeLayout) findViewById(R.id.plan_info_row_buy_click_receiver);
		planTitleBar = (TextView) findViewById(R.id.plan_info_name);
		priceValue = (TextView) findViewById(R.id.plan_info_row_value);
		buyCommand = (TextView) findViewById(R.id.plan_info_buynow_text);
		// Kept so the anonymous listeners can build dialogs and adapters on this activity.
		mContext = this;
		if (active)
		{
			buyCommand.setText(R.string.plan_info_plan_active);
		}
		if (active)
		{
			buyClickReceiver.setClickable(false);
		}
		// The cast drops the fraction, so a price of 9.99 shows as "9$".
		priceValue.setText((int) price + "$");
		planTitleBar.setText(planName);
		setListeners();
		// setting a click listener makes the view clickable again
		if (active)
		{
			buyClickReceiver.setClickable(false);
		}

		// Must run after setListeners, which assigns singlePlanInfoListener; started earlier, the
		// task would get null.
		GetSinglePlanAsyncTask getSingle = new GetSinglePlanAsyncTask(singlePlanInfoListener, id);
		getSingle.execute();
	}

	private void setListeners()
	{
		buyClickReceiver.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
				dialogBuilder.setMessage("Please confirm");

				dialogBuilder.setPositiveButton("Confirm", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Runs only after the user confirms; Cancel just closes the dialog.
						BuyPlanAsyncTask buyPlan = new BuyPlanAsyncTask(buyPlanListener, id, mContext);
						buyPlan.execute();
					}
				});
				dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				dialogBuilder.show();
			}
		});

		// Expects an object whose "tp" array holds entries with an "n" name, e.g.
		// {"tp":[{"n":"A"},{"n":"B"}]} lists A and B.
		singlePlanInfoListener = new IPlansResponse()
		{

			@Override
			public void onResponseReceived(String response)
			{
				Log.d("xxxA Single =" + response);
				try
				{
					List<String> tariffPlans = new ArrayList<String>();
					JSONObject json = new JSONObject(response);
					JSONArray jarray = json.getJSONArray("tp");
					String name;
					for (int i = 0; i < jarray.length(); i++)
					{
						// Reuses json for each entry, since the outer object is no longer needed
						// once the array is taken.
						json = jarray.getJSONObject(i);
						name = json.getString("n");
						tariffPlans.add(name);
					}
					PlanInfoAdapter adapter = new PlanInfoAdapter(mContext, tariffPlans);
					setListAdapter(adapter);
				}
				catch (JSONException e)
				{

					// A parse failure only prints the trace, so no adapter is set and the list
					// stays empty.
					e.printStackTrace();
				}

			}

			@Override
			public void onResponseError(String response)
			{

			}

		};

		buyPlanListener = new IPlansResponse()
		{

			@Override
			public void onResponseReceived(String response)
			{
				try
				{
					JSONObject json = new JSONObject(response);
					int idplan = json.getInt("id");
					// Success is shown only when the returned id equals this plan's id; any other
					// id gives no feedback.
					if (id == idplan)
					{
						displayInfoAlertWithMessage("Transaction has been accomplished");
						buyCommand.setText(R.string.plan_info_plan_active);
						// Asks the balance handler to refresh so the deducted cost is picked up.
						VippieApplication.getFeaturesManager().getBalanceHandler().check(IBalanceHandler.OnAction.REFRESH, "");
					}

				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}

			}

			@Override
			public void onResponseError(String response)
			{
				// The error text must be a numeric code; parseInt throws NumberFormatException on
				// anything else.
				int errorCode = Integer.parseInt(response);
				switch (errorCode)
				{

				case 999:
					displayToastWithMessage(getString(R.string.plan_info_cannot_connect_with_server));
					break;

				// Code 442 maps to the not-enough-money alert, 999 above to the connection toast;
				// other codes are ignored.
				case 442:
					displayInfoAlertWithMessage(getString(R.string.plan_info_not_enough_money));
					break;

				default:
					break;
				}

			}

		};

	}

	private void displayToastWithMessage(String msg)
	{
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

	}

	/**
	 * Shows a message with a single OK button that only closes the dialog.
	 */
	private void displayInfoAlertWithMessage(String msg)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setMessage(msg);

		dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		dialogBuilder.show();

	}

}
