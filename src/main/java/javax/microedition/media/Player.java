/*
 * Emulates a MIDP media player on Android's MediaPlayer. The constructor copies the given stream
 * into a private app file, unless a file of that name already opens, and uses that file as the
 * data source. Playback is asynchronous: start only raises a flag, and a per-player worker thread
 * polling every 10 ms prepares and starts the MediaPlayer. close likewise only clears the running
 * flag; the worker then releases the MediaPlayer and deletes the file. The nested
 * VolumeControlWrapper maps a 0 to 100 level onto the music stream's volume steps.
 */
package javax.microedition.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.solsatra.android.wrapper.Utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;

public class Player implements Controllable, Runnable {

    public static final int UNREALIZED = 100;
    public static final int REALIZED = 200;
    public static final int PREFETCHED = 300;
    public static final int STARTED = 400;
    public static final int CLOSED = 0;
    public static final long TIME_UNKNOWN = -1L;
    /**
     * Holds one of the constants above; prefetch, threadStartSound, deallocate and the worker's
     * exit update it.
     */
    public int currentState;
    public MediaPlayer m_player = null;
    /**
     * Static, so it refers only to the thread of the most recently constructed Player.
     */
    private static Thread PlayerThread;
    private volatile boolean bRunning;
    private String fileName;
    private volatile boolean bStartSound;
    private static final int FOS_BUFFER_SIZE = 4096;
    /**
     * One static copy buffer shared by every Player constructor call.
     */
    private static final byte[] FOS_BUFFER = new byte[4096];
    /**
     * When true, every start resets the MediaPlayer and prepares it again from the file; when
     * false it is prepared only once.
     */
    public static boolean RESET_BEFORE_START = false;
    protected boolean isLoop;

    protected Player(String tempFileName, InputStream stream) {
        // puts the file name in fileName for future use
        currentState = REALIZED;
        bRunning = true;
        bStartSound = false;
        isLoop = false;
        fileName = tempFileName;
        m_player = new MediaPlayer();
        // starts the thread that plays the sound on request
        PlayerThread = new Thread(this);
        PlayerThread.start();
        PlayerThread.setPriority(Thread.MIN_PRIORITY);
        // Check if it was already created or not.
        try {
            // A file already stored under this name is reused and the stream is not read.
            FileInputStream fis = Utils.getContext().openFileInput(tempFileName);
            m_player.setDataSource(fis.getFD()); // it means the file exists
            fis.close();
        } catch (Exception ex) // files does not exists, we need to create it.
        {
            FileOutputStream fos = null;
            try {
                fos = Utils.getContext().openFileOutput(tempFileName, Context.MODE_PRIVATE);

            } catch (Exception ioex) {
                Log.d("Sound Wrapper ERROR", "FileOutputStream FAILED!");

            }
            // copy the stream to the temp file.
            try {
                int nRead = 0;
                // Copies in 4096-byte chunks until read returns -1; a zero-length read just writes
                // nothing and loops.
                while ((nRead = stream.read(FOS_BUFFER)) >= 0) {
                    fos.write(FOS_BUFFER, 0, nRead);
                }
                fos.close();
            } catch (Exception ioex) {
                Log.d("Player ERROR", "temp file creation FAILED");
            }
            setDS(tempFileName); // sets the new temporary file as data source!.

        }

    }

    private void setDS(String tempFN) {
        // Gets input stream from the temp file
        try {
            FileInputStream fis = Utils.getContext().openFileInput(tempFN);
            m_player.setDataSource(fis.getFD());
            fis.close();
        } catch (Exception ex) {
            Log.d("Player ERROR", "setDataSource FAILED");

        }
    }

    private void threadStartSound() throws MediaException {
        // Cleared first so one start request produces one playback attempt.
        bStartSound = false;
        if (m_player != null) {
            try {
                if (RESET_BEFORE_START == false) {
                    if (currentState < PREFETCHED) {
                        prefetch();
                    }

                } else {
                    // reset drops the data source and looping, so both are applied again before
                    // prepare.
                    m_player.reset();
                    setDS(fileName);
                    m_player.setLooping(isLoop);
                    m_player.prepare();

                }
                m_player.start();
                currentState = STARTED;
            } catch (Exception e) {
                Log.e("Sound Wrapper", "Player has not been Prefetched");
            }
        } else {
            Log.e("Sound Wrapper", " Trying to play a NULL PLAYER!");
        }
    }

    public void addPlayerListener(PlayerListener listener) {
    }

    public void close() {
        // Release and temp file deletion happen on the worker thread once its loop sees this flag,
        // within about 10 ms.
        bRunning = false;

    }

    public void deallocate() {

        try {
            // Releases immediately on the caller's thread, unlike close, and leaves the worker
            // polling.
            m_player.release();
            isLoop = false;
            currentState = CLOSED;
        } catch (Exception e) {
            Log.e("Sound Wrapper", "player.deallocate() FAILED");
        }
    }

    public String getContentType() {
        return null;
    }

    @Override
    public Control getControl(String controlType) {

        // Any other control name returns null; each call builds a new wrapper.
        if ("VolumeControl".equals(controlType)) {
            // uses a wrapper defined in this file using Android API "Audio Manager"
            return new VolumeControlWrapper(
                    Utils.getContext().getSystemService(Context.AUDIO_SERVICE));

        }

        return null;
    }

