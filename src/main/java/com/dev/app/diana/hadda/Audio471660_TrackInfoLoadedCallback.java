package com.dev.app.diana.hadda;

final class Audio471660_TrackInfoLoadedCallback implements TrackInfoCallback {
	final AudioItem	item;
	
	final Audio471660 this$0;
	
	Audio471660_TrackInfoLoadedCallback(Audio471660 this$0
	, AudioItem	item
	)
	{
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo	trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		
		Audio471660.clearPendingTrackInfo(this$0);
		
		this$0.trackInfoTitle = item.title;
		
		// A null trackInfo blanks artist, album and year instead of leaving the values of the
		// previous track.
		if (trackInfo!=null){ 
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
						
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared, whatever trackInfo holds.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description; 
		
		Audio471660.resetTrackInfoScroll(this$0);
		
		this$0.showingTrackInfo = true;
		
		Audio471660.fillTrackInfoDialog(this$0);
		
		this$0.showDialog(2);
	}
};
