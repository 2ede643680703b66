package com.dev.app.diana.hadda;

final class Audio471656_TrackInfoFallback implements Runnable {
	final Audio471656 this$0;
	final AudioItem val$item;
	
	Audio471656_TrackInfoFallback(final Audio471656 outer, final AudioItem paramItem) {
		this.this$0 = outer;
		this.val$item = paramItem;
	}
	
	@Override
	public final void run() {
		
		// This shows the item's own title and description with empty artist, album and year, and
		// opens dialog 2 the same way as when info is found.
		this.this$0.removeDialog(3);
		Audio471656.clearTrackInfoFields(this.this$0);
		Audio471656.showTrackInfoLayout(this.this$0);
		
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum ="";
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$item.description;
		
		Audio471656.populateTrackInfoViews(this.this$0);
		
		this.this$0.showingTrackInfo = true;
		
		this.this$0.showDialog(2);
	}
}
