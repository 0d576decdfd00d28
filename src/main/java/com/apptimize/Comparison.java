package com.apptimize;

/** What differs between two snapshots of the user: the user id, the device id, the attributes. */
public final class Comparison {

	private final boolean userChanged;
	private final boolean deviceChanged;
	private final boolean attributesChanged;

	private Comparison(boolean userChanged, boolean deviceChanged, boolean attributesChanged) {
		this.userChanged = userChanged;
		this.deviceChanged = deviceChanged;
		this.attributesChanged = attributesChanged;
	}

	/** Compares the snapshots; with no earlier one, everything counts as changed. */
	static Comparison of(UserInfo prev, UserInfo curr) {
		if (prev == null) {
			return new Comparison(true, true, true);
		}
		return new Comparison(!DeviceUtil.stringsEqual(prev.getUserId(), curr.getUserId()),
				!DeviceUtil.stringsEqual(prev.getDeviceId(), curr.getDeviceId()),
				!prev.getAttributes().equals(curr.getAttributes()));
	}

	public boolean isUserChanged() {
		return userChanged;
	}

	public boolean isDeviceChanged() {
		return deviceChanged;
	}

	public boolean isAttributesChanged() {
		return attributesChanged;
	}

	public boolean isChanged() {
		return userChanged || deviceChanged || attributesChanged;
	}
}
