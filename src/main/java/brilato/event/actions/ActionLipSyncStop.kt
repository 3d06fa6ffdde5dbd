package brilato.event.actions

import brilato.event.Event

/**
 * Stops the lip sync in progress.
 */
class ActionLipSyncStop : Event() {
    class Builder : Event.Builder<ActionLipSyncStop>(ActionLipSyncStop())
}
