/*
 * Passes the outcome of a stream metadata lookup for one track to an Audio297854 screen: metadata
 * goes to showTrackInfo, and error codes -1 or -3 store the task's string in lastBadHtml.
 */
package com.mivorio.dev710560.app779773;

final class Audio297854_StreamMetadataListener implements MetadataTask.ResultListener {
	final Audio297854 audio;
	final AudioItem track;

	Audio297854_StreamMetadataListener(Audio297854 audio, AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onMetadata(final StreamMetadata metadata) {
		Audio297854.showTrackInfo(audio, track, metadata);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
}
