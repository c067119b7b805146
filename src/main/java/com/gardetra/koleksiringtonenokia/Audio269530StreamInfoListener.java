package com.gardetra.koleksiringtonenokia;

/**
 * Listener for live-stream metadata. Success opens the info dialog, and statuses -3 and -1 record
 * the returned page.
 */
final class Audio269530StreamInfoListener
		implements MetadataFetchTask.MetadataListener
{
		Audio269530StreamInfoListener(Audio269530 parentArg, AudioItem itemArg) {
			super();
			parent = parentArg;
			item = itemArg;
		}

		final Audio269530 parent;

		final AudioItem item;

		@Override
		public final void onMetadataLoaded(StreamInfo streamInfo)
		{
				parent.showTrackInfoDialog(item, streamInfo);
		}

		@Override
		public final void onMetadataError(String html, int status)
		{
				switch (status)
				{
				case -3:
				case -1:
				{
						// Remember the page that could not be used
						parent.lastBadHtml = html;
				}
				break;
				default:
						break;
				}
		}
}
