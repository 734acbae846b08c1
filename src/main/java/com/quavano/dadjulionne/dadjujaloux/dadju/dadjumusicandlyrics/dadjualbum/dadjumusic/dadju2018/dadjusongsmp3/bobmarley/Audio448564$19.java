package com.quavano.dadjulionne.dadjujaloux.dadju.dadjumusicandlyrics.dadjualbum.dadjumusic.dadju2018.dadjusongsmp3.bobmarley;

import android.widget.Toast;

final class Audio448564$19
	implements Runnable
{

	final Audio448564 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Audio448564$19( Audio448564 audio448564)
	{
		outer = audio448564;
	}
}
