/*
 * TrackInfoCallback bound to one Audio471656 and one item. Its single method turns a lookup result
 * into the activity's info fields and swaps dialog 3 for dialog 2. It follows the same steps as
 * Audio471656_TrackInfoFallback.
 */
package com.dev.app.diana.hadda;

final class Audio471656_TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio471656 activity;
	final AudioItem item;
	
	Audio471656_TrackInfoLoadedCallback(final Audio471656 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the fields are cleared before refilling. A null trackInfo leaves
		// artist, album and year empty; title and description always come from the item.
		this.activity.removeDialog(3);
		Audio471656.clearPendingTrackInfo(this.activity);
		activity.infoTitle = item.title;
		if (trackInfo != null) {
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
			} 
		else {
			activity.infoArtist = "";
			activity.infoAlbum ="";
			activity.infoYear = "";
			}
		// The shoutcast field is blanked whatever trackInfo holds, because this path never fills
		// it.
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;
		
		Audio471656.resetTrackInfoScroll(this.activity);
		
		// Set before dialog 2 is shown.
		this.activity.showingTrackInfo = true;
		// Here the layout is shown after every info field has been set.
		Audio471656.showTrackInfoLayout(this.activity);
		
		this.activity.showDialog(2);
	}
}
