/*
 * Screen for viewing, buying and removing phone numbers. It shows the user's numbers when any
 * exist, and otherwise a buy form of three spinners (country, period, area) filled from a
 * DidOfferProvider. Provider result callbacks are posted to mHandler so that adapters, toasts and
 * dialogs are touched on the thread that created the activity. Choosing a country requests its
 * areas and narrows the period list, and choosing a period enables the order button, which
 * confirms offer and area in a dialog before calling buyNumber. Successful buys and removals
 * reload the number list, which then decides which section is visible.
 */
package com.dalromex.vcall.features.did;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.balance.IBalanceHandler;
import com.dalromex.vcall.util.CountryUtils;
import com.dalromex.vcall.util.ProgressDialogHelper;
import com.dalromex.vcall.widget.LinearListView;

import java.util.ArrayList;
import java.util.TreeMap;

public class DidActivity extends Activity {
	private Spinner mCountrySpinner;
	private Spinner mPeriodSpinner;
	private Spinner mAreaSpinner;
	private LinearListView mNumbersList;
	private DidNumbersAdapter mNumbersListAdapter;
	private LinearLayout mNumbersSection;
	private LinearLayout mBuyNewSection;
	private Button mBuyNew;
	
	

	private Button mOrderBtn;
	private ImageButton mEdit;
	private CountryAdapter mCountryAdapter;
	private PeriodAdapter mPeriodAdapter;
	private AreaAdapter mAreaAdapter;
	private Context mContext;
	/**
	 * Created on the thread running onCreate, so Runnables posted to it run on the UI thread.
	 */
	private Handler mHandler = new Handler();

	private DidOfferProvider mProvider;
	private LinearLayout mBuySection;

	private boolean mHasNumbers = false;
	private IBalanceHandler mBalanceHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before setupLayout finds views by id, and setupLayout must run
		// before initLayout and setState touch those views.
		setContentView(R.layout.did_activity);

		mContext = this;

		mProgressDialogHelper = new ProgressDialogHelper(this);

		setupLayout();
		// After this the numbers and buy form sections are hidden and only the buy-new button
		// section shows; the false branch requests no offers.
		initLayout();

		createDidOfferProvider();

		// The order button stays disabled until a period is picked.
		setState(STATE_NOT_READY);

		setupSpinersActions();
		setupBtnListeners();
		
		mBalanceHandler = VippieApplication.getFeaturesManager()
				.getBalanceHandler();

