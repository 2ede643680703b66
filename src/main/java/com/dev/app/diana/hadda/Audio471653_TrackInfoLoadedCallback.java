/*
 * Turns one Audio471653 track-info lookup result into dialog 2: the item gives title and
 * description, the TrackInfo gives artist, album and year, and the shoutcast field is always
 * blank.
 */
package com.dev.app.diana.hadda;

final class Audio471653_TrackInfoLoadedCallback implements TrackInfoCallback
{
	final Audio471653 outer;
	final AudioItem item;

	Audio471653_TrackInfoLoadedCallback(Audio471653 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before dialog 2 is shown. The fields are set first, so fillTrackInfoDialog
		// and the dialog read this track's values.
		outer.removeDialog(3);
		// Runs before the null check, so the pending task is cleared whatever the result.
		outer.clearPendingTrackInfo();
		outer.trackInfoTitle = item.title;

		if(info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		else
		{
			// Blanking the fields keeps the previous track's details from showing when no info
			// came back.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.fillTrackInfoDialog();
		outer.showDialog(2);
	}
}
