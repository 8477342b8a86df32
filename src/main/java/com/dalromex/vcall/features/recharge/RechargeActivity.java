/*
 * Screen showing the account balance, a list of purchasable recharge amounts and a lookup of rates
 * by country. onCreate builds the widgets, then checks SIP registration and billing support, and
 * creates the rates provider only when both pass. Once the payment observer hears billing is
 * supported, it loads the amounts over SOAP into a list whose rows start purchases. Rate and
 * balance results arrive on other threads and are posted through one main-thread Handler before
 * they touch views. Each failure dialog is non-cancelable, and its OK button closes the screen.
 */
package com.dalromex.vcall.features.recharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalromex.vcall.R;
import com.dalromex.vcall.VippieActivity;
import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.FeaturesManager;
import com.dalromex.vcall.features.balance.IBalanceHandler;
import com.dalromex.vcall.features.rates.IRatesProvider;
import com.dalromex.vcall.features.rates.RateEntries;
import com.dalromex.vcall.features.rates.RatesListAdapter;
import com.dalromex.vcall.features.rates.RatesProvider;
import com.dalromex.vcall.http.SoapAction;
import com.dalromex.vcall.http.SoapActionResponse;
import com.dalromex.vcall.http.SoapRequestAsyncTask;
import com.dalromex.vcall.payment.ConstantsUtils;
import com.dalromex.vcall.payment.PaymentsObserver;
import com.dalromex.vcall.payment.PaymentsProvider;
import com.dalromex.vcall.widget.LinearListView;
import com.jalvatra.util.Log;

import java.text.DecimalFormat;
import java.util.Arrays;

public class RechargeActivity extends VippieActivity {
	
	/**
	 * Dialog ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	private static final int DIALOG_SIP_NOT_REGISTERED = 3;
	
	/**
	 * Drops trailing zeros and keeps at most two decimals: 10.0 prints "10", 4.5 prints "4.5",
	 * 2.999 rounds to "3".
	 */
	private static final DecimalFormat VALUE_WITH_CURR = new DecimalFormat("##.##");
	private static final DecimalFormat VALUE_TOP_BALANCE = new DecimalFormat("0.00");
    
	/**
	 * One instance serves the whole lifetime, so onStop can unregister it and onStart can register
	 * it again.
	 */
	private RechargePaymentsObserver mRechargePaymentsObserver = new RechargePaymentsObserver();

	private LinearListView mRechargeList; 
	private PaymentsProvider mPaymentProvider;

	/**
	 * Store name put into the cannot-connect dialog's title and message.
	 */
	private String mAccountType;

	private TextView mBalanceText;
	private IBalanceHandler mBalanceHandler;
	private LinearLayout mPlans;
	private LinearLayout mNumbers;
	private TextView mOffers;
	
	//rates mechanics on click widgets
	private TextView mCallRatesLabel;
	private TextView mSmsRatesLabel;
	private Spinner mCountriesSpinner;
	private LinearListView mCallRates;
	private LinearListView mSmsRates;
	
	private CountryAdapter mCountriesAdapter;
	private RatesListAdapter mCallRatesAdapter;
	private RatesListAdapter mSmsRatesAdapter;
	
	private RatesProvider mRatesProvider;
	
	private ScrollView mScrollView;
	
	/**
	 * Spinner position last selected; getChosenCountryPrefix reads it, so it must be set before
	 * that call.
	 */
	private int mCurrentPosition = 0;
	private String mCurrentCC = "";
	/**
	 * Stays true until the spinner's first selection callback, which is then skipped so no rate
	 * request starts without a user choice.
	 */
	private boolean firstStart = true;
	
