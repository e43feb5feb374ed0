/*
 * Stand-in for the Unity engine's player view (com.unity3d.player.UnityPlayer), which can't be had
 * here. It is a plain FrameLayout that keeps a record of the calls and input events the activity
 * gives it, and UnitySendMessage prints and keeps each message meant for the game. As the engine
 * does when its player is built, the constructor wraps the current default uncaught-exception
 * handler in a handler of this package, which keeps the wrapped one in a field and hands each
 * uncaught exception on to it, and installs that as the default.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** Each message as "object.method(argument)", in the order sent. */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    /** The lifecycle calls this player got, by name, in order. */
    public final List<String> calls = new ArrayList<>();

    /** The input events injected into this player, in order. */
    public final List<InputEvent> events = new ArrayList<>();

    private final Bundle settings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
        Thread.setDefaultUncaughtExceptionHandler(new WrappingHandler(Thread.getDefaultUncaughtExceptionHandler()));
    }

    /** The engine's default handler: hands each uncaught exception on to the one it wraps. */
    private static final class WrappingHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler wrapped;

        WrappingHandler(Thread.UncaughtExceptionHandler wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable error) {
            wrapped.uncaughtException(thread, error);
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        String message = gameObject + "." + method + "(" + argument + ")";
        System.out.println("[unity] " + message);
        messages.add(message);
    }

    public Bundle getSettings() {
        return settings;
    }

    public void start() { calls.add("start"); }

    public void resume() { calls.add("resume"); }

    public void pause() { calls.add("pause"); }

    public void stop() { calls.add("stop"); }

    public void quit() { calls.add("quit"); }

    public void lowMemory() { calls.add("lowMemory"); }

    public void configurationChanged(Configuration configuration) { calls.add("configurationChanged"); }

    public void windowFocusChanged(boolean hasFocus) { calls.add("windowFocusChanged(" + hasFocus + ")"); }

    public boolean injectEvent(InputEvent event) {
        events.add(event);
        return true;
    }
}
