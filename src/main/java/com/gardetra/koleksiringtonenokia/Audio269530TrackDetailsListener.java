/*
 * Finishes the track-info request for a file track. It clears the screen's pending fields
 * gettingTrackItem and trackInfoTask, copies the item's title and description and the tag values
 * into the screen's trackInfo fields, and then shows DIALOG_TRACK_INFO.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * Listener for file tag details. It closes the progress dialog, fills the fields and opens the
 * info dialog. Null details leave artist, album and year empty.
 */
final class Audio269530TrackDetailsListener
		implements TrackDetailsListener
{
		Audio269530TrackDetailsListener(Audio269530 parentArg, AudioItem itemArg) {
			super();
			parent = parentArg;
			item = itemArg;
		}

		final Audio269530 parent;

		final AudioItem item;

		@Override
		public final void onTrackDetails(TrackDetails details)
		{
				parent.removeDialog(Audio269530.DIALOG_GET_TRACK_INFO);
				parent.gettingTrackItem = null;
				parent.trackInfoTitle = item.title;
				if (details != null)
				{
						parent.trackInfoArtist = details.artist;
						parent.trackInfoAlbum = details.album;
						parent.trackInfoYear = details.year;
				}
				else
				{
						parent.trackInfoArtist = "";
						parent.trackInfoAlbum = "";
						parent.trackInfoYear = "";
				}
				// File tracks have no stream status, so the shoutcast text is emptied. Each new
				// dialog starts scrolled to the top.
				parent.trackInfoShoutcast = "";
				parent.trackInfoDescription = item.description;
				parent.trackInfoScrollY = 0;
				parent.showingTrackInfo = true;
				parent.trackInfoTask = null;
				parent.showDialog(Audio269530.DIALOG_TRACK_INFO);
		}
}
