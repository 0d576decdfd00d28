package com.apptimize;

class KeyedCheckChain extends EventFilterChain {

	private static final String failMessage;

	// The message is stored XOR-masked and unmasked at class load.
	static {
		final int[] mask = {1, 56, 26, 73, 103};
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] ^ mask[i % 5]);
		}
		failMessage = new String(chars).intern();
	}

	private final String key;

	private final String value;

	private Integer bucket = null;

	/**
	 * Construct a filter chain that checks a value
	 */
	public KeyedCheckChain(String key, String value, EventVisitor handler) {
		super(handler);
		this.key = key;
		this.value = value;
	}


	/**
	 * Looks up the value for the key and passes the event on only when one is found.
	 */
	@Override
	public boolean visit(ExperimentEvent t) {

		// save last result
		Integer previousBucket = bucket;
		try {
			bucket = t.lookup(key, value);
			if (bucket == null) {
				Logger.warn(Apptimize.TAG, failMessage);
				return false;
			}

			super.visit(t);
		} finally {
			bucket = previousBucket;
		}

		return true;
	}


	@Override
	public boolean visit(ActionEvent t) {
		return true;
	}


	@Override
	public boolean visit(ErrorEvent t) {
		return true;
	}

	static Integer getBucket(KeyedCheckChain chain) {
		return chain.bucket;
	}
}
