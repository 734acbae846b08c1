package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

final class Audio448564$16
	implements MetadataFetchTask.ResultListener
{
	
	final Audio448564 outer;
	final AudioItem val$item;
	
	@Override
	public final void onResult(TrackInfoResult trackinforesult)
	{
		outer.showTrackInfo(val$item, trackinforesult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only status codes -3 and -1 record the source. All other codes are ignored.
		if(i == -3 || i == -1)
		{
			outer.lastSource = s;
			return;
		} else
		{
			return;
		}
	}

	Audio448564$16( Audio448564 audio448564, AudioItem audioitem)
	{
		outer = audio448564;
		val$item = audioitem;
	}
}
