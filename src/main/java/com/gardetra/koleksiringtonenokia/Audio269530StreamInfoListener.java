/*
 * Handles the result of a MetadataFetchTask for one stream item by writing back into its
 * Audio269530 screen. Loaded stream info is shown in that screen's track info dialog for the same
 * item. Only ERROR_NO_STATUS_PAGE and ERROR_UNUSABLE_PAGE leave a trace, in parent.lastBadHtml.
 */
package com.gardetra.koleksiringtonenokia;

/**
 * Listener for live-stream metadata. Success opens the info dialog, and the no-status-page and
 * unusable-page errors record the stream's url.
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
		public final void onMetadataError(String url, int status)
		{
				switch (status)
				{
				case MetadataFetchTask.ERROR_NO_STATUS_PAGE:
				case MetadataFetchTask.ERROR_UNUSABLE_PAGE:
				{
						// Remember the url whose page could not be used
						parent.lastBadHtml = url;
				}
				break;
				// Every other status leaves the screen untouched.
				default:
						break;
				}
		}
}
