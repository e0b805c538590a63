package player

import audio.EventHandler

/**
 * Ties a player id to the EventHandler that carries that player's events to Dart.
 */
class AudioPlayerHolder(val playerId: String, val eventHandler: EventHandler)
