/*
 * The start: runs the game under Robolectric (through GameHost) on a plain text input file, and
 * prints a line every few frames and the game's log. README says how to call it and what the
 * input lines are.
 */
package com.solsatra.asphalt3;

import android.view.KeyEvent;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.StandInGL;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

@RunWith(GameRunner.class)
public class GameStart {

    static final int EVERY = 10;
    static { Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace(System.out)); }

    GameHost host;
    int printed;
    boolean paused;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String input = System.getProperty("input", "examples/title.txt");
        List<String> lines = Files.readAllLines(Paths.get(input));
        host = new GameHost();
        for (String line : lines) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#"))
                continue;
            int frame = Integer.parseInt(w[0]);
            while (!paused && GameHost.frames() < frame) {
                host.waitFrame(Math.min(frame, printed + EVERY));
                report();
            }
            System.out.println("> " + line.trim());
            apply(w);
            if (w[1].matches("pause|resume|stop|restart|broadcast")) {
                if (!w[1].equals("broadcast"))
                    paused = w[1].matches("pause|stop");
                if (w[1].matches("resume|restart"))
                    host.frames(2);
                printed = 0;
                report();
            }
        }
        host.end();
    }

    void report() {
        int frame = GameHost.frames();
        if (frame < printed + EVERY)
            return;
        printed = frame - frame % EVERY;
        GameEngine game = host.game();
        System.out.println("frame " + frame + " screen " + game.screenState
                + " draws " + StandInGL.lastDraws + " triangles " + StandInGL.lastTriangles
                + " uploads " + StandInGL.uploads + " hints " + (GameEngine.showLabels ? "on" : "off")
                + " music " + (GameEngine.music != null && GameEngine.music.isPlaying() ? "playing" : "off")
                + " sound " + (game.sound != null && game.sound.getState() == javax.microedition.media.Player.STARTED ? "playing" : "off")
                + " wakelock " + (GLContext.wakeLock.isHeld() ? "held" : "free")
                + (game.screenState == GameEngine.SCREEN_RACING ? " node " + GameEngine.player.currentNode + " lap " + GameEngine.player.lapIndex
                        + " speed " + game.speed + (TrackRenderer.outsideTrack ? " off-road" : "")
                        + " | road " + GameHost.drawsWith(TrackRenderer.roadTexture) + " objects "
                        + (GameHost.drawsWithMaterial(27) + GameHost.drawsWithMaterial(28)) + " bike " + GameHost.drawsWith(game.car.material) : ""));
    }

    void apply(String[] w) {
        switch (w[1]) {
            case "key":
                host.key(w[2].equals("down") ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                        KeyEvent.keyCodeFromString("KEYCODE_" + w[3]));
                break;
            case "touch":
                host.touch(w[2].equals("down") ? MotionEvent.ACTION_DOWN : w[2].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP,
                        Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                break;
            case "trackball":
                if (w[2].equals("move"))
                    host.trackball(MotionEvent.ACTION_MOVE, Float.parseFloat(w[3]), Float.parseFloat(w[4]));
                else
                    host.trackball(w[2].equals("press") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, 0);
                break;
            case "pause":
                host.controller.pause();
                break;
            case "resume":
                host.controller.resume();
                break;
            case "stop":
                host.controller.pause().stop();
                break;
            case "restart":
                host.controller.restart().resume();
                break;
            case "broadcast":
                host.activity.sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_SCREEN_OFF));
                host.idle();
                break;
            case "end":
                break;
            default:
                throw new IllegalArgumentException("unknown input: " + String.join(" ", w));
        }
    }
}
