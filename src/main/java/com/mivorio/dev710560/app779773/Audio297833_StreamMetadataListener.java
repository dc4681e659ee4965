package com.mivorio.dev710560.app779773;

/**
 * Passes the result of a track metadata load for an {@link AudioItem}
 * back to the host activity.
 */
final class Audio297833_StreamMetadataListener implements MetadataTask.ResultListener
{
	/** The host activity */
	private final Audio297833 owner;
	/** The item the metadata is loaded for */
	private final AudioItem item;
	
	/**
	 * Construct a new metadata listener for the specified item.
	 * 
	 * @param owner The host activity.
	 * @param item The item the metadata belongs to.
	 */
	Audio297833_StreamMetadataListener(Audio297833 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfoDialog(item, metadata);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
		// Only response codes -1 and -3 keep the returned html in lastBadHtml. Every other code is
		// ignored.
		switch (responseCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
}
