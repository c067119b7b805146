/*
 * A Runnable the Audio269530 screen can run to end a track-info request without a result: it
 * removes the progress dialog and shows the unable_to_get_track_info message as a long toast.
 */
package com.gardetra.koleksiringtonenokia;

import android.widget.Toast;

/**
 * Runs when no item was waiting: closes the progress dialog and shows a toast.
 */
final class Audio269530TrackInfoFailure
		implements Runnable
{
		Audio269530TrackInfoFailure(Audio269530 parentArg) {
			super();
			parent = parentArg;
		}

		final Audio269530 parent;
		@Override
		public final void run()
		{
				parent.removeDialog(Audio269530.DIALOG_GET_TRACK_INFO);
				Toast.makeText(parent,
					R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
}
