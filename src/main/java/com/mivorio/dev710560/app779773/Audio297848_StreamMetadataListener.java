package com.mivorio.dev710560.app779773;

/**
 * Passes metadata for one item to Audio297848.showTrackInfo and records error-level log messages
 * on the same Audio297848 instance.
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
	public void onError(String msg, int code) {
		// Only codes -3 and -1 are kept as the last error message.
		switch (code) {
			case -3:
			case -1: {
				audio.lastBadHtml = msg;
				break;
			}

			default:
				break;
		}
	}
}