    @Override
    public Control[] getControls() {
        return null;
    }

    public long getDuration() {
        // MediaPlayer reports milliseconds.
        return m_player.getDuration();
    }

    public long getMediaTime() {
        return m_player.getCurrentPosition();
    }

    /**
     * CLOSED once close or deallocate has released the player; otherwise derived from
     * MediaPlayer. A prepared or paused player reports REALIZED.
     */
    public int getState() {
        if (m_player != null && currentState != CLOSED) {
            if (m_player.isPlaying()) {
                return STARTED;
            } else {
                return REALIZED;
            }

        } else {
            return CLOSED;
        }
    }

    public boolean isLooping() {
        return isLoop;
    }

    public void prefetch() throws MediaException {
        try {
            // Moves the MediaPlayer from its idle state to prepared; any failure is rethrown as
            // MediaException with the cause in its message.
            m_player.prepare();
            currentState = PREFETCHED;
        } catch (Exception ex) {
            Log.d("Sound ERROR", "Prefetch FAILED. don't call it more than ONCE!");
            throw new MediaException("prefetch failed: " + ex);
        }

    }

    public void realize() throws MediaException {

    }

    public void removePlayerListener(PlayerListener listener) {

    }

    public void run() {
        // Polls every 10 ms; an exception in one pass is logged and polling continues.
        while (bRunning) {
            try {
                Thread.sleep(10L);
                if (bStartSound) {
                    threadStartSound();
                }

            } catch (Exception e) {
                Log.e("Sound Wrapper", "bRunning start FAILED" + e);
            }
        }
        try {
            // Runs once the loop ends, so the release and temp file deletion happen on this
            // thread.
            isLoop = false;
            m_player.release();
            currentState = CLOSED;

            // delete temp file
            Utils.getContext().deleteFile(fileName);
            Log.d("Player close", "Deleted temp file " + fileName);
        } catch (Exception e) {
            Log.e("Sound Wrapper", "player.close() FAILED");
        }
    }

    public void setLoopCount(int loopCount) {

        // Counts above 1 mean endless looping; 1 or less, negatives included, turn looping off.
        if ((isLoop == true) && (loopCount > 1)) {
            return;// already looping, the loop remains active
        }
        try {
            if (loopCount > 1) {
                isLoop = true;
                m_player.setLooping(true);
                Log.w("Sound Wrapper", "------------looping-------------");

            } else {
                isLoop = false;
                m_player.setLooping(false);
            }
        } catch (Exception e) {
            Log.e("Sound Wrapper ERROR", "setLoopCount FAILED " + e);
        }
    }

    public long setMediaTime(long mediaTime) throws MediaException {
        // Input is in microseconds and seekTo takes milliseconds, so 2,500,999 becomes 2500 and
        // 2,500,000 is returned.
        int position = (int) (mediaTime / 1000);
        try {
            m_player.seekTo(position);
        } catch (Exception e) {
            Log.e("Sound Wrapper ERROR", "setMediaTime FAILED");
        }
        Log.w("Sound Wrapper",
                "Trying to do SetMediaTime. Android uses INT instead of LONG. parameter has been converted. check this works ok");
        return position * 1000L;
    }

    public void start() {
        // Playback begins on the worker thread on its next poll, not before this returns.
        bStartSound = true;
    }

    public void stop() throws MediaException {
        // Pauses rather than stopping, so a later start resumes from the current position;
        // currentState is left unchanged.
        isLoop = false;
        m_player.pause();
    }

    private static final class VolumeControlWrapper
            implements VolumeControl {

        /**
         * Every stream call in this wrapper uses this one stream.
         */
        private static final int VOLUME_ID = 3; //AudioManager.STREAM_MUSIC
        AudioManager manager;

        public VolumeControlWrapper(Object audioService) {
            manager = (AudioManager) audioService;
        }

        public int getLevel() {
            return manager.getStreamVolume(VOLUME_ID);
        }

        public boolean isMuted() {
            return manager.isStreamMute(VOLUME_ID);
        }

        /**
         * Scales the 0 to 100 level to the stream's step range, for example 50 of max 15 gives 7,
         * then steps one notch at a time toward it. Stepping ends early when a step leaves the
         * level unchanged, and the stream's level at that point is returned.
         */
        public int setLevel(int level) {
            int current = getLevel();
            int maxVol = manager.getStreamMaxVolume(VOLUME_ID);
            int realLevel = (maxVol * level / 100);
            if (realLevel < current) {
                while (realLevel < current) {

                    manager.adjustStreamVolume(VOLUME_ID, AudioManager.ADJUST_LOWER, 0);
                    if (current == getLevel()) {
                        break;
                    }
                    current = getLevel();
                }

            } else if (realLevel > current) {
                while (realLevel > current) {
                    manager.adjustStreamVolume(VOLUME_ID, AudioManager.ADJUST_RAISE, 0);
                    if (current == getLevel()) {
                        break;
                    }
                    current = getLevel();
                }

            }

            return current;
        }

        public void setMute(boolean mute) {
            manager.adjustStreamVolume(VOLUME_ID,
                    mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);

        }
    }
}
