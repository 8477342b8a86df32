/*
 * Lists plans fetched from the server each time the activity resumes and opens PlanInfoActivity
 * for a tapped row. onResume calls getPlans, whose callback parses a JSON array into Plan objects,
 * installs a new PlansAdapter and registers this activity as the row click listener. onItemClick
 * then passes the plan's id, name, startup cost and active flag as extras.
 */
package com.dalromex.vcall.features.plans;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieListActivity;
import com.dalromex.vcall.features.plans.methods.GetPlansAsyncTask;
import com.dalromex.vcall.features.plans.methods.IPlansResponse;
import com.jalvatra.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlansActivity extends VippieListActivity implements AdapterView.OnItemClickListener
{
	private Context mContext;
	private AdapterView.OnItemClickListener onItemListener;
	private PlansAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i("PlansActivity onCreate");
		setContentView(R.layout.plansactivity);
		mContext = this;
		// Lets the anonymous response callback register this activity as the click listener.
		onItemListener = this;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The list is rebuilt from a fresh request on every resume, not only on first creation.
		getPlans();
	}

	private void getPlans()
	{
		GetPlansAsyncTask plansGetter = new GetPlansAsyncTask(new IPlansResponse()
		{
			@Override
			public void onResponseReceived(String response)
			{
				try
				{
					ArrayList<Plan> entries = new ArrayList<Plan>();
					// Each element needs all of n, ds, id, pn, pc, sc, a, av and ex; one missing
					// or mistyped key throws, and the whole list is dropped.
					JSONArray jarray = new JSONArray(response);

					for (int i = 0; i < jarray.length(); i++)
					{
						Plan plan = new Plan();
						JSONObject json = jarray.getJSONObject(i);
						plan.setName(json.getString("n"));
						plan.setDescription(json.getString("ds"));
						plan.setId(json.getInt("id"));
						plan.setPeriodNumber(json.getInt("pn"));
						plan.setPeriodCost(json.getDouble("pc"));
						plan.setStartupCost(json.getDouble("sc"));
						plan.setActive(json.getBoolean("a"));
						plan.setAvailable(json.getBoolean("av"));
						plan.setExpiredDate(json.getString("ex"));
						entries.add(plan);

					}
					adapter = new PlansAdapter(entries, mContext);
					setListAdapter(adapter);
					// Registered only once an adapter exists, so rows become clickable after the
					// first response.
					getListView().setOnItemClickListener(onItemListener);
				}
				catch (JSONException e)
				{
					Log.w("Error while parsing response Plan JSON", e);
				}
			}

			@Override
			public void onResponseError(String response)
			{
			}
		}, getContext());

		plansGetter.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Plan plan = (Plan) getListAdapter().getItem(position);
		Intent intent = new Intent(this, PlanInfoActivity.class);
		intent.putExtra(PlanInfoActivity.INTENT_EXTRA_PLAN_ID_KEY, plan.getId());
		intent.putExtra(PlanInfoActivity.INTENT_EXTRA_PLAN_NAME_KEY, plan.getName());
		// The startup cost, not the period cost, is what PlanInfoActivity shows as the price.
		intent.putExtra(PlanInfoActivity.INTENT_EXTRA_PLAN_PRICE_KEY, plan.getStartupCost());
		intent.putExtra(PlanInfoActivity.INTENT_EXTRA_PLAN_ACTIVE_KEY, plan.isActive());
		startActivity(intent);
	}
}
