package com.selvivia.forcesmodels.games

/** The tabs of the score tracker. */
enum class ScoreTrackerTab { SCORE, ROUNDS, SUMMARY }

/** The tabs of a game's details page. */
enum class GameDetailsTab { OVERVIEW, PHOTOS, PLANS, NOTES }

/** The pages of the new-game wizard, in order. */
enum class GameWizardStep { GAME, PLAYERS, SCHEDULE, PHOTOS, RESULT }

/** The step's header text, shown after the progress ("Step 2 of 5 · Players"). */
val GameWizardStep.title: String
    get() = when (this) {
        GameWizardStep.GAME -> "Game"
        GameWizardStep.PLAYERS -> "Players"
        GameWizardStep.SCHEDULE -> "Date & place"
        GameWizardStep.PHOTOS -> "Photos"
        GameWizardStep.RESULT -> "Result"
    }
