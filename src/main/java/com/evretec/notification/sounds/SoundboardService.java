/*
 * An AudioService subclass that runs soundboard playback. Intents carrying soundboard action
 * strings reach onStartCommand, which passes them to the playback methods of the base class. The
 * getter overrides supply those action strings, notification id 2 and service type 1. Audio focus
 * is requested and abandoned through focusListener, using one cached AudioFocusRequest on API 26
 * and above or the transient-duck gain constant below it, while focusState blocks repeated calls.
 * A NoisyReceiver is registered in onCreate and unregistered in onDestroy, and it turns the
 * becoming-noisy broadcast into a pause command. Most playback callbacks are empty, but onPrepared
 * marks the state as playing and shows the notification.
 */
package com.evretec.notification.sounds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService
extends AudioService
{

    // Pauses playback when the audio output is about to become noisy
    class NoisyReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Checks for the same action string that the filter registered in onCreate uses.
            if (intent.getAction().equals("android.media.AUDIO_BECOMING_NOISY"))
            {
                // The intent is not sent through the system but handed straight to onStartCommand,
                // which dispatches on the action alone and so reaches pausePlayback(true).
                Intent pauseIntent = new Intent("com.evretec.notification.sounds.soundboard.action.PAUSE", null, context, AudioService.class);
                pauseIntent.putExtra("com.evretec.notification.sounds.extra.IGNORE_PAUSE_IF_STOPPED", true);
                onStartCommand(pauseIntent, 0, 0);
            }
        }
    }


    /**
     * Stays null until getAudioFocusRequest first runs on API 26 or above.
     */
    protected AudioFocusRequest audioFocusRequest = null;
    private BroadcastReceiver noisyReceiver = new NoisyReceiver();

	@Override
    protected final void onBufferingUpdate() {
    }

	@Override
    final int getNotificationId()
    {
        return 2;
    }

	@Override
    final int getServiceType()
    {
        return 1;
    }

	@Override
    protected final void onPlaybackPaused() {
    }

	@Override
    protected final void onPlaybackResumed() {
    }

	@Override
    protected final void onPlaybackStopped() {
    }

	@Override
    protected final void onTrackChanged(String realId) {
    }

	@Override
    protected final void onTrackProgress(String realId, long progress) {
    }

	@Override
    final void startPlayback(Intent intent)
    {
        // If a play request comes in while audio is already playing, the current player is seeked
        // back to 0 first, as long as it supports SEEK_TO. The null check keeps a missing player
        // from throwing.
        if(playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.Command.SEEK_TO))
            player.seekTo(0);
        super.startPlayback(intent);
    }
    
	@Override
    public final String getPlayAction()
    {
        return "com.evretec.notification.sounds.soundboard.action.PLAY";
    }

	@Override
    public final String getPauseAction()
    {
        return "com.evretec.notification.sounds.soundboard.action.PAUSE";
    }

	@Override
    public final String getStopAction()
    {
        return "com.evretec.notification.sounds.soundboard.action.STOP";
    }

	@Override
    public final String getSkipAction()
    {
        return "com.evretec.notification.sounds.soundboard.action.SKIP";
    }

	@Override
    public final String getRewindAction()
    {
        return "com.evretec.notification.sounds.soundboard.action.REWIND";
    }
    
	@Override
    final AudioFocusRequest getAudioFocusRequest()
    {
        // Built once and reused, so abandoning focus passes the same request object that was used
        // to gain it. This needs API 26, so it is only called inside SDK_INT >= 26 branches.
        // Pausing when ducked means the system does not lower the volume itself, and the listener
        // gets the duck instead.
        if(audioFocusRequest == null)
            audioFocusRequest = (new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)).setAudioAttributes(getAudioAttributes()).setAcceptsDelayedFocusGain(true).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(focusListener).build();
        return audioFocusRequest;
    }

	@Override
    final void abandonAudioFocus() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // focusState becomes UNFOCUSED only when the listener reports success. On failure it
            // stays FOCUSED, so a later call tries again. Below API 26 the listener's no-argument
            // abandon is used.
            if(focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus(getAudioFocusRequest()))
                focusState = FocusState.UNFOCUSED;
        } else
        if(focusState == FocusState.FOCUSED && focusListener != null && focusListener.abandonFocus())
            focusState = FocusState.UNFOCUSED;
    }

	@Override
    final void requestAudioFocus() {
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Skipped when focus is already held, so the system gets no duplicate requests. Below
            // API 26 the gain constant is passed directly, because AudioFocusRequest does not
            // exist there.
            if(focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(getAudioFocusRequest()))
                focusState = FocusState.FOCUSED;
        } else
        if(focusState != FocusState.FOCUSED && focusListener != null && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK))
            focusState = FocusState.FOCUSED;
    }


	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new binder that wraps this service instance.
		return (new ServiceBinder<>(this));
	}


	@Override
    public void onCreate() {
        super.onCreate();
        try
        {
            // The receiver is registered on the application context after the base setup. Any
            // exception is swallowed so that a failed registration does not stop the service from
            // being created.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
        }
        catch(Exception e)
        {
        }
    }

	@Override
    public void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Swallowing the exception covers the case where registration failed in onCreate,
            // because unregistering a receiver that was never registered throws
            // IllegalArgumentException.
            getApplicationContext().unregisterReceiver(noisyReceiver);
        }
        catch(Exception e)
        {
        }
    }

	@Override
    public void onPrepared(MediaPlayer mediaplayer) {
        // The state is set to Playing before the notification is updated. For a track titled Bell,
        // the text becomes Bell, a space, and the playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotificationText(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        showNotification();
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and the method still returns the start mode.
        if(intent != null)
        {
            String action = intent.getAction();
            // Putting the constant first makes a null action compare as false rather than throw.
            // An action that matches none of the branches has no effect. The first five strings
            // are the same ones the action getters return.
            if("com.evretec.notification.sounds.soundboard.action.PLAY".equals(action))
                startPlayback(intent);
            else if("com.evretec.notification.sounds.soundboard.action.PAUSE".equals(action))
                pausePlayback(true);
            else if("com.evretec.notification.sounds.soundboard.action.SKIP".equals(action))
                skipTrack();
            else if("com.evretec.notification.sounds.soundboard.action.STOP".equals(action))
                stopPlayback();
            else if("com.evretec.notification.sounds.soundboard.action.REWIND".equals(action))
                rewindTrack();
            else if("com.evretec.notification.sounds.soundboard.action.URL".equals(action))
                startUrlPlayback(intent);
            else if("com.evretec.notification.sounds.soundboard.action.PAUSE_IF_PLAYING".equals(action))
                pauseIfPlaying();
            else if("com.evretec.notification.sounds.soundboard.action.PLAY_IF_PAUSED".equals(action))
                resumeIfPaused(intent);
        }
        // The system does not recreate a killed service unless a new start command arrives.
        return START_NOT_STICKY;
    }
}
