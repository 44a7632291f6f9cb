package cmo.BirthofTheProphet123;

final class Audioplayer_1603436131_0fdb96cc0d$17 implements TrackInfoListener {
	final Audioplayer_1603436131_0fdb96cc0d this$0;
	final AudioItem val$item;

	Audioplayer_1603436131_0fdb96cc0d$17(Audioplayer_1603436131_0fdb96cc0d this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown for the track details.
		this$0.removeDialog(3);
		Audioplayer_1603436131_0fdb96cc0d.access$5300(this$0);
		this$0.trackTitle = val$item.title;
		// When there is no TrackInfo, the details show only the item's title and location, with
		// the other fields blank.
		if (trackInfo != null) {
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		// The comment is always cleared, so an earlier track's comment never carries over.
		this$0.trackComment = "";
		this$0.trackLocation = val$item.location;
		Audioplayer_1603436131_0fdb96cc0d.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1603436131_0fdb96cc0d.access$5500(this$0);
		this$0.showDialog(2);
	}
}
