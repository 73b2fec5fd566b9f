package com.cydevia.lagucoldplay;

final class Audio500007$16 implements StreamInfoTask.Listener {
  final Audio500007 owner;
  final AudioItem audioItem;
  
  Audio500007$16(Audio500007 audio, AudioItem item) {
    owner = audio;
    audioItem = item;
  }
  
  @Override
  public final void onTrackInfo(StreamMetadata metadata) {
    Audio500007.access$3300(owner, audioItem, metadata);
  }
  
  @Override
  public final void onStatusChanged(String message, int status) {
    // Only statuses -3 and -1 store the message in lastBadHtml; all other statuses are ignored.
    if (status == -3 || status == -1)
      owner.lastBadHtml = message; 
  }
}
