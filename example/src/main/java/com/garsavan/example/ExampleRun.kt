/*
 * Holds two JUnit entry points, each handing an activity class and a completion check to
 * ExampleHost.run. The app run polls ExampleActivity.isDone. The Unity run uses a plain Activity,
 * starts a UnityGameCaller from onResumed and polls that caller's isDone.
 */
package com.garsavan.example

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the example Android app ([ExampleActivity]) on Robolectric against the backend replacement.
 * Not a test (its name does not end in Test): run it and [ExampleRunUnity] with
 * `mvn -q test -Dtest='ExampleRun*' -Dsurefire.failIfNoSpecifiedTests=false [-Dexample.mediation=LevelPlay]`
 * (`-Dtest=ExampleRun` runs the app only, `-Dtest=ExampleRunUnity` the game only).
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun androidApp() = ExampleHost.run("app", ExampleActivity::class.java) { it.isDone }
}

/**
 * Runs the example Unity game ([UnityGameCaller]) in its own JVM (surefire forks one per class),
 * so the SDK starts fresh as it does in a game; its activity stands for Unity's UnityPlayerActivity.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRunUnity {
    /**
     * This is assigned in onResumed, which run calls before it first polls isDone, so game is set
     * when it is first read.
     */
    private lateinit var game: UnityGameCaller

    @Test
    fun unityGame() = ExampleHost.run("unity", Activity::class.java, { game = UnityGameCaller(it).apply { start() } }) { game.isDone }
}
