package com.dalromex.vcall.features;

import android.content.Context;

import com.dalromex.vcall.VippieApplication;
import com.dalromex.vcall.features.balance.HttpBalance;
import com.dalromex.vcall.features.balance.IBalanceHandler;
import com.dalromex.vcall.features.balance.PortaBalance;
import com.dalromex.vcall.features.balance.ResellerHttpBalance;
import com.dalromex.vcall.features.balance.VPSBalance;
import com.dalromex.vcall.features.balance.VippieBalance;
import com.dalromex.vcall.features.checkrate.HttpCheckRate;
import com.dalromex.vcall.features.checkrate.ICheckRateHandler;
import com.dalromex.vcall.features.checkrate.ResellerHttpCheckRate;
import com.dalromex.vcall.features.checkrate.VPSCheckRate;
import com.dalromex.vcall.features.checkrate.VippieHttpCheckRate;
import com.dalromex.vcall.features.geolocation.GeolocationManager;
import com.dalromex.vcall.features.reporting.IReportSenderProvider;
import com.dalromex.vcall.features.reporting.StubReportSenderProvider;
import com.dalromex.vcall.payment.PaymentsProvider;
import com.dalromex.vcall.payment.amazon.AmazonPaymentsProvider;
import com.dalromex.vcall.payment.google.GooglePaymentsProvider;

import java.lang.ref.WeakReference;

/**
 * Builds the back end of each account feature on first use and hands out the same instance
 * afterwards, so every screen shares one balance, one rate checker and one location receiver.
 * The back ends are chosen by the constants below.
 */
public class FeaturesManager {

	private static final int BALANCE_VIPPIE = 1;
	private static final int BALANCE_HTTP = 2;
	private static final int BALANCE_RESELLER_HTTP = 3;
	private static final int BALANCE_PORTA = 4;
	private static final int BALANCE_VPS = 5;

	private static final int CHECK_RATE_VIPPIE_HTTP = 1;
	private static final int CHECK_RATE_HTTP = 2;
	private static final int CHECK_RATE_RESELLER_HTTP = 3;
	private static final int CHECK_RATE_VPS = 4;

	/**
	 * Same numbering as the billing platform of RechargeActivity: 1 = Google Play, 2 = Amazon.
	 */
	private static final int PAYMENTS_GOOGLE = 1;
	private static final int PAYMENTS_AMAZON = 2;

	private static final int BALANCE_BACKEND = BALANCE_VIPPIE;
	private static final int CHECK_RATE_BACKEND = CHECK_RATE_VIPPIE_HTTP;
	private static final int PAYMENTS_PLATFORM = PAYMENTS_GOOGLE;

	private static FeaturesManager sInstance;

	private IBalanceHandler mBalanceHandler;
	private ICheckRateHandler mCheckRateHandler;
	private GeolocationManager mGeolocationManager;
	private IReportSenderProvider mReportSenderProvider;

	/**
	 * A payments provider works for the context it was built with (Amazon's needs an Activity), so
	 * it is kept only while it is asked for with that same context.
	 */
	private PaymentsProvider mPaymentsProvider;
	private WeakReference<Context> mPaymentsContext;

	private FeaturesManager() {
	}

	public static synchronized FeaturesManager getInstance() {
		if (sInstance == null) {
			sInstance = new FeaturesManager();
		}
		return sInstance;
	}

	public synchronized IBalanceHandler getBalanceHandler() {
		if (mBalanceHandler == null) {
			switch (BALANCE_BACKEND) {
			case BALANCE_HTTP:
				mBalanceHandler = new HttpBalance();
				break;
			case BALANCE_RESELLER_HTTP:
				mBalanceHandler = new ResellerHttpBalance();
				break;
			case BALANCE_PORTA:
				mBalanceHandler = new PortaBalance();
				break;
			case BALANCE_VPS:
				mBalanceHandler = new VPSBalance(VippieApplication.getSipManager().getSiplinkManager());
				break;
			case BALANCE_VIPPIE:
			default:
				mBalanceHandler = new VippieBalance();
				break;
			}
		}
		return mBalanceHandler;
	}

	public synchronized ICheckRateHandler getCheckRateHandler() {
		if (mCheckRateHandler == null) {
			switch (CHECK_RATE_BACKEND) {
			case CHECK_RATE_HTTP:
				mCheckRateHandler = new HttpCheckRate();
				break;
			case CHECK_RATE_RESELLER_HTTP:
				mCheckRateHandler = new ResellerHttpCheckRate();
				break;
			case CHECK_RATE_VPS:
				mCheckRateHandler = new VPSCheckRate(VippieApplication.getSipManager().getSiplinkManager());
				break;
			case CHECK_RATE_VIPPIE_HTTP:
			default:
				mCheckRateHandler = new VippieHttpCheckRate();
				break;
			}
		}
		return mCheckRateHandler;
	}

	/**
	 * One manager for the whole application: it registers its receiver once, and release() may
	 * run only once per instance.
	 */
	public synchronized GeolocationManager getGeolocationManager() {
		if (mGeolocationManager == null) {
			mGeolocationManager = new GeolocationManager();
		}
		return mGeolocationManager;
	}

	/**
	 * The same context gets the same provider back; another context gets a new one.
	 */
	public synchronized PaymentsProvider getPaymentsProvider(Context context) {
		Context cached = mPaymentsContext != null ? mPaymentsContext.get() : null;
		if (mPaymentsProvider == null || cached != context) {
			switch (PAYMENTS_PLATFORM) {
			case PAYMENTS_AMAZON:
				mPaymentsProvider = new AmazonPaymentsProvider(context);
				break;
			case PAYMENTS_GOOGLE:
			default:
				mPaymentsProvider = new GooglePaymentsProvider(context);
				break;
			}
			mPaymentsContext = new WeakReference<Context>(context);
		}
		return mPaymentsProvider;
	}

	public synchronized IReportSenderProvider getReportSenderProvider() {
		if (mReportSenderProvider == null) {
			mReportSenderProvider = new StubReportSenderProvider();
		}
		return mReportSenderProvider;
	}
}