	/**
	 * Created on the main thread with the activity, so runnables posted here run on the main
	 * thread.
	 */
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recharge_list);
		
		initLayoutWidgets();
		initRatesWidets();
		setupRatesLabels();
		
		// On this branch mPaymentProvider stays null, which is why every lifecycle method checks
		// it for null.
		if(!VippieApplication.getSipManager().isRegistered()){
			showDialog(DIALOG_SIP_NOT_REGISTERED);
		} else {
			mPaymentProvider = FeaturesManager.getInstance().getPaymentsProvider(this);

			mPaymentProvider.registerObserver(mRechargePaymentsObserver);

			mPaymentProvider.setAction(PaymentsProvider.PaymentAction.RECHARGE);

			// Rates are set up only when billing is supported; otherwise the cannot-connect dialog
			// ends the screen.
			if(!mPaymentProvider.isPaymentsSupported()){
				showDialog(DIALOG_CANNOT_CONNECT_ID);
			} else {
				setupRatesProvider();
			}
		} 	
	}
	
	private void setupRatesProvider(){
		// onRates arrives on the provider's worker thread, so it reposts to mHandler before any
		// adapter or view is touched.
		IRatesProvider providerIterface = new IRatesProvider(){
			@Override
			public void onRates(final RateEntries entries) {
				mHandler.post(new Runnable(){
					@Override
					public void run() {
						handleRates(entries);
					}
				});
			}
		};
		
		mRatesProvider = new RatesProvider(this);
		mRatesProvider.setRatesProvider(providerIterface);
	}

	private void initLayoutWidgets() {
		
		mScrollView = (ScrollView) findViewById(R.id.recharge_scrollview);
		
		mRechargeList = (LinearListView) findViewById(R.id.recharge_list);

		// billing platform: 1 = Google Play, 2 = Amazon
		switch(1){
		case 1:
			mAccountType = "Google Play";
			break;
		case 2:
			mAccountType = "Amazon";
			break;
		}
		
		//set balance
		mBalanceText = (TextView) findViewById(R.id.recharge_balance);
		// The listener is registered before the current balance is read, so an update that arrives
		// after the read still reaches the label.
		mBalanceHandler = VippieApplication.getFeaturesManager().getBalanceHandler();
		if (mBalanceHandler != null) {
			mBalanceHandler.registerListener(mBalanceListener);
		}
		
		String balance = null;
		if (mBalanceHandler != null) {
			balance = mBalanceHandler.getCurrentBalance();
		}
		
		// With no balance yet, the label keeps its layout text until the listener delivers one.
		if (balance != null) {
			parseBalanceAndSet(balance);
		}

		//setup offers panel
		mPlans = (LinearLayout) findViewById(R.id.row_plans);
		mNumbers = (LinearLayout) findViewById(R.id.row_numbers);
		mOffers = (TextView) findViewById(R.id.offers);
		
		// All three offer rows are hidden.
		setupNumbersRow();
		setupPlansRow();
		setupOffersLabel();
	}

	private void setupOffersLabel() {
		mOffers.setVisibility(View.GONE);
	}

	private void setupPlansRow() {
		mPlans.setVisibility(View.GONE);
	}


	private void setupNumbersRow() {
		mNumbers.setVisibility(View.GONE);
	}

    //init widgets for rates here
    private void initRatesWidets(){
    	
    	//find views here
    	mCallRatesLabel = (TextView) findViewById(R.id.rates_call_rates);
    	mSmsRatesLabel = (TextView) findViewById(R.id.rates_sms_rates);
    	mCountriesSpinner = (Spinner) findViewById(R.id.rates_country_spiner);
    	mCallRates = (LinearListView) findViewById(R.id.rates_cr);
    	mSmsRates = (LinearListView) findViewById(R.id.rates_sr);
    	
     	//set adapter for spinner
    	mCountriesAdapter = new CountryAdapter(this);
    	// The adapter supplies both the rows and the item text from which the dialing prefix is
    	// cut.
    	mCountriesSpinner.setAdapter(mCountriesAdapter);
    	mCountriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		
    		@Override
    		public void onItemSelected(AdapterView<?> arg0, View arg1,
    				int position, long arg3) {
    			
    			// The position is stored first because getChosenCountryPrefix reads it.
    			mCurrentPosition = position;
    			mCurrentCC = getChosenCountryPrefix();
    			if(!firstStart){
    				getRates(mCurrentCC);
    			} else {
    				firstStart = false;
    			}
    		}

    		@Override
    		public void onNothingSelected(AdapterView<?> arg0) {
    			// With nothing selected, the fields return to their starting values.
    			mCurrentPosition = 0;
    			mCurrentCC = "";
    		}
    	});

    	// Both rate adapters start empty and are filled only by handleRates.
    	mCallRatesAdapter = new RatesListAdapter(this);
    	mCallRates.setAdapter(mCallRatesAdapter);
    	
    	mSmsRatesAdapter = new RatesListAdapter(this);
    	mSmsRates.setAdapter(mSmsRatesAdapter);
    }

    /**
     * Uses mRatesProvider, which setupRatesProvider creates only when SIP is registered and
     * billing is supported.
     */
    private void getRates(String currentCC) {
    	mRatesProvider.provideCountryRates(currentCC);
	}

	/**
	 * Runs on the main thread; it swaps in both lists, updates the header visibility, then posts
	 * the scroll as a later message so it runs after this update returns.
	 */
	private void handleRates(RateEntries entries) {
		
		mCallRatesAdapter.setEntries(entries.getCallRatesList());
		mCallRatesAdapter.notifyDataSetChanged();
		
		mSmsRatesAdapter.setEntries(entries.getSmsRatesList());
		mSmsRatesAdapter.notifyDataSetChanged();

		setupRatesLabels();
		
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				scrollForRates();
			}
		});
	}

	/**
	 * Scrolls down by the display height minus 100 px, so an 800 px display gives scrollBy(0,
	 * 700); ScrollView limits the scroll to its content.
	 */
	private void scrollForRates() {
		int currentHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
		int goal = currentHeight-100;
		mScrollView.scrollBy(0, goal);
	}

	//handle visibility of call & sms labels
    private void setupRatesLabels(){
    	
    	// Each header is shown only when its list has rows, so a reply with call rates only shows
    	// the call header and hides the SMS one.
    	if(mCallRatesAdapter.isEmpty()){
    		mCallRatesLabel.setVisibility(View.GONE);
    	} else {
    		mCallRatesLabel.setVisibility(View.VISIBLE);
    	}
		
    	if(mSmsRatesAdapter.isEmpty()){
    		mSmsRatesLabel.setVisibility(View.GONE);
    	} else {
    		mSmsRatesLabel.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Cuts the text between "(+" and the next ")": in "Country (+48)" "(+" sits at 8, so begin is
     * 10, ")" is at 12, and the result is "48". Text lacking "(+" gives unrelated indexes, and
     * substring may throw.
     */
    private String getChosenCountryPrefix() {
    	
    	String temp = mCountriesAdapter.getItem(mCurrentPosition).toString();
    	
    	int begin = temp.indexOf("(+") + 2;
    	int end = temp.indexOf(")", begin);
    	
    	return temp.substring(begin, end);
	}

	/**
	 * Buys the product behind the tapped row; a false result from requestPurchase opens the
	 * billing-not-supported dialog. A null adapter or a null item does nothing.
	 */
	private void requestPurchaseOnItemClick(int position) {
    	ChargeAmountsAdapter listAdapter = (ChargeAmountsAdapter) mRechargeList.getAdapter();
    	if (listAdapter != null) {
    		RechargeAmount item = listAdapter.getItem(position);
    		if (item != null) {
    			if (!mPaymentProvider.requestPurchase(item.getProductId())) {
    				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
    			}
    		}
    	}
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		if (mPaymentProvider != null) {
			mPaymentProvider.registerObserver(mRechargePaymentsObserver);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (mPaymentProvider != null) {
			mPaymentProvider.unregisterObserver();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (mBalanceHandler != null) {
			mBalanceHandler.unregisterListener(mBalanceListener);
			mBalanceHandler = null;
		}
		
		if (mPaymentProvider != null) {
			mPaymentProvider.close();
		}
	}
	
	/**
	 * Reacts to billing events from the payment provider.
	 */
	private class RechargePaymentsObserver implements PaymentsObserver {

		@Override
		public void onPaymentSupported(boolean supported) {
			// Support confirmed: load the recharge amounts with a progress dialog.
			if(supported){
				GetRechargeAmountListSoapRequest request = 
						new GetRechargeAmountListSoapRequest(RechargeActivity.this, true);
				request.execute();
			} else {
				showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}

		@Override
		public void onPurchaseResponse(ConstantsUtils.PurchaseState responseState) {
			// The purchase result is only logged.
			Log.d(String.format("RechargeActivity: Purchase finished with state: %s", responseState.name()));
		}
	};
	
	/**
	 * The single action object both describes the SOAP request and parses its reply.
	 */
	private class GetRechargeAmountListSoapRequest extends SoapRequestAsyncTask {
		private SoapAction action = new SoapAction.ChargeAmountsSoapAction();
		
		public GetRechargeAmountListSoapRequest(Context context, boolean showProgressDialog) {
			super(context, showProgressDialog);
		}

		@Override
		public void onResponseResult(SoapActionResponse response) {
			// Only an OK status fills the list; a failure is logged, and the list keeps whatever
			// it showed before.
			if(response.getStatus() == SoapActionResponse.RESPONSE_CODE_OK){
				// The cast depends on this action parsing the reply into RechargeAmount objects.
				RechargeAmount[] result = (RechargeAmount[]) action.parseResponse(response.getResponse());
				Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: OK : %s", Arrays.toString(result)));
				// A new adapter is set for each successful reply, so the whole list is replaced.
				RechargeActivity.this.mRechargeList.setAdapter(new ChargeAmountsAdapter(RechargeActivity.this, R.layout.recharge_list_row, result));
			} else {
				Log.d(String.format("GetRechargeAmountListSoapRequest: Response status: FAILED"));
			}
		}

		@Override
		public SoapAction getRequest() {
			return action;
		}
	};
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			d = createDialog(getString(R.string.billing_cannot_connect_title, mAccountType),
					getString(R.string.billing_cannot_connect_message, mAccountType));
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			d = createDialog(getString(R.string.billing_not_supported_title), 
					getString(R.string.billing_not_supported_message));
			break;
		case DIALOG_SIP_NOT_REGISTERED:
			d = createDialog(getString(R.string.billing_not_supported_title), 
					getString(R.string.regstate_default_error));	
		}
		
		return d;
	}

	private Dialog createDialog(String title, String message){
		// Every dialog built here is non-cancelable and finishes the activity on OK, so showing
		// any of them ends the screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if(title != null) {
			builder.setTitle(title);
		}
		
		builder.setIcon(android.R.drawable.stat_sys_warning).setMessage(message).setCancelable(false).setPositiveButton(android.R.string.ok, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						RechargeActivity.this.finish();
					}
		});
		
		AlertDialog alert = builder.create();
        
		return alert;
	}
	
	class ChargeAmountsAdapter extends ArrayAdapter<RechargeAmount> {
		/**
		 * Kept so getView can index the amounts directly by position.
		 */
		private final RechargeAmount[] mAmountsArray;
        
		/**
		 * Number of value background images that rows cycle through.
		 */
		private static final int VALUE_BG_IMAGES_AMOUNT = 5;
    	
		public ChargeAmountsAdapter(Context context, int textViewResourceId, RechargeAmount[] array) {
    		super(context, textViewResourceId, array);
    		this.mAmountsArray = array;
    	}
    	
    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		// Reuses a recycled row when one is passed in and inflates a new one only otherwise.
    		View row = convertView;
    		if(row == null) {
    			LayoutInflater inflater = LayoutInflater.from(getContext());
    			row = inflater.inflate(R.layout.recharge_list_row, null);
    		}
    		
    		// With a null array the row is returned without text or a click listener.
    		if (mAmountsArray != null) {
    			RechargeAmount entity = mAmountsArray[position];
    			if (entity != null) {
    				TextView mDesc = (TextView) row.findViewById(R.id.recharge_row_desc);
    				TextView mValue = (TextView) row.findViewById(R.id.recharge_row_value);
    				ImageView view = (ImageView) row.findViewById(R.id.row_value_bg);
    				
    				// An amount takes precedence over a description: amount 10.0 shows "$10", a
    				// null amount with a description shows it and a blank value, and neither
    				// leaves both texts blank.
    				if (entity.getAmount() != null) {
    					mDesc.setText(getText(R.string.recharge_entry_text));
    					mValue.setText("$" + VALUE_WITH_CURR.format(entity.getAmount()));
    				} else if (entity.getDescription() != null) {
    					mDesc.setText(entity.getDescription());
    					mValue.setText("");
    				} else {
    					mDesc.setText("");
    					mValue.setText("");
    				}
    			}
    		
    			// The listener captures this row's position, so a tap buys the item at that index.
    			row.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					requestPurchaseOnItemClick(position);
    				}
    			});
    		}
    		
    		return row;
    	}
    	
    	/**
    	 * Chooses the image by position modulo 5, so position 7 maps to 2 and buy2; the default
    	 * case is reached only for negative positions, where Java's % gives a negative result.
    	 */
    	public Drawable getValueBgForPosition(int position) {
    		Drawable backgroundDrawable;
    		switch(position % VALUE_BG_IMAGES_AMOUNT) {
    		case 0: backgroundDrawable = getResources().getDrawable(R.drawable.buy); break;
    		case 1: backgroundDrawable = getResources().getDrawable(R.drawable.buy1); break;
    		case 2: backgroundDrawable = getResources().getDrawable(R.drawable.buy2); break;
    		case 3: backgroundDrawable = getResources().getDrawable(R.drawable.buy3); break;
    		case 4: backgroundDrawable = getResources().getDrawable(R.drawable.buy4); break;
    		default: backgroundDrawable = getResources().getDrawable(R.drawable.buy);
    		}
    		
    		return backgroundDrawable;
    	}
    }
    
    /**
     * Shows the balance string unchanged.
     */
    private void parseBalanceAndSet(String balance) {
    	mBalanceText.setText(balance);
    }

    /**
     * Balance callbacks are posted to mHandler so the label is updated on the main thread; errors
     * are ignored and the last balance stays shown.
     */
    private IBalanceHandler.IBalanceListener mBalanceListener = new IBalanceHandler.IBalanceListener() {
		@Override
		public void onBalance(final String balance) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					parseBalanceAndSet(balance);
				}
			});
		}

		@Override
		public void onError() {
		}
	};
}
