/*
 * Builds two of the app's adapter-driven views under Robolectric and counts the child views each
 * keeps. LinearListView makes one child per adapter item and rebuilds when the adapter reports a
 * change. ViewFlow keeps the shown page and up to two pages on each side, and tells its switch
 * listener the page it moves to.
 */
package com.dalromex.vcall.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

import com.dalromex.vcall.widget.viewflow.CircleFlowIndicator;
import com.dalromex.vcall.widget.viewflow.ViewFlow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListWidgetsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void linearListViewFollowsItsAdapter() {
		// The items are copied into an ArrayList because the list from Arrays.asList is fixed in
		// size, and adapter.add would throw on it.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1,
				new ArrayList<String>(Arrays.asList("a", "b")));
		LinearListView list = new LinearListView(mContext);
		list.setAdapter(adapter);
		assertEquals(2, list.getChildCount());

		adapter.add("c");
		assertEquals(3, list.getChildCount());
	}

	@Test
	public void viewFlowBuildsTheSideBufferAndReportsTheShownPage() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1,
				Arrays.asList("0", "1", "2", "3", "4", "5", "6"));
		ViewFlow flow = new ViewFlow(mContext);
		flow.setFlowIndicator(new CircleFlowIndicator(mContext));
		final List<Integer> switched = new ArrayList<Integer>();
		flow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
			@Override
			public void onSwitched(View view, int position) {
				switched.add(position);
			}
		});

		flow.setAdapter(adapter);
		assertEquals(3, flow.getChildCount()); // page 0 and two on its right
		// Selecting 4 of pages 0..6 keeps pages 4-2 through min(6, 4+2). The listener was set
		// before setAdapter, yet it hears only this move and not the first page.
		flow.setSelection(4);
		assertEquals(4, flow.getmCurrentAdapterIndex());
		assertEquals(5, flow.getChildCount()); // pages 2..6
		assertEquals(Arrays.asList(4), switched);
	}
}
