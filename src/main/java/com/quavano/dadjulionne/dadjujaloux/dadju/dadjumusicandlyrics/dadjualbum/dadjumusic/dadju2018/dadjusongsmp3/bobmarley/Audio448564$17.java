package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

final class Audio448564$17
	implements TrackTagsListener
{

	final Audio448564 outer;
	final AudioItem val$item;

	@Override
	public final void onTagsLoaded(SongTags songtags)
	{
		// Dialog 3 is removed before the info dialog 2 is shown.
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.trackInfoTitle = val$item.title;
		if(songtags != null)
		{
			outer.trackInfoArtist = songtags.artist;
			outer.trackInfoAlbum = songtags.album;
			outer.trackInfoYear = songtags.year;
		} else
		{
			// Missing tags leave the fields empty rather than null.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.updateTrackInfoFields();
		// The flag is set before notifyTrackInfoChanged and showDialog(2), so both run with it
		// already true.
		outer.showingTrackInfo = true;
		outer.notifyTrackInfoChanged();
		outer.showDialog(2);
	}

	Audio448564$17( Audio448564 audio448564, AudioItem audioitem)
	{
		outer = audio448564;
		val$item = audioitem;
	}
}
