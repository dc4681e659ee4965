package com.mivorio.dev710560.app779773;

final class Audio297842_StreamMetadataListener implements
		MetadataTask.ResultListener {
	final Audio297842 owner;
	final AudioItem item;

	Audio297842_StreamMetadataListener(Audio297842 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 record the url on the owner. Codes 0, 1 and any others are
		// ignored.
		switch (errorCode) {
			case 1:
			case 0:
			default:
				break;
			case -3:
			case -1:
				owner.lastBadHtml = url;
		}
	}
}
