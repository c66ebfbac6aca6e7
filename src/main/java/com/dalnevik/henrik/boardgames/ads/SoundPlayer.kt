/*
 * Loads a fixed set of game sound effects into a single-stream SoundPool and plays them by string
 * key. loadSounds must run before playSound or release, because it creates the lateinit pool and
 * stores the id returned for each raw resource. playSound maps an event key to one stored id and
 * volume, and the "move" key also picks a per-game sound from the game name.
 */
package com.dalnevik.henrik.boardgames.ads

import android.content.Context
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import com.dalnevik.henrik.fiveinarow.R

class SoundPlayer {

	/**
	 * Assigned only in loadSounds, so reading it earlier throws.
	 */
	lateinit var soundPool: SoundPool
	/**
	 * Each id stays 0 until loadSounds stores the value SoundPool.load returns for its resource.
	 */
	private var winSoundId: Int = 0
	private var loseSoundId: Int = 0
	private var kingSoundId: Int = 0
	private var chatSoundId: Int = 0
	private var gameStartSoundId: Int = 0
	private var correctSoundId: Int = 0
	private var incorrectSoundId: Int = 0
	private var clockSoundId: Int = 0

	private var chessMoveSoundId: Int = 0
	private var checkersMoveSoundId: Int = 0
	private var reversiMoveSoundId: Int = 0
	private var defaultMoveSoundId: Int = 0
	private var tictactoeMoveSoundId: Int = 0


	fun loadSounds(context: Context) {
		// API 21 and later use the builder, and older versions use the deprecated constructor on
		// the music stream. Both allow one stream, so at most one sound plays at once.
		if (Build.VERSION.SDK_INT >= 21) {
			soundPool = SoundPool.Builder().setMaxStreams(1).build()
		} else {
			@Suppress("DEPRECATION")
			soundPool = SoundPool(1, AudioManager.STREAM_MUSIC, 0)
		}
		winSoundId = soundPool.load(context, R.raw.sound_win, 2)
		loseSoundId = soundPool.load(context, R.raw.sound_lose, 2)
		kingSoundId = soundPool.load(context, R.raw.sound_king, 1)
		chatSoundId = soundPool.load(context, R.raw.sound_chat, 1)
		gameStartSoundId = soundPool.load(context, R.raw.sound_game_start, 1)
		correctSoundId = soundPool.load(context, R.raw.sound_correct, 1)
		incorrectSoundId = soundPool.load(context, R.raw.sound_incorrect, 1)
		clockSoundId = soundPool.load(context, R.raw.sound_clock, 2)
		chessMoveSoundId = soundPool.load(context, R.raw.chess_move, 1)
		checkersMoveSoundId = soundPool.load(context, R.raw.move_checkers, 1)
		tictactoeMoveSoundId = soundPool.load(context, R.raw.move_tictactoe, 1)
		reversiMoveSoundId = soundPool.load(context, R.raw.move_reversi, 1)
		defaultMoveSoundId = soundPool.load(context, R.raw.move_reversi, 1)
	}


	/**
	 * A soundId that matches no branch plays nothing, and gameId is read only for "move". The play
	 * arguments are left volume, right volume, priority 0, no loop and normal rate, so "start"
	 * plays at half volume.
	 */
	fun playSound(soundId: String, gameId: String) {
		when (soundId) {
			"incorrect" -> soundPool.play(incorrectSoundId, 1f, 1f, 0, 0, 1f)
			"win" -> soundPool.play(winSoundId, 0.8f, 0.8f, 0, 0, 1f)
			"chat" -> soundPool.play(chatSoundId, 1f, 1f, 0, 0, 1f)
			"king" -> soundPool.play(kingSoundId, 0.8f, 0.8f, 0, 0, 1f)
			"lose" -> soundPool.play(loseSoundId, 0.8f, 0.8f, 0, 0, 1f)
			"move" -> playMove(gameId)
			"clock" -> soundPool.play(clockSoundId, 1f, 1f, 0, 0, 1f)
			"start" -> soundPool.play(gameStartSoundId, 0.5f, 0.5f, 0, 0, 1f)
			"correct" -> soundPool.play(correctSoundId, 1f, 1f, 0, 0, 1f)
		}
	}


	private fun playMove(gameId: String) {
		soundPool.play(getMoveSoundId(gameId), 0.5f, 0.5f, 0, 0, 1f)
	}

	/**
	 * Names match exactly and are case-sensitive, so "chess" gets the default sound. Memory reuses
	 * the Reversi id.
	 */
	private fun getMoveSoundId(gameId: String): Int {
		return when (gameId) {
			"Checkers" -> checkersMoveSoundId
			"Chess" -> chessMoveSoundId
			"Reversi" -> reversiMoveSoundId
			"Memory" -> reversiMoveSoundId
			"Tictactoe" -> tictactoeMoveSoundId
			else -> defaultMoveSoundId
		}
	}


	/**
	 * After this the pool cannot play, and loadSounds must run again to create a new one.
	 */
	fun release() {
		soundPool.release()
	}
}
