/*
 * Relays a metadata task's result for one AudioItem to the Audio297846 instance. Metadata goes to
 * onStreamMetadata together with the item, and an error message is kept only for codes -3 and -1.
 */
package com.mivorio.dev710560.app779773;

final class AudioItemMetadataListener implements MetadataTask.ResultListener {
	
	final Audio297846 audio;
	final AudioItem item;
	
	AudioItemMetadataListener(Audio297846 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.onStreamMetadata(item, metadata);
	}

	@Override
	public final void onError(String message, int progress) {
		switch (progress) {
		// error codes keep the message
		case -3:
		case -1:
			audio.metadataError = message;
			break;
		// Any other progress value leaves metadataError as it was.
		default:
			break;
		}
	}
}
