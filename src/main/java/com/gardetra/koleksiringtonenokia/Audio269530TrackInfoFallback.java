/*
 * Fills the screen's trackInfo fields from the item alone, the same way
 * Audio269530TrackDetailsListener does for null tags. Pending state is cleared, artist, album,
 * year and shoutcast are emptied, title and description come from the item, the scroll is reset to
 * the top and DIALOG_TRACK_INFO opens.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * Runs when an asset cannot be opened. It replaces the progress dialog with the info dialog
 * showing only the title and description.
 */
final class Audio269530TrackInfoFallback
		implements Runnable
{
		Audio269530TrackInfoFallback(Audio269530 parentArg, AudioItem itemArg) {
			super();
			parent = parentArg;
			item = itemArg;
		}

		final Audio269530 parent;

		final AudioItem item;

		@Override
		public final void run()
		{
				parent.removeDialog(Audio269530.DIALOG_GET_TRACK_INFO);
				parent.gettingTrackItem = null;
				parent.trackInfoTask = null;
				parent.trackInfoTitle = item.title;
				parent.trackInfoArtist = "";
				parent.trackInfoAlbum = "";
				parent.trackInfoYear = "";
				parent.trackInfoShoutcast = "";
				parent.trackInfoDescription = item.description;
				parent.trackInfoScrollY = 0;
				parent.showingTrackInfo = true;
				parent.showDialog(Audio269530.DIALOG_TRACK_INFO);
		}
}
