package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class Audio306114$16 implements Callbacks.CallbackListener {

	final Audio306114 owner;
	final AudioItem item;

	Audio306114$16(Audio306114 owner, AudioItem val$item) {
		this.owner = owner;
		item = val$item;
	}

	@Override
	public final void onResult(ItemResult result) {
		Audio306114.access$3300(owner, item, result);
	}

	@Override
	public final void onFinished(String finalURL, int finalErrorCode) {
		// Only codes -3 and -1 record the final URL in lastFailedHtml. Other codes leave it
		// unchanged.
		if (finalErrorCode == -3 || finalErrorCode == -1)
			owner.lastFailedHtml = finalURL;
	}
}
