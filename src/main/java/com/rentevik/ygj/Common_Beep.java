/*
 * Plays short cues and vibrations for a screen. One of the init methods loads a raw sound into a
 * pool of up to five prepared MediaPlayers and chooses the vibration style. playBeep then starts
 * the pool members in turn, so quick repeats can overlap, and each player rewinds when it
 * finishes. releaseBeepSound frees the pool when the screen goes away.
 */
package com.rentevik.ygj;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import java.io.IOException;
import java.util.ArrayList;

public class Common_Beep {
    static final float BEEP_VOLUME = 1.00f;

    private Activity activity = null;
    private ArrayList<MediaPlayer>  mediaPlayers=new ArrayList<MediaPlayer>();
    /**
     * count is the pool size and the wrap point for curidx. curidx is static, so every instance
     * shares and advances the same position.
     */
    static final int count = 5;
    static int curidx = 0;
    int curvibrate = 0;//0,1
    public Common_Beep(  Activity activity ) {
        this.activity = activity;
    }
    //配音用
    public void initBeepSound()
    {
        try
        {
        curvibrate = 0;
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        for(int i =0 ; i < count;i++) {

            MediaPlayer mediaPlayer = new MediaPlayer();

            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // The rewind listener lets a finished player be started again.
            mediaPlayer.setOnCompletionListener(beepListener);

            try {
                AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.beep);
                mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException ioe) {
                // A player whose sound fails to load is dropped, so the pool can hold fewer than
                // count players.
                mediaPlayer = null;
            }

            if(mediaPlayer != null){
                mediaPlayers.add(mediaPlayer);
            }
        }
        } catch (Exception e) {
        e.printStackTrace();
        }
    }
    //配音用
    public void initBeepSound01()
    {
        try
        {
                // Same pool setup as initBeepSound, but with the sound01 resource. The vibration
                // stays a single pulse.
                curvibrate = 0;
                activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
                for(int i =0 ; i < count;i++) {

                    MediaPlayer mediaPlayer = new MediaPlayer();

                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnCompletionListener(beepListener);

                    try {
                        AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.sound01);
                        mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                        file.close();
                        mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                        mediaPlayer.prepare();
                    } catch (IOException ioe) {
                        mediaPlayer = null;
                    }

                    if(mediaPlayer != null){
                        mediaPlayers.add(mediaPlayer);
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    // 配音并使用双次振动
    public void initBeepSound02()
    {
        try {
            // Selects the double-pulse pattern in playVibrate. Calling any init again adds players
            // to the pool, but playBeep only uses indexes 0 to 4.
            curvibrate = 1;
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            for(int i =0 ; i < count;i++) {
                MediaPlayer mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setOnCompletionListener(beepListener);

                try {
                    AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.sound02);
                    mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                    file.close();
                    mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                    mediaPlayer.prepare();
                } catch (IOException ioe) {
                    mediaPlayer = null;
                }
                if(mediaPlayer != null){
                    mediaPlayers.add(mediaPlayer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The index advances before use, so the first beep uses player 1. It wraps from 4 to 0. Any
     * exception from the lookup or from start is caught and printed.
     */
    public void playBeep(){
        curidx++;
        if( curidx < 0 || curidx >= count )
            curidx = 0;
        try {
            MediaPlayer mediaPlayer = mediaPlayers.get(curidx);
            if(mediaPlayer != null){
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    // Frees the native players when the owning screen is destroyed; a beep still sounding is freed
    // once it ends.
    public void releaseBeepSound(){
        for (MediaPlayer mediaPlayer : mediaPlayers) {
            // A player that is still sounding gets release as its completion listener in place of
            // the rewind listener, so it is freed when the beep ends.
            if (mediaPlayer.isPlaying()) mediaPlayer.setOnCompletionListener(MediaPlayer::release);
            else mediaPlayer.release();
        }
        mediaPlayers.clear();
    }
    public void playVibrate(){
        try{
            Vibrator vibrator=(Vibrator)activity.getSystemService(activity.VIBRATOR_SERVICE);
            // The pattern is a 100 ms wait, 200 ms on, 100 ms off and 200 ms on. A repeat index of
            // -1 plays it once. Otherwise a single 200 ms pulse is used.
            if( curvibrate == 1) {
                long [] mPattern = {100, 200,100,200};
                vibrator.vibrate(mPattern, -1);
            }
            else{
                vibrator.vibrate(200);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };
}
