package com.dev.app.diana.hadda;

final class Audio471660_TrackInfoFallback implements Runnable {
	final AudioItem	item;
	
	final Audio471660 this$0;
	
	Audio471660_TrackInfoFallback(Audio471660 this$0
	, AudioItem	item
	)
	{
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void run() {

		// Same steps as the track-info callback, with every field blanked except title and
		// description.
		this$0.removeDialog(3);
	
		Audio471660.clearPendingTrackInfo(this$0);		
		
		
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;		
		
		Audio471660.resetTrackInfoScroll(this$0);
		
		this$0.showingTrackInfo = true;
		
		Audio471660.fillTrackInfoDialog(this$0);
		this$0.showDialog(2);
		
	}
};
