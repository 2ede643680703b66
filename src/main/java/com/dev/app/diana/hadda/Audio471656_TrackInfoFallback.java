/*
 * Runs the no-info path for one item on Audio471656: dialog 3 is removed and the info fields are
 * refilled from the item alone, with every other field blank. Dialog 2 is then shown. The activity
 * and item are fixed when it is built.
 */
package com.dev.app.diana.hadda;

final class Audio471656_TrackInfoFallback implements Runnable {
	final Audio471656 activity;
	final AudioItem item;
	
	Audio471656_TrackInfoFallback(final Audio471656 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		
		// This shows the item's own title and description with empty artist, album and year, and
		// opens dialog 2 the same way as when info is found.
		this.activity.removeDialog(3);
		Audio471656.clearPendingTrackInfo(this.activity);
		Audio471656.showTrackInfoLayout(this.activity);
		
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum ="";
		this.activity.infoYear = "";
		// Blanked as well, so a value left by an earlier track is not shown.
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		
		Audio471656.resetTrackInfoScroll(this.activity);
		
		this.activity.showingTrackInfo = true;
		
		this.activity.showDialog(2);
	}
}
