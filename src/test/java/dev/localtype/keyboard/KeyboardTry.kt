package dev.localtype.keyboard

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The keyboard's start: `mvn test -Dtest=KeyboardTry -Dkeys='teh cat{#1}'` types the keys into a
 * text field and prints the field and the suggestion strip, then starts the keyboard again and
 * prints what it learned.
 */
@RunWith(RobolectricTestRunner::class)
class KeyboardTry {
    @Test
    fun typeKeys() {
        val keyboard = KeyboardHarness()
        keyboard.type(System.getProperty("keys", "Hello wrold. {Delete}"))
        println("field: [${keyboard.text}]")
        println("strip: ${keyboard.shown}")
        keyboard.service.onDestroy()
        val again = KeyboardHarness()
        println("learned entries: ${LearnedWordsStore(again.service).entries()}")
        println("strip after a new start: ${again.shown}")
    }
}
