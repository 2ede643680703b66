/*
 * Shows dialog 2 for an Audio471653 item from the item alone, without a lookup result.
 */
package com.dev.app.diana.hadda;

final class Audio471653_TrackInfoFallback implements Runnable
{
	final Audio471653 outer;
	final AudioItem item;

	Audio471653_TrackInfoFallback(Audio471653 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// This is the same path as the info callback with no info: only the title and description
		// are kept, and every other field is blanked.
		outer.removeDialog(3);
		// The pending lookup is cleared and scroll reset to 0 here just as in the loaded callback,
		// so both paths leave the screen in the same state.
		outer.clearPendingTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.fillTrackInfoDialog();
		outer.showDialog(2);
	}
}
