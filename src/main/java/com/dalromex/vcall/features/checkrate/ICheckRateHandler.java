/*
 * Defines the contract that every rate checker in this package follows. Listeners are registered,
 * check starts a lookup, and the result comes back either as a RateInfo through onCheckRate or as
 * a failure through onError.
 */
package com.dalromex.vcall.features.checkrate;

public interface ICheckRateHandler {

    public interface ICheckRateListener {
        void onCheckRate(RateInfo rateInfo);

        void onError();
    }

    void registerListener(ICheckRateListener listener);

    void unregisterListener(ICheckRateListener listener);

    /**
     * Requests the rate for the given number.
     * 
     * @param user
     * @param password
     * @param number
     */
    void check(String user, String password, String number);

    /**
     * All fields are final except the SIP number, which can be set after construction. Both
     * constructors are package-private, so only code in this package creates instances. Watch the
     * argument order: the five-argument form puts smsRate third, ahead of duration.
     */
    class RateInfo {

        public final String mDestination;
        public final String mRate;
        public final String mPrefix;
        public final String mDuration;
        public final String mSmsRate;

        private String mSipNumber;

        RateInfo(String destination, String rate, String duration, String prefix) {
            super();
            mDestination = destination;
            mRate = rate;
            mDuration = duration;
            mPrefix = prefix;
            // With no SMS rate given, the string "-1" is stored. The JSON-based checkers instead
            // pass "" when the reply carries no SMS rate.
            mSmsRate = "-1";
        }

        RateInfo(String destination, String rate, String smsRate, String duration, String prefix) {
            super();
            mDestination = destination;
            mRate = rate;
            mDuration = duration;
            mPrefix = prefix;
            mSmsRate = smsRate;
        }

        @Override
        public String toString() {
            // The SIP number is left out of this text.
            return "RateInfo [mDestination=" + mDestination + ", mRate=" + mRate + ", mSmsRate=" + mSmsRate + ", mDuration=" + mDuration
                + ", mPrefix=" + mPrefix + "]";
        }

        public String getSipNumber() {
            return mSipNumber;
        }

        public void setSipNumber(String mSipNumber) {
            this.mSipNumber = mSipNumber;
        }
    }
}
