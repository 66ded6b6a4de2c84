/*
 * Contract for a video player that plays, pauses, seeks and stops a video given by path, and
 * reports playback changes to added PlayerCallback listeners.
 */
package c1x.lib.adhive.dao.interfaces;

public interface VideoPlayer {

     void play();
     
     void pause();
     
     int getCurrentPosition();
     
     void seekTo(int n);
     
     int getDuration();
     
     void stopPlayback();

     void setVideoPath(String videoPath);

     void addPlayerCallback(PlayerCallback playerCallback);
     
    public interface PlayerCallback {

     void onPlay();

     void onResume();

     void onPause();

     void onError();

     void onCompleted();
 }
}
