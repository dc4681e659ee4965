package com.mivorio.dev710560.app779773;

final class Audio297840_StreamMetadataListener implements MetadataTask.ResultListener
{
	final Audio297840 outer;
	final AudioItem item;
	
	Audio297840_StreamMetadataListener(Audio297840 activity, AudioItem item)
	{
		this.outer = activity;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata streammetadata)
	{
		this.outer.showTrackInfo(this.item, streammetadata);
	}
	
	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
		// Only error codes -1 and -3 keep the url in lastBadHtml. Other codes are dropped.
		case -1:
		case -3:
			this.outer.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
}
