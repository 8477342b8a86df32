package com.jalvatra.sip;

/*
 * Interface for sip codecs manager.
 * Provides actions for managing codecs.
 */
public interface ISipCodecsManager {
	
	/**
	 * Class representing a sip codec.
	 */
	public static class Codec {
		/**
		 * Reported by getPriority() for any disabled codec, whatever priority is stored.
		 */
		public static final int PRIORITY_DISABLED = 0;
		
		/**
		 * Values for mType; isVideo() tests only TYPE_VIDEO, so any other value counts as
		 * non-video.
		 */
		public static final int TYPE_AUDIO = 0;
		public static final int TYPE_VIDEO = 1;
		
		private final String mName;
		private int mPriority;
		private boolean mEnable;
		private final int mType;

		/**
		 * Constructs codec instance with given name, priority and type.
		 *
		 * @param name name
		 * @param priority priority
		 * @param type type
		 * @param enable enabled
		 */
		public Codec(String name, int priority, int type, boolean enable) {
			super();
			mName = name;
			mType = type;
			mPriority = priority;
			mEnable = enable;
		}

		public String getName() {
			return mName;
		}

		/**
		 * A disabled codec reports 0 while mPriority keeps its value, so enabling it again
		 * restores the old priority.
		 */
		public int getPriority() {
			return mEnable ? mPriority : PRIORITY_DISABLED;
		}

		/**
		 * Protected, so only subclasses and classes in this package can change the priority.
		 */
		protected void setPriority(int priority) {
			mPriority = priority;
		}

		public int getType() {
			return mType;
		}
		
		public boolean isVideo() {
			return mType == TYPE_VIDEO;
		}
		
		public void setEnable(boolean enable) {
			mEnable = enable;
		}

		public boolean isEnable() {
			return mEnable;
		}
	}

	/**
	 * Initializes available codecs.
	 */
	void initCodecs();

	/**
	 * Updates codec priority.
	 * 
	 * @param codec codec to update
	 */
	void setUpdateCodec(Codec codec);

	/**
	 * Returns array of available codecs.
	 * 
	 * @return array of available codecs
	 */
	Codec[] getCodecs();
}
