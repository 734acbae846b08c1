/*
 * Ends a track info request that came to nothing: when run, it removes the activity's progress
 * dialog and shows the unable-to-get-track-info text as a long toast.
 */
package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.widget.Toast;

final class TrackInfoErrorToast
	implements Runnable
{

	final Audio448564 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(Audio448564.DIALOG_PROGRESS);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	TrackInfoErrorToast( Audio448564 activity)
	{
		outer = activity;
	}
}
