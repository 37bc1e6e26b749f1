/**
 * The game state a save holds: inventory and money, the party, quests and flags, map progress,
 * shops and settings; and the session's runtime objects the scenes reach through it.
 */
final class GameSession {

    // ---- state (issue 4) ----

    // ---- core (issue 3) ----

    // ---- field (issue 5) ----

    // ---- field menu (issue 6) ----

    // ---- town (issue 7) ----

    // ---- battle (issue 8) ----
}
