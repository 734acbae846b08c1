/*
 * Shows track info for an item without tags: when run, it removes the progress dialog, resets and
 * notifies, fills title and description from the item, refreshes the fields and opens the track
 * info dialog.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

final class UntaggedTrackInfo
	implements Runnable
{

	final Audio448564 outer;
	final AudioItem item;

	@Override
	public final void run()
	{
		outer.removeDialog(Audio448564.DIALOG_PROGRESS);
		outer.resetTrackInfoState();
		// Unlike the tags listener, this notification runs before the fields are filled and before
		// showingTrackInfo becomes true.
		outer.notifyTrackInfoChanged();
		outer.trackInfoTitle = item.title;
		// Empty strings rather than null, the same values the tags listener uses when a file has
		// no tags.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoFields();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio448564.DIALOG_TRACK_INFO);
	}

	UntaggedTrackInfo( Audio448564 activity, AudioItem item)
	{
		outer = activity;
		this.item = item;
	}
}
