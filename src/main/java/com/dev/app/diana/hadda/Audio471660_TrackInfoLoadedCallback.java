/*
 * TrackInfoCallback bound to one Audio471660 and one item. onTrackInfo copies a lookup result into
 * the trackInfo fields through the activity's static helpers and swaps dialog 3 for dialog 2.
 * Title and description always come from the item.
 */
package com.dev.app.diana.hadda;

final class Audio471660_TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem	item;
	
	final Audio471660 activity;
	
	Audio471660_TrackInfoLoadedCallback(Audio471660 activity
	, AudioItem	item
	)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo	trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		
		// Sets pendingTask to null, so the finished lookup is no longer referenced.
		Audio471660.clearPendingTrackInfo(activity);
		
		activity.trackInfoTitle = item.title;
		
		// A null trackInfo blanks artist, album and year instead of leaving the values of the
		// previous track.
		if (trackInfo!=null){ 
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
						
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always cleared, whatever trackInfo holds.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description; 
		
		// trackInfoScrollY goes back to 0 for the new text.
		Audio471660.resetTrackInfoScroll(activity);
		
		activity.showingTrackInfo = true;
		
		// Must follow the field assignments above, since dialog 2 is filled from them.
		Audio471660.fillTrackInfoDialog(activity);
		
		activity.showDialog(2);
	}
};
