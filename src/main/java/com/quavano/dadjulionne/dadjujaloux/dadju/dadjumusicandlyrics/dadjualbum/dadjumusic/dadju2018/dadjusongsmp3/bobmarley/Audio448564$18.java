package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

final class Audio448564$18
	implements Runnable
{

	final Audio448564 outer;
	final AudioItem val$item;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		// Unlike the tags listener, this notification runs before the fields are filled and before
		// showingTrackInfo becomes true.
		outer.notifyTrackInfoChanged();
		outer.trackInfoTitle = val$item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = val$item.description;
		outer.updateTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Audio448564$18( Audio448564 audio448564, AudioItem audioitem)
	{
		outer = audio448564;
		val$item = audioitem;
	}
}
