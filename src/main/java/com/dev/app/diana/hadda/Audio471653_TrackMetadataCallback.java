/*
 * Connects an ArtworkTask status lookup to an Audio471653 screen for one item, passing the result
 * to updateMetadata.
 */
package com.dev.app.diana.hadda;

final class Audio471653_TrackMetadataCallback implements ArtworkTask.Callback
{
	final Audio471653 outer;
	final AudioItem item;

	Audio471653_TrackMetadataCallback(Audio471653 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		outer.updateMetadata(item, metadata);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only these two error codes record the URL in lastHtml. All other codes are ignored.
		if(errorCode == -3 || errorCode == -1)
			outer.lastHtml = url;
	}
}