		super.onCreate(savedInstanceState);
	}

	private void initLayout() {
		setBuySectionVisible(false);
		setNumbersSectionVisible(false);
	}

	/**
	 * Only NOT_READY and READY change anything; any other value, such as STATE_ORDERING, leaves
	 * the button as it is.
	 */
	private void setState(int state) {
		mState = state;
		handleState();
	}

	private void handleState() {
		switch (mState) {
		case STATE_NOT_READY:
			mOrderBtn.setEnabled(false);
			break;
		case STATE_READY:
			mOrderBtn.setEnabled(true);
			break;
		default:
			break;
		}
	}

	private void createDidOfferProvider() {
		IDidOfferProvider listener = new IDidOfferProvider() {

			@Override
			public void onNumbersList(final ArrayList<DidNumber> numbers) {
				// Builds a fresh adapter for each result; its delete callback posts back to the
				// handler before showing the confirmation dialog, and setupSectionsVisibility then
				// picks which section to show.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
                        IDidAdapterCallback callback = new IDidAdapterCallback() {
                            @Override
                            public void onNumberToDelete(final DidNumber didNumber) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showRemoveDialog(didNumber);
                                    }
                                });
                            }
                        };
						mNumbersListAdapter = new DidNumbersAdapter(
								mContext, numbers, callback);
						mNumbersList.setAdapter(mNumbersListAdapter);
						setupSectionsVisibility();
					}
				});
			}

			@Override
			public void onBuyResponse(final DidNumber number) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast tost = Toast.makeText(mContext,
								getString(R.string.did_buy_succes) + " "
										+ number.number, Toast.LENGTH_SHORT);
						tost.show();
						// Reloading numbers after a buy lets onNumbersList swap the buy form for
						// the numbers section.
						mProvider.getNumbers();
					}
				});
			}

			@Override
			public void onBuyErrorNoFounds() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast tost = Toast.makeText(mContext,
								getString(R.string.did_insufficient_funds),
								Toast.LENGTH_SHORT);
						tost.show();

					}
				});

			}

			@Override
			public void onBuyErrorUnknown() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast tost = Toast.makeText(mContext,
								getString(R.string.did_unknown_error),
								Toast.LENGTH_SHORT);
						tost.show();
					}
				});
			}

			@Override
			public void onCountryList(final TreeMap<String, CountryOffer[]> countryList) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						initCountryAdapter(countryList);
						initPeriodAdapter(countryList);
					}
				});
			}

			@Override
			public void onAreaList(final ArrayList<AreaOffer> areaList) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						initAreaAdapter(areaList);
					}
				});
			}

			@Override
			public void onRequestStart() {
				// Unlike the other callbacks, these two are not posted to mHandler, so they run on
				// whatever thread the provider calls from.
				showProgressDialog();
			}

			@Override
			public void onRequestEnd() {
				dismissProgressDialogWithDelay();
			}

			@Override
			public void onRemoveResponse(String removeCode) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast tost = Toast.makeText(mContext,
								getString(R.string.did_number_removed),
								Toast.LENGTH_SHORT);
						tost.show();
						mProvider.getNumbers();
					}
				});
			}

			@Override
			public void onCommunicationError() {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast tost = Toast.makeText(mContext,
								getString(R.string.did_communication_error),
								Toast.LENGTH_SHORT);
						tost.show();

					}
				});

			}
		};
		mProvider = new DidOfferProvider(mContext, listener);
	}

	/**
	 * Needs mNumbersListAdapter to be set, so it is only called from onNumbersList. An empty list
	 * shows the buy form, which also requests offers, and hides the edit button; any number shows
	 * the list instead.
	 */
	protected void setupSectionsVisibility() {
		boolean hasNumbers = !mNumbersListAdapter.isEmpty();
		setNumbersSectionVisible(hasNumbers);
		setBuySectionVisible(!hasNumbers);
		setEditBtnVisible(hasNumbers);
	}

	private void setEditBtnVisible(boolean hasNumbers) {
		if (hasNumbers) {
			mEdit.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			mEdit.setVisibility(View.INVISIBLE);	
		}
		
	}

	private void setNumbersSectionVisible(boolean visibility) {
		if (visibility) {
			mNumbersSection.setVisibility(View.VISIBLE);
		} else {
			mNumbersSection.setVisibility(View.GONE);
		}
	}

	/**
	 * Showing the buy form also asks the provider for offers; hiding it reveals the buy-new button
	 * section instead.
	 */
	private void setBuySectionVisible(boolean visibility) {
		if (visibility) {
			mBuySection.setVisibility(View.VISIBLE);
			mBuyNewSection.setVisibility(View.GONE);
			obtainOffers();
		} else {
			mBuySection.setVisibility(View.GONE);
			mBuyNewSection.setVisibility(View.VISIBLE);
		}
	}

	private void initCountryAdapter(TreeMap<String, CountryOffer[]> countryList) {
		mCountryAdapter = new CountryAdapter(mContext, countryList);
		mCountrySpinner.setAdapter(mCountryAdapter);
	}

	private void initPeriodAdapter(TreeMap<String, CountryOffer[]> countryList) {
		mPeriodAdapter = new PeriodAdapter(mContext, countryList);
		mPeriodSpinner.setAdapter(mPeriodAdapter);
	}

	private void initAreaAdapter(ArrayList<AreaOffer> areaList) {
		mAreaAdapter = new AreaAdapter(mContext, areaList);
		mAreaSpinner.setAdapter(mAreaAdapter);
	}

	private void setupLayout() {
		mBuySection = (LinearLayout) findViewById(R.id.buy_section);
		mCountrySpinner = (Spinner) findViewById(R.id.country_spinner);
		mPeriodSpinner = (Spinner) findViewById(R.id.period_spinner);
		mAreaSpinner = (Spinner) findViewById(R.id.area_spinner);
		mOrderBtn = (Button) findViewById(R.id.order);
		mEdit = (ImageButton) findViewById(R.id.number_edit);
		mNumbersList = (LinearListView) findViewById(R.id.numbers_list);
		mNumbersSection = (LinearLayout) findViewById(R.id.numbers_section);
		mBuyNewSection = (LinearLayout) findViewById(R.id.buy_new_section);
		mBuyNew = (Button) findViewById(R.id.buy_show);
	}

	/**
	 * showProgressDialog and dismissProgressDialogWithDelay wrap this helper's normal calls, while
	 * onStop uses its forced dismiss.
	 */
	private ProgressDialogHelper mProgressDialogHelper;

	private static final int STATE_NOT_READY = 1;
	private static final int STATE_READY = 2;
	private static final int STATE_ORDERING = 3;

	private int mState;
	
	private void showProgressDialog() {
		mProgressDialogHelper.showProgressDialog();
	}

	private void dismissProgressDialogWithDelay() {
		mProgressDialogHelper.dismissProgressDialog();
	}

	private void dismissProgressDialog() {
		mProgressDialogHelper.forceDismissProgressDialog();
	}

	private void setupSpinersActions() {
		mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each country change disables ordering first; ordering becomes possible again
				// only once a period is selected.
				setState(STATE_NOT_READY);
				String countryCode = (String) mCountryAdapter.getItem(position);
				// A key missing from the map leaves the other spinners as they were.
				CountryOffer[] array = mCountryAdapter.getOffers().get(countryCode);
				if (array != null) {
					// Clears the area spinner, requests areas for the country's first offer,
					// narrows the period adapter to that ISO and sets it again so the spinner
					// redraws starting at the first period; array[0] assumes a non-empty array.
					mAreaSpinner.setAdapter(null);
					getAreasForPosition(array[0]);
					mPeriodAdapter.setIso(array[0].countryIso);
					mPeriodSpinner.setAdapter(mPeriodAdapter);
					mPeriodSpinner.setSelection(0);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		mAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				AreaOffer areaOffer = (AreaOffer) mAreaAdapter
						.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		mPeriodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				CountryOffer period = (CountryOffer) mPeriodAdapter.getItem(position);
				// Any period selection makes the form orderable, even before the area list
				// arrives; showOrderDialog then returns without doing anything if no area is
				// selected.
				setState(STATE_READY);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	private void setupBtnListeners() {
		mOrderBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showOrderDialog();
			}
		});
		mEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mNumbersListAdapter != null) {
					// Toggles edit mode; before the first number list arrives the adapter is null
					// and the tap does nothing.
					mNumbersListAdapter.setEditMode(!mNumbersListAdapter.isInEditMode());
				}
			}
		});
		
		mBuyNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setBuySectionVisible(true);
				obtainOffers();
				
			}
		});
	}

	private void obtainOffers() {
		if (mProvider != null)
			mProvider.getOffers();		
	}

	private void showOrderDialog() {
		// Assumes the period spinner has a selected item; without a selected area nothing is
		// ordered.
		final CountryOffer offer = (CountryOffer) mPeriodSpinner
				.getSelectedItem();
		final AreaOffer aOffer = (AreaOffer) mAreaSpinner.getSelectedItem();
		if (aOffer == null) {
			return;
		}
		CountryUtils countryUtils = new CountryUtils(mContext);
		// Message arguments in order: app name, country name, area name, number of periods, and
		// the per-period cost prefixed with a dollar sign, e.g. "$4.5" for 4.5.
		final String countryName = countryUtils.getCountryName(offer.countryIso);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
				.setMessage(
						String.format(getString(R.string.did_order_msg), getString(R.string.app_name), 
								countryName, aOffer.areaName, offer.periodNumber, "$"+ offer.periodCost))
				.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								// The result of the purchase comes back through onBuyResponse or
								// one of the buy error callbacks.
								mProvider.buyNumber(offer, aOffer);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showRemoveDialog(final DidNumber didNumber) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.app_name)
				.setMessage(
						String.format(getString(R.string.did_remove_msg), getString(R.string.app_name), 
								didNumber.number))
				.setPositiveButton(R.string.did_remove,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int id) {
								// Remove and Keep both call removeNumber and differ only in the
								// boolean passed; Cancel makes no request.
								mProvider.removeNumber(didNumber.number, true);
								dialog.dismiss();
							}
						})
				.setNeutralButton(R.string.did_keep,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int id) {
								mProvider.removeNumber(didNumber.number, false);
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.button_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	protected void onResume() {
		// Reloads numbers each time the screen comes to the front, which is also how the first
		// list is fetched.
		mProvider.getNumbers();
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Forced dismiss so no progress dialog outlives the visible activity.
		dismissProgressDialog();
		super.onStop();
	}

	/**
	 * A null offer requests nothing; otherwise the answer arrives in onAreaList.
	 */
	private void getAreasForPosition(CountryOffer offer) {
		if (offer != null) {
			mProvider.getAreas(offer);
		}
	}
}
