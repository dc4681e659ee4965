package com.mivorio.dev710560.app779773;

// Inner class for handling metadata obtained from a stream
final class Audio297847_StreamMetadataListener implements MetadataTask.ResultListener {
	final Audio297847 audio;
	final AudioItem item;
	
	Audio297847_StreamMetadataListener(Audio297847 audio, AudioItem audioItem) {
		this.audio=audio;
		item = audioItem;
	}
	
	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		Audio297847.applyMetadata(audio, item, streamMetadata);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Only these error codes keep their url
		switch (code) {
			// Only codes -3 and -1 store their url in lastBadHtml. Any other code is
			// dropped and leaves the previous value as it was.
			case -3:
			case -1:
				audio.lastBadHtml = url;
				break;
			default:
				break;
		}
	}
}
