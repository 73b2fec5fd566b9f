package com.cydevia.lagucoldplay;

final class Audio500007$17 implements TrackInfoCallback {
  final Audio500007 owner;
  
  final AudioItem audioItem;
  
  Audio500007$17(Audio500007 audio, AudioItem item) {
    this.owner = audio;
    this.audioItem = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info) {
    // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
    this.owner.removeDialog(3);
    Audio500007.access$5300(this.owner);
    this.owner.infoTitle = this.audioItem.title;
    // A null info clears artist, album and year, so values left from an earlier item don't show.
    if (info != null) {
      this.owner.infoArtist = info.artist;
      this.owner.infoAlbum = info.album;
      this.owner.infoYear = info.year;
    } else {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    } 
    this.owner.infoShoutcast = "";
    this.owner.infoDescription = this.audioItem.description;
    Audio500007.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    Audio500007.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
