package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class Audio306114$16 implements Callbacks.CallbackListener {

	final Audio306123 owner;
	final AudioItem item;

	Audio306114$16(Audio306123 owner, AudioItem val$item) {
		this.owner = owner;
		item = val$item;
	}

	@Override
	public final void onResult(ItemResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String finalURL, int finalErrorCode) {
		// Only codes -3 and -1 record the final URL in lastFailedHtml. Other codes leave it
		// unchanged.
		if (finalErrorCode == -3 || finalErrorCode == -1)
			owner.lastBadHtml = finalURL;
	}
}
