package com.mivorio.dev710560.app779773;

/**
 * Metadata callback bound to one AudioItem; results are passed on through showTrackInfo.
 */
final class Audio297858_StreamMetadataListener implements MetadataTask.ResultListener 
{
	Audio297858_StreamMetadataListener(Audio297858 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		Audio297858.showTrackInfo(this.owner, this.item, metadata);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only codes -3 and -1 store the url; all other codes are ignored.
		switch( code )
		{
			case -3:
			case -1:
				owner.lastBadHtml = url;
				break;
			default:
				break;
		}
	}

	final AudioItem item;
	final Audio297858 owner;
}
