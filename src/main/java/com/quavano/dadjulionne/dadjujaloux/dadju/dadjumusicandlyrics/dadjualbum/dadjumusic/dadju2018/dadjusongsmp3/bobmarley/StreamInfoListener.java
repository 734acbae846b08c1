package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

final class StreamInfoListener
	implements MetadataFetchTask.ResultListener
{
	
	final Audio448564 outer;
	final AudioItem item;
	
	@Override
	public final void onResult(TrackInfoResult result)
	{
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onStatus(String source, int code)
	{
		// Only the redirected and connected codes record the source. All other codes are ignored.
		if(code == MetadataFetchTask.STATUS_REDIRECTED || code == MetadataFetchTask.STATUS_CONNECTED)
		{
			outer.lastSource = source;
		}
	}

	StreamInfoListener( Audio448564 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
}
