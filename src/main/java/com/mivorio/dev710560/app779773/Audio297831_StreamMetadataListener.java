/*
 * Sends a stream metadata result for one item to showTrackInfo. On error codes -3 or -1 it records
 * baseUrl in lastBadHtml.
 */
package com.mivorio.dev710560.app779773;

final class Audio297831_StreamMetadataListener implements MetadataTask.ResultListener {
	Audio297831_StreamMetadataListener(Audio297831 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onError(java.lang.String baseUrl, int error) {
		// Any other error code leaves the switch with no effect.
		switch(error) {
			case -3: 
			case -1: {
				audio.lastBadHtml = baseUrl;
				return;
			}
		}
	}

	@Override
	public final void onMetadata(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	final Audio297831 audio;
	final AudioItem item;
}
