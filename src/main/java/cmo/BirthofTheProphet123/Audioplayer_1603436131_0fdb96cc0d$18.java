package cmo.BirthofTheProphet123;

final class Audioplayer_1603436131_0fdb96cc0d$18 implements Runnable {
	final Audioplayer_1603436131_0fdb96cc0d this$0;
	final AudioItem val$item;

	Audioplayer_1603436131_0fdb96cc0d$18(final Audioplayer_1603436131_0fdb96cc0d this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// This fills the fields like a null TrackInfo in the track-info listener. Here access$5500
		// runs before the fields are set rather than after showingTrackInfo.
		this$0.removeDialog(3);
		Audioplayer_1603436131_0fdb96cc0d.access$5300(this$0);
		Audioplayer_1603436131_0fdb96cc0d.access$5500(this$0);
		this$0.trackTitle = val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackLocation = val$item.location;
		Audioplayer_1603436131_0fdb96cc0d.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
