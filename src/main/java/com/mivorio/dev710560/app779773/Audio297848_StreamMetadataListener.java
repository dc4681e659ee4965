package com.mivorio.dev710560.app779773;

/**
 * Passes metadata for one item to Audio297848.showTrackInfo and records the url of a failed status
 * page on the same Audio297848 instance.
 */
final class Audio297848_StreamMetadataListener implements
		com.mivorio.dev710560.app779773.MetadataTask.ResultListener {
	final AudioItem item;
	final Audio297848 audio;

	public Audio297848_StreamMetadataListener(Audio297848 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public void onError(String url, int code) {
		// Only codes -3 and -1 keep the url as lastBadHtml.
		switch (code) {
			case -3:
			case -1: {
				audio.lastBadHtml = url;
				break;
			}

			default:
				break;
		}
	}
}
