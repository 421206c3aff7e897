package com.calvavia.tufuli.nissa.gambus.sabyanapps;

final class Audio306114$16 implements Callbacks.CallbackListener {

	final Audio306123 owner;
	final AudioItem item;

	Audio306114$16(Audio306123 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String finalURL, int finalErrorCode) {
		// Only a page that could not be fetched or read records the final URL in lastBadHtml. Other
		// codes leave it unchanged.
		if (finalErrorCode == ShoutcastInfoTask.ERROR_BAD_PAGE || finalErrorCode == ShoutcastInfoTask.ERROR_NO_PAGE)
			owner.lastBadHtml = finalURL;
	}
}
