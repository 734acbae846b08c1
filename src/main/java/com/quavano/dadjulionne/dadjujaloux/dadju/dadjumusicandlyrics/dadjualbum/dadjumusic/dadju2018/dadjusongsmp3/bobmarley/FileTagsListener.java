package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

final class FileTagsListener
	implements TrackTagsListener
{

	final Audio448564 outer;
	final AudioItem item;

	@Override
	public final void onTagsLoaded(SongTags tags)
	{
		// The progress dialog is removed before the track info dialog is shown.
		outer.removeDialog(Audio448564.DIALOG_PROGRESS);
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		if(tags != null)
		{
			outer.trackInfoArtist = tags.artist;
			outer.trackInfoAlbum = tags.album;
			outer.trackInfoYear = tags.year;
		} else
		{
			// Missing tags leave the fields empty rather than null.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoFields();
		// The flag is set before notifyTrackInfoChanged and the track info dialog, so both run
		// with it already true.
		outer.showingTrackInfo = true;
		outer.notifyTrackInfoChanged();
		outer.showDialog(Audio448564.DIALOG_TRACK_INFO);
	}

	FileTagsListener( Audio448564 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
}
