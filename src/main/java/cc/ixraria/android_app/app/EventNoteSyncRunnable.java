/*
 * Saves the itinerary of the note activity that owns the given UpdateNoteTask, through the
 * app-wide IxrariaApp instance.
 */
package cc.ixraria.android_app.app;

class EventNoteSyncRunnable implements Runnable {

    final EventNoteActivity.UpdateNoteTask owner;

    EventNoteSyncRunnable(EventNoteActivity.UpdateNoteTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        IxrariaApp.instance.saveItinerary(owner.activity.itinerary);
    }
}
