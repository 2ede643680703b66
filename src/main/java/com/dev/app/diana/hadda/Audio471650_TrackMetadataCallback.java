/*
 * Links an ArtworkTask status lookup to an Audio471650 screen and one item.
 */
package com.dev.app.diana.hadda;

/**
 * Forwards metadata for this item; on error only codes -3 and -1 keep the returned HTML in
 * lastBadHtml.
 */
final class Audio471650_TrackMetadataCallback
	implements ArtworkTask.Callback
{
	final Audio471650 activity;
	final AudioItem item;

	Audio471650_TrackMetadataCallback(Audio471650 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// After an error this still runs, with TrackMetadata.empty().
		Audio471650.showTrackInfo(activity, item, metadata);
	}

	@Override
	public final void onError(String html, int responseCode)
	{

		// Both codes ArtworkTask sends are kept: with -1 the text is the stream URL, with -3 the
		// page.
		if (responseCode == -3 || responseCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
