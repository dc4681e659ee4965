/*
 * Connects a metadata fetch for one item to its Audio297857 owner. A successful result goes to
 * Audio297857.showTrackInfo together with the item. An error of type -1 or -3 stores the failing
 * URL in the owner's lastBadHtml.
 */
package com.mivorio.dev710560.app779773;

final class Audio297857_StreamMetadataListener implements MetadataTask.ResultListener {
	final Audio297857 owner;
	final AudioItem item;

	Audio297857_StreamMetadataListener(Audio297857 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	/**
	 * @see com.mivorio.dev710560.app779773.MetadataTask.ResultListener#onMetadata(StreamMetadata)
	 */
	@Override
	public void onMetadata(StreamMetadata result) {
		Audio297857.showTrackInfo(owner, item, result);
	}

	/**
	 * @see com.mivorio.dev710560.app779773.MetadataTask.ResultListener#onError(String,
	 *      int)
	 */
	@Override
	public void onError(String metadataUrl, int errorType) {
		// remember the URL for these error codes
		switch (errorType) {
			// Any other error type falls through and leaves lastBadHtml unchanged.
			case -3:
			case -1:
				owner.lastBadHtml = metadataUrl;
				break;
		}
	}
}
