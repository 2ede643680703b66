package com.dev.app.diana.hadda;

final class Audio471656_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio471656 this$0;
	final AudioItem val$item;
	
	Audio471656_TrackInfoLoadedCallback(final Audio471656 outer, final AudioItem paramItem) {
		this.this$0 = outer;
		this.val$item = paramItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the fields are cleared before refilling. A null trackInfo leaves
		// artist, album and year empty; title and description always come from the item.
		this.this$0.removeDialog(3);
		Audio471656.clearTrackInfoFields(this.this$0);
		this$0.infoTitle = val$item.title;
		if (trackInfo != null) {
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoYear = trackInfo.year;
			} 
		else {
			this$0.infoArtist = "";
			this$0.infoAlbum ="";
			this$0.infoYear = "";
			}
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		
		Audio471656.populateTrackInfoViews(this.this$0);
		
		// Set before dialog 2 is shown.
		this.this$0.showingTrackInfo = true;
		Audio471656.showTrackInfoLayout(this.this$0);
		
		this.this$0.showDialog(2);
	}
}
