package com.cydevia.lagucoldplay;

/**
 * Shows dialog 2 with only the item's title and description, clearing artist, album, year and
 * shoutcast.
 */
final class Audio500007$18 implements Runnable {
  final Audio500007 owner;
  
  final AudioItem audioItem;
  
  Audio500007$18(Audio500007 audio, AudioItem item) {
    this.owner = audio;
    this.audioItem = item;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio500007.access$5300(this.owner);
    Audio500007.access$5500(this.owner);
    this.owner.infoTitle = this.audioItem.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoShoutcast = "";
    this.owner.infoDescription = this.audioItem.description;
    Audio500007.access$5100(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
