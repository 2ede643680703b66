/*
 * Runnable for the no-info path of one item on Audio471660. It goes through the same static
 * helpers as Audio471660_TrackInfoLoadedCallback, in the same order, so dialog 2 is prepared
 * identically.
 */
package com.dev.app.diana.hadda;

final class Audio471660_TrackInfoFallback implements Runnable {
	final AudioItem	item;
	
	final Audio471660 activity;
	
	Audio471660_TrackInfoFallback(Audio471660 activity
	, AudioItem	item
	)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {

		// Same steps as the track-info callback, with every field blanked except title and
		// description.
		activity.removeDialog(3);
	
		// Sets pendingTask to null before any field is changed.
		Audio471660.clearPendingTrackInfo(activity);		
		
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;		
		
		// Sets trackInfoScrollY to 0.
		Audio471660.resetTrackInfoScroll(activity);
		
		activity.showingTrackInfo = true;
		
		// Must follow the field assignments, since fillTrackInfo reads them.
		Audio471660.fillTrackInfoDialog(activity);
		activity.showDialog(2);
		
	}
};
