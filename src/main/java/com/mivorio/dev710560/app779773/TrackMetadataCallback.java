package com.mivorio.dev710560.app779773;

/**
 * Callback for MetadataTask
 */
final class TrackMetadataCallback implements MetadataTask.ResultListener {
	
    private final Audio297841 audio;
    private final AudioItem item;
	
	/**
	 * The constructor
	 * 
	 * @param audio the Audio297841 activity
	 * @param item the AudioItem for which we want info
	 */
	TrackMetadataCallback(Audio297841 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String dataStr, int status) {
		switch (status) {
		// Only statuses -3 and -1 keep the returned text in lastBadHtml; all others are ignored.
		case -3:
		case -1:
			audio.lastBadHtml = dataStr;
			break;
		default:
			break;
		}
	}
}
